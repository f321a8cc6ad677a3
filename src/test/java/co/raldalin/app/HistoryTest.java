/*
 * Creates one spin credit and one redemption through their own screens. It then opens the wallet
 * and redeem history screens and reads rows straight from their list adapters. list builds a
 * history screen and waits until its main container is visible before returning the list.
 * awaitPopup waits for the popup that each action starts. A user without entries must get empty
 * adapters on both screens.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    private static void awaitPopup(Activity a) {
        // Peeks so the intent stays queued for a later read or clear.
        TestSupport.await("popup", () -> shadowOf(a).peekNextStartedActivity() != null);
    }

    private static ListView list(Class<? extends Activity> screen, int main, int list) {
        Activity a = Robolectric.buildActivity(screen).setup().get();
        // Waiting on the container's visibility keeps the row count from being read before the
        // history has been filled in.
        TestSupport.await("history", () -> a.findViewById(main).getVisibility() == View.VISIBLE);
        return a.findViewById(list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A spin credit and a Paytm redemption show up as rows of the wallet and redeem histories. */
    @Test
    public void historiesShowOwnEntries() {
        TestSupport.login("asha@example.com", "asha123");
        // Removes intents left by the login, so the spin screen's awaitPopup waits for the spin's
        // own result.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity spin = Robolectric.buildActivity(SpinRewardsActivity.class).setup().get();
        // Waits until the button is enabled, so the click is not ignored.
        TestSupport.await("spins", () -> spin.findViewById(R.id.spin_btn).isEnabled());
        spin.findViewById(R.id.spin_btn).performClick();
        awaitPopup(spin);
        // Drops the spin's popup so the next awaited intent comes from the redemption.
        shadowOf(spin).clearNextStartedActivities();
        // Passes a minimum amount of 10 as an extra, so the 20 typed below clears it.
        Activity paytm = Robolectric.buildActivity(PaytmActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PaytmActivity.class).putExtra("paytm_min", 10)).setup().get();
        ((EditText) paytm.findViewById(R.id.enter_amount)).setText("20");
        ((EditText) paytm.findViewById(R.id.email_id)).setText("asha@example.com");
        ((EditText) paytm.findViewById(R.id.mobile)).setText("9876543210");
        paytm.findViewById(R.id.submit_btn).performClick();
        awaitPopup(paytm);

        ListView wallet = list(WalletHistoryActivity.class, R.id.wallet_history_main, R.id.wallet_list);
        assertEquals(1, wallet.getAdapter().getCount());
        View row = wallet.getAdapter().getView(0, null, wallet);
        assertEquals("Spin reward", text(row, R.id.wallet_offer_name));
        // The spin credit of 0.50 is shown with two decimals.
        assertEquals("0.50", text(row, R.id.wallet_amount));
        // The date cell ends with a newline and the transaction id; only the ending is checked,
        // because the date part changes.
        assertTrue(text(row, R.id.wallet_date_id).endsWith("\nID: TX1"));

        ListView redeem = list(RedeemHistoryActivity.class, R.id.recharge_history_main, R.id.recharge_list);
        assertEquals(1, redeem.getAdapter().getCount());
        row = redeem.getAdapter().getView(0, null, redeem);
        // The redemption method and the number sit on two lines.
        assertEquals("Paytm:\n9876543210", text(row, R.id.recharge_mobile_number));
        // The redeemed amount has the rupee sign and one decimal, unlike the wallet row's two.
        assertEquals("₹20.0", text(row, R.id.recharge_amount));
        assertEquals("Pending", text(row, R.id.recharge_status));
        assertTrue(text(row, R.id.recharge_date_id).endsWith("\nID: RD2"));
    }

    /** A user without entries gets both lists shown empty. */
    @Test
    public void emptyHistories() {
        TestSupport.login("john@example.com", "john123");
        // Both screens still become visible with zero rows; otherwise list() would time out
        // waiting for them.
        assertEquals(0, list(WalletHistoryActivity.class, R.id.wallet_history_main, R.id.wallet_list).getAdapter().getCount());
        assertEquals(0, list(RedeemHistoryActivity.class, R.id.recharge_history_main, R.id.recharge_list).getAdapter().getCount());
    }
}
