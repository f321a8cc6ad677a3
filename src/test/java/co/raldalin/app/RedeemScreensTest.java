/*
 * Drives the Paytm, PayPal and Amazon redeem screens under Robolectric against Backend: it types
 * into their fields, presses submit, and reads field errors, toasts and the started popup. start()
 * builds each screen with its intent extras, and submit() and paypal() press the button. popup()
 * waits for the PopUpActivity intent and takes it. Each result is checked on both sides: the
 * Backend user's balance and redemption records, and the balance string the app keeps in
 * TestSupport.prefs().
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import co.raldalin.backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RedeemScreensTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    /**
     * Clears the application's record of started activities, so popup() and the null checks see
     * only what this screen starts and never a popup left by an earlier screen in the same test.
     * setClass points the caller's intent at the screen, and setup() takes it through create,
     * start and resume.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /**
     * Returns the error now on the given field, or null. Other fields may still carry errors from
     * earlier presses, so the caller names the field the check under test should mark.
     */
    private static String submit(Activity a, int field) {
        a.findViewById(R.id.submit_btn).performClick();
        CharSequence e = ((EditText) a.findViewById(field)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Peeks until a start is recorded, then removes it, so a later popup() call sees the next
     * start. Fails unless the start targets PopUpActivity.
     */
    private static Intent popup(Activity a) {
        TestSupport.await("popup", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PopUpActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Shared by the PayPal and Amazon tests: passes the list as the "amounts" extra, selects index
     * pick, types the email and submits once.
     */
    private static Activity paypal(Class<? extends Activity> screen, String[] amounts, int pick, String email) {
        Activity a = start(screen, new Intent().putExtra("amounts", amounts));
        ((Spinner) a.findViewById(R.id.amount_spinner)).setSelection(pick);
        ((EditText) a.findViewById(R.id.email_id)).setText(email);
        a.findViewById(R.id.submit_btn).performClick();
        return a;
    }

    /** Paytm checks: amount, email, balance, mobile, minimum; then the redemption is recorded and debited. */
    @Test
    public void paytmChecksThenRedeems() throws Exception {
        TestSupport.login("asha@example.com", "asha123");
        Activity a = start(PaytmActivity.class, new Intent().putExtra("paytm_min", 10));
        EditText amount = a.findViewById(R.id.enter_amount), email = a.findViewById(R.id.email_id), mobile = a.findViewById(R.id.mobile);
        // The asserts imply asha starts with 50: 60 is refused as above the balance, and redeeming
        // 20 leaves 30. Each step fixes one field, which exposes the check order. The empty amount
        // is checked first, then the email, then the balance (reported while mobile is still
        // empty), then the mobile, and last the ₹10 minimum, which 5 passes the balance check to
        // fail. A lone "." counts as no amount.
        assertEquals("Enter amount you want to redeem", submit(a, R.id.enter_amount));
        amount.setText("60");
        email.setText("asha@");
        assertEquals("Enter a valid email", submit(a, R.id.email_id));
        email.setText("asha@example.com");
        assertEquals("You do not have enough balance", submit(a, R.id.enter_amount));
        amount.setText("5");
        mobile.setText("98765");
        assertEquals("Enter a valid phone number", submit(a, R.id.mobile));
        mobile.setText("9876543210");
        assertEquals("Minimum transfer amount should be ₹10", submit(a, R.id.enter_amount));
        amount.setText(".");
        assertEquals("Enter amount you want to redeem", submit(a, R.id.enter_amount));
        // None of the refused submits reached the backend.
        assertTrue(Backend.user("asha@example.com").redemptions.isEmpty());
        amount.setText("20");
        a.findViewById(R.id.submit_btn).performClick();
        Intent p = popup(a);
        // The redeemed amount is debited on the backend, and the new balance comes back into prefs
        // as a two-decimal string.
        assertEquals(R.drawable.dialy_credits, p.getIntExtra("icon", 0));
        Backend.User u = Backend.user("asha@example.com");
        assertEquals(30.0, u.balance, 0.001);
        JSONObject r = u.redemptions.get(0);
        assertEquals("Paytm", r.getString("type"));
        // The payout number is stored under "mobilenumber"; PayPal stores its email under the same
        // key.
        assertEquals("9876543210", r.getString("mobilenumber"));
        assertEquals("Pending", r.getString("status"));
        assertEquals("30.00", TestSupport.prefs().getString("balance", ""));
        assertTrue(a.isFinishing());
    }

    /** PayPal checks the email, then redeems the chosen amount to it. */
    @Test
    public void paypalRedeems() throws Exception {
        TestSupport.login("john@example.com", "john123");
        // Index 1 picks "10"; john starts at 20, so 10 is left. The first email has no domain and
        // is refused before any request.
        Activity a = paypal(PaypalActivity.class, new String[]{"5", "10"}, 1, "john@");
        assertEquals("Enter a valid email", ((EditText) a.findViewById(R.id.email_id)).getError().toString());
        ((EditText) a.findViewById(R.id.email_id)).setText("john@pay.example");
        a.findViewById(R.id.submit_btn).performClick();
        assertEquals(R.drawable.dialy_credits2, popup(a).getIntExtra("icon", 0));
        Backend.User u = Backend.user("john@example.com");
        assertEquals(10.0, u.balance, 0.001);
        assertEquals("Paypal", u.redemptions.get(0).getString("type"));
        assertEquals("john@pay.example", u.redemptions.get(0).getString("mobilenumber"));
        assertEquals("10.00", TestSupport.prefs().getString("balance", ""));
    }

    /** Amazon refuses an amount above the balance, redeems one within it, and shows the oops popup when the server finds the balance short. */
    @Test
    public void amazonRedeemsAndServerRefusal() throws Exception {
        TestSupport.login("john@example.com", "john123");
        String[] amounts = {"10", "25"};
        // Index 1 picks 25, above john's 20, so the screen refuses with a toast instead of a field
        // error and starts nothing.
        Activity a = paypal(AmazonActivity.class, amounts, 1, "john@example.com");
        assertEquals("You do not have enough balance", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        a = paypal(AmazonActivity.class, amounts, 0, "john@example.com");
        popup(a);
        Backend.User u = Backend.user("john@example.com");
        assertEquals("Amazon", u.redemptions.get(0).getString("type"));
        assertEquals(10.0, u.balance, 0.001);
        // Lowers the balance on the backend only. The next submit of 10 must still pass the
        // screen's own check, since a popup is expected. The backend then refuses it: the popup
        // shows the oops icon, prefs take the backend's 3.00, and no second redemption is
        // recorded.
        u.balance = 3;
        a = paypal(AmazonActivity.class, amounts, 0, "john@example.com");
        Intent p = popup(a);
        assertEquals(R.drawable.popup_oops, p.getIntExtra("icon", 0));
        assertEquals("You do not have enough balance", p.getStringExtra("text"));
        assertEquals("3.00", TestSupport.prefs().getString("balance", ""));
        assertEquals(1, u.redemptions.size());
    }

    /** Offline rule: without network_state a PayPal submit shows the no-internet toast and sends nothing. */
    @Test
    public void offlineSubmitSendsNothing() {
        // Stores a session with a 20.00 balance straight into prefs instead of through
        // TestSupport.login. The submit of 5 must stop at the offline check, so nothing is
        // recorded and no popup starts.
        TestSupport.prefs().edit().putString("id", "5").putString("password", "john123").putString("balance", "20.00").commit();
        Activity a = paypal(PaypalActivity.class, new String[]{"5", "10"}, 0, "john@example.com");
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertTrue(Backend.user("john@example.com").redemptions.isEmpty());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
