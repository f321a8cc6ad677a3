/*
 * Exercises the login screen against the test backend. It covers password login, the verify-mobile
 * path, refused logins, the version check, social sign-up, offline use and forgotten passwords.
 * submit and facebook build a fresh activity on every call and store it in the login field, so
 * next() and later field reads apply to the latest one. Most tests call TestSupport.online first,
 * since without it the login stops at the no-internet toast. Results are read from started
 * intents, stored prefs, toasts, dialogs and the backend's user records, codes and mail.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.EditText;

import co.raldalin.backend.Backend;

import com.facebook.login.LoginManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Replaced by each submit or facebook call; the helpers always act on the latest one.
     */
    private LoginActivity login;

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    private void submit(String user, String password) {
        // A new activity per attempt keeps errors and dialogs from an earlier attempt out of the
        // next one.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(user);
        ((EditText) login.findViewById(R.id.login_pswd)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    private Intent next() {
        // Waits with a peek, then consumes the intent so the queue is empty for any later call.
        TestSupport.await("next screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** A verified user is stored and reaches Home. */
    @Test
    public void successStoresUserAndOpensHome() {
        TestSupport.online();
        submit("asha@example.com", "asha123");
        Intent home = next();
        assertEquals(BaseActivity.class.getName(), home.getComponent().getClassName());
        // A plain login passes congrats_title as an empty string.
        assertEquals("", home.getStringExtra("congrats_title"));
        assertEquals("1", TestSupport.prefs().getString("id", ""));
        assertEquals("asha123", TestSupport.prefs().getString("password", ""));
        // the stored password (the requests' Basic credentials) is kept out of backups
        assertEquals(0, RuntimeEnvironment.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
        // The balance is stored as a string with two decimals.
        assertEquals("50.00", TestSupport.prefs().getString("balance", ""));
        assertEquals("91", TestSupport.prefs().getString("country_code", ""));
        // Login finishes once it has handed over to Home.
        assertTrue(login.isFinishing());
    }

    /** An unverified mobile stores the user and goes to verification, with a code sent. */
    @Test
    public void unverifiedMobileGoesToVerify() {
        TestSupport.online();
        submit("ravi@example.com", "ravi123");
        assertEquals(VerifyMobileActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("2", TestSupport.prefs().getString("id", ""));
        assertEquals("9123456780", TestSupport.prefs().getString("mobile", ""));
        // A verification code was sent to the stored number.
        assertNotNull(Backend.lastSms("9123456780"));
    }

    /** Banned -> banned popup; wrong details -> toast; unconfirmed email -> dialog; empty fields. */
    @Test
    public void refusedLogins() {
        TestSupport.online();
        submit("banned@example.com", "banned123");
        Intent popup = next();
        assertEquals(PopUpActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("Oops! You are banned from Raldalin App.", popup.getStringExtra("text"));
        assertEquals(R.drawable.popup_band, popup.getIntExtra("icon", 0));
        // A banned user stores nothing, so the id pref returns its default.
        assertEquals("", TestSupport.prefs().getString("id", ""));

        submit("asha@example.com", "wrong");
        // The answer is asynchronous, so the test waits for any toast before reading it.
        TestSupport.await("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please enter valid login details", ShadowToast.getTextOfLatestToast());

        submit("pending@example.com", "pending123");
        TestSupport.await("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please verify your email address by clicking on link sent to your email.",
                shadowOf(dialog).getMessage().toString());
        // Confirming the dialog finishes login without storing the user.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(login.isFinishing());
        assertEquals("", TestSupport.prefs().getString("id", ""));

        // Empty fields are caught before any request, so the errors are read right after the
        // click.
        submit("", "x");
        assertEquals("Enter Email or mobile no.", ((EditText) login.findViewById(R.id.login_email)).getError().toString());
        submit("asha@example.com", "");
        assertEquals("Enter Password", ((EditText) login.findViewById(R.id.login_pswd)).getError().toString());
    }

    /** A newer app version on the server opens the update popup instead of Home. */
    @Test
    public void newerVersionOpensUpdatePopup() {
        // Sets this package's version code to 11, lower than the server's version, so login opens
        // the update popup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).setLongVersionCode(11);
        TestSupport.online();
        submit("asha@example.com", "asha123");
        Intent popup = next();
        assertEquals(PopUpActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("Please install the new version of Raldalin App.", popup.getStringExtra("text"));
        // The play extra makes the popup's OK open the store page.
        assertTrue(popup.hasExtra("play"));
        assertEquals(R.drawable.popup_update, popup.getIntExtra("icon", 0));
    }

    private void facebook(JSONObject account) {
        // The account the login manager returns; null acts as a cancelled login.
        LoginManager.setAccount(account);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.fb_login_button).performClick();
    }

    /** Facebook signs a new user up to Home, logs a registered email in (also without an advertising id), and stores nothing without an account. */
    @Test
    public void facebookSignUp() throws Exception {
        facebook(null);
        TestSupport.await("cancel", () -> "Facebook login cancelled".equals(ShadowToast.getTextOfLatestToast()));
        // The cancelled login stores no id.
        assertEquals("", TestSupport.prefs().getString("id", ""));

        // A new email creates a verified user from the sent fields, with the birthday stored as
        // dob.
        facebook(new JSONObject().put("id", "10001").put("name", "Kiran Rao").put("email", "kiran@example.com")
                .put("gender", "female").put("birthday", "04/12/1995"));
        assertEquals(BaseActivity.class.getName(), next().getComponent().getClassName());
        Backend.User kiran = Backend.user("kiran@example.com");
        assertTrue(kiran.verified);
        assertEquals("Kiran Rao", kiran.name);
        assertEquals("04/12/1995", kiran.profile.get("dob"));
        assertEquals(kiran.id, TestSupport.prefs().getString("id", ""));
        // The stored password is the one the backend created for the new user.
        assertEquals(kiran.password, TestSupport.prefs().getString("password", ""));

        TestSupport.online();
        AdvertisingIdClient.unavailable = true; // no Play services: the sign-up goes on without an advertising id
        try {
            // An email that is already registered logs in to the existing account rather than
            // creating one.
            facebook(new JSONObject().put("id", "10002").put("name", "Asha").put("email", "asha@example.com"));
            assertEquals(BaseActivity.class.getName(), next().getComponent().getClassName());
        } finally {
            // Reset in finally so a failed assertion cannot leave the static flag on for other
            // tests.
            AdvertisingIdClient.unavailable = false;
        }
        // The existing account's id and password are stored.
        assertEquals("1", TestSupport.prefs().getString("id", ""));
        assertEquals("asha123", TestSupport.prefs().getString("password", ""));
    }

    /** Offline: without network_state the login shows the no-internet toast. */
    @Test
    public void offlineShowsNoInternetToast() {
        submit("asha@example.com", "asha123");
        // Read without waiting, because the offline check answers on the click itself.
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    /** Forgot password: registered email -> mail sent; unknown email -> other dialog; invalid -> error. */
    @Test
    public void forgotPassword() {
        TestSupport.online();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An unknown email gets the prompt for a registered address.
        assertEquals("Please enter your registered email address.", forgot("nobody@example.com"));
        assertEquals("Password reset link has been sent to your email address", forgot("asha@example.com"));
        // The mail to the registered address mentions reset.
        assertTrue(Backend.lastMail("asha@example.com").contains("reset"));

        login.findViewById(R.id.login_forgotpswd4).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the email input.
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText("asha@");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Enter Valid Email", input.getError().toString());
        // An invalid email keeps the dialog open with the error set on the input.
        assertTrue(dialog.isShowing());
    }

    private String forgot(String email) {
        login.findViewById(R.id.login_forgotpswd4).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer comes as a new dialog, so the wait ends once the latest dialog is no longer
        // the input dialog.
        TestSupport.await("answer", () -> ShadowDialog.getLatestDialog() != dialog);
        Dialog answer = ShadowDialog.getLatestDialog();
        // The answer is cast to AlertDialog so its message can be read and returned.
        return shadowOf((AlertDialog) answer).getMessage().toString();
    }
}
