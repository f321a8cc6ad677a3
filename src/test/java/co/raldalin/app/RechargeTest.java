/*
 * Exercises RechargeActivity with asha logged in: operators load into the spinner, the typed
 * number selects an operator, field checks run in a fixed order on send, the contact icon picks a
 * number through a local contacts provider, and a recharge debits the balance. setUp waits for the
 * operator list and clears activities started while opening, so each test sees only its own. error
 * taps send and reads the given field's error.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import co.raldalin.backend.Backend;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    private RechargeActivity a;
    private EditText mobile, amount;
    private Spinner spinner;

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.login("asha@example.com", "asha123");
        a = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        mobile = a.findViewById(R.id.recharge_mobile_edt);
        amount = a.findViewById(R.id.recharge_amount_edt);
        spinner = a.findViewById(R.id.network_spinner);
        // The operator list comes from a backend reply, so the spinner has no adapter until it
        // arrives.
        TestSupport.await("operators", () -> spinner.getAdapter() != null);
        shadowOf(a).clearNextStartedActivities();
    }

    /**
     * Returns null when the field has no error, so a passed check reads as null.
     */
    private String error(TextView field) {
        a.findViewById(R.id.recharge_send).performClick();
        return field.getError() == null ? null : field.getError().toString();
    }

    /** Operators fill the spinner, the number picks its operator, a recharge debits and shows the popup. */
    @Test
    public void rechargeDebitsAndShowsPopup() throws Exception {
        // Five entries: the "Select" placeholder at 0 and four operators.
        assertEquals(5, spinner.getAdapter().getCount());
        assertEquals("Select", spinner.getAdapter().getItem(0));
        assertEquals("Vodafone", spinner.getAdapter().getItem(2));
        mobile.setText("9820123456");
        // The operator is picked from the number asynchronously; 9820123456 selects Vodafone at
        // position 2.
        TestSupport.await("operator guess", () -> spinner.getSelectedItemPosition() == 2);
        amount.setText("20");
        a.findViewById(R.id.recharge_send).performClick();
        // Advances the main looper four seconds so delayed steps of the send run before the popup
        // is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TestSupport.await("popup", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent popup = shadowOf(a).getNextStartedActivity();
        assertEquals(PopUpActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(R.drawable.dialy_credits, popup.getIntExtra("icon", 0));
        assertTrue(popup.getStringExtra("text").contains("20.00"));
        Backend.User u = Backend.user("asha@example.com");
        // 50.0 minus the 20 recharge leaves 30.0, matched by the saved "30.00" and the shown
        // "₹30.0".
        assertEquals(30.0, u.balance, 0.001);
        JSONObject r = u.redemptions.get(0);
        assertEquals("Recharge", r.getString("type"));
        assertEquals("Vodafone", r.getString("operator"));
        assertEquals("9820123456", r.getString("mobilenumber"));
        assertEquals("30.00", TestSupport.prefs().getString("balance", ""));
        assertEquals("₹30.0", ((TextView) a.findViewById(R.id.wallet_balance)).getText().toString());
    }

    /** Each field check stops the recharge with its own message, and nothing is sent. */
    @Test
    public void fieldChecks() {
        // The checks run in this order, each stopping the send: empty amount, a five-digit number,
        // no operator, an amount above the 50.0 balance, then one below the ₹10.0 minimum.
        assertEquals("Enter amount", error(amount));
        amount.setText("20");
        mobile.setText("98201");
        assertEquals("Enter a valid mobile number", error(mobile));
        // This number has a valid length but leaves the spinner at Select, so the failure comes as
        // a toast, not a field error.
        mobile.setText("1234567890");
        // The return is ignored because this check reports through the toast.
        error(amount);
        assertEquals("Please choose your network operator", ShadowToast.getTextOfLatestToast());
        // Choosing position 1 by hand lets the balance and minimum checks be reached.
        spinner.setSelection(1);
        amount.setText("60");
        assertEquals("You do not have enough balance", error(amount));
        amount.setText("5");
        assertEquals("Minimum recharge amount is ₹10.0", error(amount));
        assertTrue(Backend.user("asha@example.com").redemptions.isEmpty());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** The field's contact icon opens the picker, and the picked contact's number fills the field. */
    @Test
    public void contactPickerFillsNumber() {
        // A tap just inside the left edge starts nothing; only a tap at the right edge, where the
        // contact icon is, opens the picker.
        mobile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, mobile.getLeft() + 1, 1, 0));
        assertNull(shadowOf(a).getNextStartedActivity());
        mobile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, mobile.getRight() - 1, 1, 0));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        // Registers the local provider under the contacts authority, so the activity's lookup of
        // the picked contact reaches it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // Returns contact 7 as the pick; its stored "+91 98765-43210" fills the field as
        // 9876543210, without country code or separators, which then selects position 1.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("9876543210", mobile.getText().toString());
        TestSupport.await("operator guess", () -> spinner.getSelectedItemPosition() == 1);
    }

    /** A reply without an amount, or not JSON, closes the wait dialog and frees the button with a message. */
    @Test
    public void badReplyEndsWait() {
        // Two bad 200 replies, JSON with success but no amount and plain text that is not JSON,
        // must both end the wait the same way.
        for (String body : new String[]{"{\"success\":1}", "oops"}) {
            // Set on each pass, so the second body replaces the first.
            Backend.breakScript("recharge_success.php", 200, body);
            mobile.setText("9820123456");
            TestSupport.await("operator guess", () -> spinner.getSelectedItemPosition() == 2);
            amount.setText("20");
            a.findViewById(R.id.recharge_send).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // The button is re-enabled only after the failure is handled, so its state is polled
            // before the dialog and toast are checked.
            TestSupport.await("button", () -> a.findViewById(R.id.recharge_send).isEnabled());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        }
    }

    /** The contacts provider: contact 7 has one phone number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ignores the URI, projection and selection; only the first selection argument decides
            // the result, in a single Phone.DATA column.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DATA});
            // Null args or any id but "7" yield an empty cursor.
            if (args != null && args[0].equals("7")) c.addRow(new Object[]{"+91 98765-43210"});
            return c;
        }

        /**
         * The remaining operations return null or 0 and change nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
