/*
 * Drives the free-spin flow from Home's launch popup to the spin screen, then taps the spin button
 * until no spins are left. After each tap it waits on the screen text through TestSupport.await,
 * because server replies arrive as callbacks on the main looper. It then checks the balance in
 * three places: shared preferences, the wallet label and the Backend user record.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import co.raldalin.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpinTest {

    @Before
    public void setUp() {
        // The reset comes before sign-in, so the starting balance and the three spins come from
        // the catalogue and not from an earlier test in the same JVM.
        TestSupport.backend();
        TestSupport.login("asha@example.com", "asha123");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Home's free-spin popup opens Spin rewards; each spin credits its prize until none are left. */
    @Test
    public void spinsCreditPrizesUntilNoneLeft() {
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Intent popup;
        // Home may start several activities on launch, and the loop skips them until it reaches
        // the one carrying the spin extra. If none carries it, the queue runs dry,
        // getNextStartedActivity gives null and the test ends with a NullPointerException.
        do popup = shadowOf(base).getNextStartedActivity(); while (!popup.hasExtra("spin"));
        PopUpActivity offer = Robolectric.buildActivity(PopUpActivity.class, popup).setup().get();
        assertEquals("You have got a free spin! Spin the wheel to win rewards.", text(offer, R.id.popup_msg));
        offer.findViewById(R.id.popup_ok).performClick();
        Intent next = shadowOf(offer).getNextStartedActivity();
        assertEquals(SpinRewardsActivity.class.getName(), next.getComponent().getClassName());

        SpinRewardsActivity spin = Robolectric.buildActivity(SpinRewardsActivity.class, next).setup().get();
        TestSupport.await("spins", () -> text(spin, R.id.spins_left).equals("Spins left: 3"));
        while (shadowOf(spin).getNextStartedActivity() != null) ;
        // The drain just above empties the started-activity queue, so the intent read after this
        // tap is the prize popup and not something started earlier.
        spin.findViewById(R.id.spin_btn).performClick();
        TestSupport.await("prize", () -> text(spin, R.id.spins_left).equals("Spins left: 2"));
        // The first prize of 0.50 on a starting balance of 50 gives 50.50: preferences keep two
        // decimals, while the wallet label drops the trailing zero.
        assertEquals("50.50", TestSupport.prefs().getString("balance", ""));
        assertEquals("₹50.5", text(spin, R.id.wallet_balance));
        Intent won = shadowOf(spin).getNextStartedActivity();
        assertEquals(PopUpActivity.class.getName(), won.getComponent().getClassName());
        assertEquals("You won ₹0.50!", won.getStringExtra("text"));

        spin.findViewById(R.id.spin_btn).performClick();
        TestSupport.await("second prize", () -> text(spin, R.id.spins_left).equals("Spins left: 1"));
        spin.findViewById(R.id.spin_btn).performClick();
        TestSupport.await("last prize", () -> text(spin, R.id.spins_left).equals("You have no spins left."));
        assertFalse(spin.findViewById(R.id.spin_btn).isEnabled());
        // Three spins take the balance from 50 to 51.75, so the second and third prizes add 1.25
        // on top of the first 0.50.
        assertEquals("51.75", TestSupport.prefs().getString("balance", ""));
        assertEquals(51.75, Backend.user("asha@example.com").balance, 0.001);
    }
}
