/*
 * Robolectric tests for the balance and redeem screens, run against the Backend that TestSupport
 * sets up. Each test logs a test user in, builds the activity and waits for its asynchronous load
 * to reveal content. It then checks texts, which redeem options the user's country gets, and the
 * intents each button starts. One test checks that a broken redeem_details answer ends in the
 * no-internet toast.
 */
package co.raldalin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import co.raldalin.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BalanceRedeemTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the backend state TestSupport prepares.
        TestSupport.backend();
    }

    /**
     * Clicks a button and checks the next activity Robolectric recorded as started; returning the
     * intent lets callers read its extras. If nothing was started, next is null and the test fails
     * there.
     */
    private static Intent opens(Activity a, int button, Class<?> screen) {
        a.findViewById(button).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Balance and the backend's points are shown; the buttons open redeem and both histories. */
    @Test
    public void balanceShowsPointsAndLinks() {
        TestSupport.login("john@example.com", "john123");
        // Points are set on the backend's user record before the screen loads, so the screen must
        // show 30.
        Backend.user("john@example.com").points = 30;
        BalanceActivity a = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        // Loading is asynchronous; the points layout becomes visible only once the answer arrives.
        TestSupport.await("points", () -> a.findViewById(R.id.points_layout).getVisibility() == View.VISIBLE);
        // The expected balance is the backend's figure for this user, shown with two decimals.
        assertEquals("$20.00", ((TextView) a.findViewById(R.id.balance_tv)).getText().toString());
        assertEquals("30 points", ((TextView) a.findViewById(R.id.points_tv)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.points_note)).getText().toString().contains("30 points"));
        opens(a, R.id.balance_recharge_button, RedeemActivity.class);
        opens(a, R.id.balance_history_button, WalletHistoryActivity.class);
        opens(a, R.id.recharge_history_button, RedeemHistoryActivity.class);
    }

    /** An Indian user gets Paytm and recharge, each started with what its screen needs; histories linked. */
    @Test
    public void redeemOptionsForIndia() {
        TestSupport.login("asha@example.com", "asha123");
        RedeemActivity a = Robolectric.buildActivity(RedeemActivity.class).setup().get();
        // redeem_main appears only after the options arrive, so the visibility checks below must
        // wait for it.
        TestSupport.await("options", () -> a.findViewById(R.id.redeem_main).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.paytm_redeem).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.recharge_block).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.paypal_redeem).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.amazon_redeem).getVisibility());
        // The Paytm screen receives its minimum, 10, as an int extra; 0 is only the default for a
        // missing extra.
        assertEquals(10, opens(a, R.id.paytm_btn, PaytmActivity.class).getIntExtra("paytm_min", 0));
        opens(a, R.id.recharge_btn, RechargeActivity.class);
        opens(a, R.id.wallet_history, WalletHistoryActivity.class);
        opens(a, R.id.redeem_history, RedeemHistoryActivity.class);
    }

    /** A US user gets PayPal and Amazon, each started with its "amounts". */
    @Test
    public void redeemOptionsForUs() {
        TestSupport.login("john@example.com", "john123");
        RedeemActivity a = Robolectric.buildActivity(RedeemActivity.class).setup().get();
        TestSupport.await("options", () -> a.findViewById(R.id.redeem_main).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.paytm_redeem).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.recharge_block).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.paypal_redeem).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.amazon_redeem).getVisibility());
        // The amount choices arrive as string arrays, in the backend's order.
        assertArrayEquals(new String[]{"5", "10"}, opens(a, R.id.paypal_btn, PaypalActivity.class).getStringArrayExtra("amounts"));
        assertArrayEquals(new String[]{"10", "25"}, opens(a, R.id.amazon_btn, AmazonActivity.class).getStringArrayExtra("amounts"));
    }

    /** Redeem: a failed or broken redeem_details answer stops the wheel and shows the no-internet toast. */
    @Test
    public void redeemDetailsFailureStopsWheel() {
        TestSupport.login("asha@example.com", "asha123");
        // Two failures are tried: an empty body with status 500, and a truncated JSON object with
        // status 200.
        for (String body : new String[]{"", "{\"success\":1"}) {
            Backend.breakScript("redeem_details.php", body.isEmpty() ? 500 : 200, body);
            // The toast log is cleared on each pass, so the latest toast belongs to this activity.
            ShadowToast.reset();
            RedeemActivity a = Robolectric.buildActivity(RedeemActivity.class).setup().get();
            // The wheel hides on either failure, so waiting for GONE marks the end of the error
            // handling.
            TestSupport.await("wheel", () -> a.findViewById(R.id.redeem_progressbar).getVisibility() == View.GONE);
            assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        }
    }
}
