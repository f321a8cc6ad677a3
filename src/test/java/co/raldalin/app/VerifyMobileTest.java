/*
 * Tests the screen where an account whose mobile is not yet verified enters the SMS code. setUp
 * signs that account in, takes the VerifyMobileActivity intent LoginActivity started and builds
 * the activity from it, so every test begins with a code already sent. The correct code is read
 * back through Backend.lastSms. Each test then follows what the reply leads to: the popup and
 * Home, an inline error, the edit screen, or Login after a 401.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import co.raldalin.backend.Backend;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerifyMobileTest {

    /**
     * MOBILE is the number stored for this account in the Backend catalogue, and lastSms is keyed
     * by it.
     */
    private static final String RAVI = "ravi@example.com", MOBILE = "9123456780";
    private VerifyMobileActivity verify;

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.login(RAVI, "ravi123");
        // login keeps no reference to LoginActivity, so the intent it started is read from the
        // application-wide queue.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VerifyMobileActivity.class.getName(), started.getComponent().getClassName());
        verify = Robolectric.buildActivity(VerifyMobileActivity.class, started).setup().get();
    }

    private EditText otp() {
        return verify.findViewById(R.id.otp_edt);
    }

    private void submit(String code) {
        otp().setText(code);
        verify.findViewById(R.id.submit_btn).performClick();
    }

    private Intent next() {
        // The wait uses peek so that the intent stays in the queue for the get that follows.
        TestSupport.await("next screen", () -> shadowOf(verify).peekNextStartedActivity() != null);
        return shadowOf(verify).getNextStartedActivity();
    }

    /** The right code verifies, the popup says so and its OK opens Home. */
    @Test
    public void rightCodeVerifies() {
        // lastSms returns the first four characters of the last text sent, which is the code the
        // Backend generated.
        submit(Backend.lastSms(MOBILE));
        Intent popup = next();
        assertEquals(PopUpActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("Congrats, Your mobile is verified.", popup.getStringExtra("text"));
        assertTrue(Backend.user(RAVI).verified);
        assertTrue(TestSupport.prefs().getBoolean("first_launch", false));
        PopUpActivity pop = Robolectric.buildActivity(PopUpActivity.class, popup).setup().get();
        assertEquals("Congrats, Your mobile is verified.", ((TextView) pop.findViewById(R.id.popup_msg)).getText().toString());
        pop.findViewById(R.id.popup_ok).performClick();
        Intent home = shadowOf(pop).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), home.getComponent().getClassName());
        // getStringExtra gives null for a missing extra, so this asserts that the extra is present
        // and empty.
        assertEquals("", home.getStringExtra("congrats_title"));
        assertTrue(pop.isFinishing());
    }

    /** A code of the wrong length is refused on the spot; a wrong code is refused by the server. */
    @Test
    public void wrongCode() {
        // A two-digit code is refused by the app itself without any request, so the error is
        // already there and needs no wait.
        submit("12");
        assertEquals("Enter valid otp", otp().getError().toString());
        // 0000 has the right length and so reaches the server. The Backend generates codes from
        // 1000 to 9999, so 0000 can never match.
        submit("0000");
        TestSupport.await("answer", () -> otp().getError() != null && otp().getError().toString().equals("Wrong Code Entered"));
        assertFalse(Backend.user(RAVI).verified);
        assertEquals(null, shadowOf(verify).peekNextStartedActivity());
    }

    /** Resend works once the countdown is over and sends a new code that verifies. */
    @Test
    public void resendAfterCountdown() {
        TextView resend = verify.findViewById(R.id.resend_btn);
        assertTrue(resend.getText().toString().startsWith("Resend("));
        // Moving the main looper clock on 30 seconds runs the whole countdown at once, after which
        // the label shows no count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Resend", resend.getText().toString());
        // Clearing the code lets the wait below detect the new code that the resend produces.
        Backend.user(RAVI).code = null;
        resend.performClick();
        TestSupport.await("new code", () -> Backend.user(RAVI).code != null);
        assertTrue(resend.getText().toString().startsWith("Resend("));
        submit(Backend.lastSms(MOBILE));
        assertEquals(PopUpActivity.class.getName(), next().getComponent().getClassName());
    }

    /** The edit button goes to the edit-number screen. */
    @Test
    public void editNumber() {
        verify.findViewById(R.id.edit_btn).performClick();
        assertEquals(EditMobileActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        assertTrue(verify.isFinishing());
    }

    /** A 401 (stored password no longer valid) clears the stored id and opens Login. */
    @Test
    public void sessionExpiry() {
        // With the stored password changed, the saved credentials fail Basic auth, so the Backend
        // answers 401 before it ever looks at the code.
        Backend.user(RAVI).password = "changed";
        submit("1234");
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("", TestSupport.prefs().getString("id", ""));
        assertEquals("", TestSupport.prefs().getString("password", ""));
        assertEquals("Session expired, please log in again", ShadowToast.getTextOfLatestToast());
    }
}
