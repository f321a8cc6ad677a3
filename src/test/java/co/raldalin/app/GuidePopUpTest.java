/*
 * Checks the first-launch guide and the generic popup screen. walk stores a country code, builds
 * the guide and clicks next once per expected image, comparing the shown drawable's resource id
 * before each click. After the last click the guide must read GOT IT, finish with RESULT_OK and
 * set first_launch to true. ok builds the popup from a given intent, checks its message, presses
 * OK and returns whatever the popup started, so the caller can check the follow-up screen or its
 * absence.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuidePopUpTest {

    private int image(Activity guide) {
        // Robolectric records the resource a drawable was created from, which lets the shown step
        // be compared by resource id.
        return shadowOf(((ImageView) guide.findViewById(R.id.guide_viewpager)).getDrawable()).getCreatedFromResId();
    }

    private void walk(String countryCode, int... images) {
        // first_launch starts false so the end of the walk can show the guide setting it; commit
        // writes synchronously before the activity reads prefs.
        TestSupport.prefs().edit().putString("country_code", countryCode).putBoolean("first_launch", false).commit();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        for (int img : images) {
            assertEquals(img, image(guide));
            guide.findViewById(R.id.guide_next).performClick();
        }
        // By this point next has been clicked once per image, five times in both walks, and the
        // button reads GOT IT.
        assertEquals("GOT IT", ((TextView) guide.findViewById(R.id.guide_next)).getText().toString());
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        assertTrue(TestSupport.prefs().getBoolean("first_launch", false));
    }

    /** +91 users step through guide1-5, others through guide6-10; the last step returns RESULT_OK. */
    @Test
    public void guideStepsByCountry() {
        // Country code 91 selects the first image set, and code 1 in the next walk selects the
        // second.
        walk("91", R.drawable.guide1, R.drawable.guide2, R.drawable.guide3, R.drawable.guide4, R.drawable.guide5);
        walk("1", R.drawable.guide6, R.drawable.guide7, R.drawable.guide8, R.drawable.guide9, R.drawable.guide10);
    }

    /** Home shows the guide on a user's first launch, and the guide's RESULT_OK clears the flag. */
    @Test
    public void homeShowsGuideOnFirstLaunch() {
        TestSupport.backend();
        TestSupport.login("john@example.com", "john123");
        // The login leaves first_launch true for this user, so Home must start the guide for a
        // result.
        assertTrue(TestSupport.prefs().getBoolean("first_launch", false));
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Intent guide = shadowOf(base).getNextStartedActivityForResult().intent;
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // Sends RESULT_OK back to Home, which flips the flag; reading it with a default of true
        // makes a missing key fail the assertion.
        shadowOf(base).receiveResult(guide, Activity.RESULT_OK, null);
        assertFalse(TestSupport.prefs().getBoolean("first_launch", true));
    }

    private Intent ok(Intent popup) {
        PopUpActivity pop = Robolectric.buildActivity(PopUpActivity.class, popup).setup().get();
        assertEquals(popup.getStringExtra("text"), ((TextView) pop.findViewById(R.id.popup_msg)).getText().toString());
        pop.findViewById(R.id.popup_ok).performClick();
        assertTrue(pop.isFinishing());
        // Null when OK started nothing, as with the plain wrong-answer popup.
        return shadowOf(pop).getNextStartedActivity();
    }

    /** The update popup's OK opens the store page; the spin popup's OK opens Spin rewards. */
    @Test
    public void popUpFollowUps() {
        // With the play extra, OK opens an ACTION_VIEW intent for the app's store page.
        Intent store = ok(new Intent().putExtra("play", true)
                .putExtra("text", "Please install the new version of Raldalin App.").putExtra("icon", R.drawable.popup_update));
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=co.raldalin.app", store.getDataString());
        Intent spin = ok(new Intent().putExtra("spin", true)
                .putExtra("text", "You have got a free spin! Spin the wheel to win rewards.").putExtra("icon", R.drawable.dialy_credits));
        assertEquals(SpinRewardsActivity.class.getName(), spin.getComponent().getClassName());
        // With neither play nor spin, OK only finishes the popup.
        assertEquals(null, ok(new Intent().putExtra("text", "Oops! Wrong Answer").putExtra("icon", R.drawable.popup_oops)));
    }
}
