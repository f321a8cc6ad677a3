/*
 * Tests the screen that changes and re-verifies a user's mobile number. open logs a user in,
 * clears queued intents, builds the activity, waits until the country spinner has an adapter, and
 * then idles the looper. The other helpers use the edit field that open stores, so open must run
 * first. A rejected number is seen in the field's error text. An accepted one is seen in the next
 * started screen, the stored prefs, and the backend's user record and sent codes. A failing
 * country script must still dismiss the loading dialog.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import co.raldalin.backend.Backend;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditMobileTest {

    /**
     * Set by open and reused by field, submit and next; it stays null until open runs.
     */
    private EditMobileActivity edit;

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    private void open(String user, String password) {
        TestSupport.login(user, password);
        // Clears intents queued by the login, so next() sees only what this screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        edit = Robolectric.buildActivity(EditMobileActivity.class).setup().get();
        // The country list arrives asynchronously, so typing waits until the spinner has been
        // given an adapter.
        TestSupport.await("countries", () -> ((Spinner) edit.findViewById(R.id.country_spinner)).getAdapter() != null);
        // Moves the main looper 100 ms ahead so work posted by the country load has run before the
        // test types.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private EditText field() {
        return edit.findViewById(R.id.edit_mobile_edt);
    }

    private void submit(String mobile) {
        field().setText(mobile);
        edit.findViewById(R.id.edit_verify_btn).performClick();
    }

    private Intent next() {
        // Peeks while waiting so the intent is not consumed, then takes it once it is there.
        TestSupport.await("next screen", () -> shadowOf(edit).peekNextStartedActivity() != null);
        return shadowOf(edit).getNextStartedActivity();
    }

    /** Libphonenumber rejects a bad +91 number, as the length check does a short one. */
    @Test
    public void rejectsBadNumber() {
        open("ravi@example.com", "ravi123");
        // The field starts filled with the logged-in user's stored number.
        assertEquals("9123456780", field().getText().toString());
        submit("5555555555");
        assertEquals("Enter a valid number", field().getError().toString());
        // A five-digit number fails the length check and gets the same error text.
        submit("98123");
        assertEquals("Enter a valid number", field().getError().toString());
        // Neither rejected number started any screen.
        assertEquals(null, shadowOf(edit).peekNextStartedActivity());
    }

    /** A taken number is refused; a new one is stored, a code sent and verification opens. */
    @Test
    public void storesNewNumber() {
        open("ravi@example.com", "ravi123");
        submit("9876543210");
        // The taken-number answer comes back asynchronously, so the test waits for an error before
        // reading it.
        TestSupport.await("answer", () -> field().getError() != null);
        assertEquals("Mobile Already exists", field().getError().toString());
        submit("9812345678");
        assertEquals(VerifyMobileActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("9812345678", TestSupport.prefs().getString("mobile", ""));
        assertEquals("9812345678", Backend.user("ravi@example.com").mobile);
        assertNotNull(Backend.lastSms("9812345678"));
        assertTrue(edit.isFinishing());
    }

    /** A refused or broken country list ends the loading dialog. */
    @Test
    public void countryListFailureEndsLoading() {
        TestSupport.login("ravi@example.com", "ravi123");
        // Two failing bodies: a well-formed refusal with success 0, and a truncated JSON text that
        // cannot be parsed; each must end the dialog.
        for (String body : new String[]{"{\"success\":0}", "{\"success\""}) {
            Backend.breakScript("get_country.php", 200, body);
            // A fresh activity is built for each broken body, and each one waits for its own
            // latest dialog to close.
            Robolectric.buildActivity(EditMobileActivity.class).setup();
            TestSupport.await("loading ends", () -> !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /** The unchanged number is not edited, only a code is sent again. */
    @Test
    public void sameNumberOnlyResends() {
        open("asha@example.com", "asha123");
        // Pressing verify without editing submits the prefilled number.
        edit.findViewById(R.id.edit_verify_btn).performClick();
        assertEquals(VerifyMobileActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        TestSupport.await("code", () -> Backend.lastSms("9876543210") != null);
        // The user stays verified and keeps the same number, so no edit reached the backend.
        assertTrue(Backend.user("asha@example.com").verified);
        assertEquals("9876543210", Backend.user("asha@example.com").mobile);
    }
}
