/*
 * Checks where the splash screen leads. With no stored id it starts login and leaves network_state
 * set to true. With a stored id it starts Home and copies the launcher intent's congrats_title and
 * screen extras onto Home's intent. Both tests peek while waiting, so the started intent is still
 * queued when they read it.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void newUserReachesLogin() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        TestSupport.await("splash", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Reading with a default of false means only a stored true passes.
        assertEquals(true, TestSupport.prefs().getBoolean("network_state", false));
    }

    /** A stored user id opens Home, passing on the extras the launcher was started with. */
    @Test
    public void storedUserReachesHomeWithExtras() {
        // A stored id of 1 makes the splash skip login.
        TestSupport.prefs().edit().putString("id", "1").commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("congrats_title", "Bonus").putExtra("screen", "Quiz");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        TestSupport.await("splash", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Bonus", next.getStringExtra("congrats_title"));
        assertEquals("Quiz", next.getStringExtra("screen"));
    }
}
