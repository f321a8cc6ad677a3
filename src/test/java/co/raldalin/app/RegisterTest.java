/*
 * Exercises RegisterActivity across several areas. It checks the country list that fills the
 * spinner and sets the dialling code, the field checks, and the server's duplicate answers. It
 * checks the split between the +91 path to VerifyMobileActivity and the direct path to Home, and
 * the SMS that carries the verification code. setUp() builds the screen online and waits until the
 * default +91 code shows, so every test starts with the list loaded. The helpers fill all four
 * fields and press register together, read one field's error, and take the next screen's intent.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import co.raldalin.backend.Backend;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private RegisterActivity reg;

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.online();
        reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TestSupport.await("countries", () -> code().equals("+91"));
    }

    private String code() {
        return ((TextView) reg.findViewById(R.id.registration_code)).getText().toString();
    }

    /**
     * The code label changes only after the selection is handled, so this waits for it instead of
     * reading at once.
     */
    private void country(int position, String code) {
        ((Spinner) reg.findViewById(R.id.signup_country)).setSelection(position);
        TestSupport.await("code", () -> code().equals(code));
    }

    private EditText edit(int id) {
        return reg.findViewById(id);
    }

    /**
     * Sets every field on each call, so a test varies one value while the others stay valid.
     */
    private void submit(String name, String email, String password, String mobile) {
        edit(R.id.registration_fullname).setText(name);
        edit(R.id.registration_emailid).setText(email);
        edit(R.id.registration_pswd).setText(password);
        edit(R.id.registration_mobile).setText(mobile);
        reg.findViewById(R.id.registration_button).performClick();
    }

    private String error(int id) {
        CharSequence e = edit(id).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Peeking does not consume the intent; getNextStartedActivity then removes it, so a later call
     * sees the following start.
     */
    private Intent next() {
        TestSupport.await("next screen", () -> shadowOf(reg).peekNextStartedActivity() != null);
        return shadowOf(reg).getNextStartedActivity();
    }

    /** The server's country list fills the spinner; its default country and a picked one set the code. */
    @Test
    public void countriesFillSpinner() {
        Spinner spinner = reg.findViewById(R.id.signup_country);
        // The server sends three countries. India is preselected, and position 2, the United
        // Kingdom, gives +44.
        assertEquals(3, spinner.getCount());
        assertEquals("India", spinner.getSelectedItem());
        assertEquals("United Kingdom", spinner.getItemAtPosition(2));
        country(2, "+44");
    }

    /** A +91 user is registered and goes to mobile verification with a code sent. */
    @Test
    public void indianUserGoesToVerify() {
        // The backend stores the code without the plus and leaves the user unverified. The SMS it
        // sends carries the user's stored code, and the app keeps the new id and the typed
        // password in prefs.
        submit("Meera Nair", "meera@example.com", "meera1", "9812345678");
        assertEquals(VerifyMobileActivity.class.getName(), next().getComponent().getClassName());
        Backend.User u = Backend.user("meera@example.com");
        assertEquals("91", u.countryCode);
        assertFalse(u.verified);
        assertEquals(u.code, Backend.lastSms("9812345678"));
        assertNotNull(u.code);
        assertEquals(u.id, TestSupport.prefs().getString("id", ""));
        assertEquals("meera1", TestSupport.prefs().getString("password", ""));
    }

    /** Delivers this text to the device as an incoming SMS: a GSM SMS-DELIVER PDU in the GSM 7-bit alphabet. */
    private static void receiveSms(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // no service centre, SMS-DELIVER, sender 12345, protocol 0, 7-bit coding, time stamp
        for (int b : new int[]{0x00, 0x04, 0x05, 0x81, 0x21, 0x43, 0xF5, 0x00, 0x00, 0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00})
            pdu.write(b);
        // The length byte counts septets, one per character, not packed bytes.
        pdu.write(text.length());
        // Packs each character's 7 bits, low bits first, into an accumulator and writes out every
        // full byte. For "Yo", 'Y' (0x59) fills bits 0–6, and 'o' (0x6F) shifted in at bit 7 gives
        // 0x37D9. So 0xD9 is written, and 6 bits (0x37) carry over.
        int bits = 0, septets = 0;
        for (char c : text.toCharArray()) {
            septets |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, septets >>>= 8) pdu.write(septets & 0xFF);
        }
        // Writes the last, partly filled byte; write keeps only the low 8 bits of the int.
        if (bits > 0) pdu.write(septets);
        // Shaped like a received-SMS intent, with a "pdus" array and the "3gpp" format, so the
        // app's receiver decodes it as it would a delivered message.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
    }

    /** The code SMS, as it reaches the device, fills the verify screen's code and verifies; another SMS with digits does not. */
    @Test
    public void codeSmsFillsAndVerifies() {
        submit("Meera Nair", "meera@example.com", "meera1", "9812345678");
        VerifyMobileActivity verify = Robolectric.buildActivity(VerifyMobileActivity.class, next()).setup().get();
        // This text holds four digits but is not the code SMS. Idling the main looper lets the
        // receiver run, and the input must stay empty.
        receiveSms("Your bank OTP is 5678. Do not share it.");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", verify.waitingInput.getText().toString());
        // The backend's exact text for this number, delivered as a PDU. Its code fills the input,
        // verification succeeds and a popup starts.
        receiveSms(Backend.lastSmsText("9812345678"));
        TestSupport.await("popup", () -> shadowOf(verify).peekNextStartedActivity() != null);
        assertEquals(Backend.lastSms("9812345678"), verify.waitingInput.getText().toString());
        assertEquals(PopUpActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Backend.user("meera@example.com").verified);
    }

    /** A failed, refused or broken country list ends the loading dialog; a failure says so. */
    @Test
    public void countryListFailureEndsLoading() {
        // A server error, an explicit refusal and JSON cut short. A fresh screen per answer must
        // close its loading dialog each time.
        Object[][] answers = {{500, ""}, {200, "{\"success\":0}"}, {200, "{\"success\""}};
        for (Object[] answer : answers) {
            Backend.breakScript("get_country.php", (Integer) answer[0], (String) answer[1]);
            Robolectric.buildActivity(RegisterActivity.class).setup();
            TestSupport.await("loading ends", () -> !ShadowDialog.getLatestDialog().isShowing());
        }
        // showedToast looks at every toast shown during the test, so this passes if any of the
        // three answers showed the text.
        assertTrue(ShadowToast.showedToast("No internet connection"));
    }

    /** Without Play services there is no advertising id, and registration goes on without it. */
    @Test
    public void registersWithoutAdvertisingId() {
        // The flag is static, so the finally block restores it even if an assert fails, keeping it
        // out of later tests.
        AdvertisingIdClient.unavailable = true;
        try {
            submit("Meera Nair", "meera@example.com", "meera1", "9812345678");
            assertEquals(VerifyMobileActivity.class.getName(), next().getComponent().getClassName());
        } finally {
            AdvertisingIdClient.unavailable = false;
        }
    }

    /** A non-+91 user is verified at once and reaches Home. */
    @Test
    public void otherUserIsVerifiedAndReachesHome() {
        // Under +1 the user is verified at once and the screen extra is empty. A new account
        // starts at 0.00, and country_code is kept without the plus.
        country(1, "+1");
        submit("Sam Green", "sam@example.com", "sam123", "2025550199");
        Intent home = next();
        assertEquals(BaseActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("", home.getStringExtra("screen"));
        Backend.User u = Backend.user("sam@example.com");
        assertEquals("1", u.countryCode);
        assertTrue(u.verified);
        assertEquals("1", TestSupport.prefs().getString("country_code", ""));
        assertEquals("0.00", TestSupport.prefs().getString("balance", ""));
    }

    /** Each field check sets its error. */
    @Test
    public void fieldChecks() {
        // Each call breaks one rule while the rest stay valid. "Al" has 2 characters, under the 3
        // required. "Alexandra Maximiliana Rosalind" is exactly 30 characters with spaces and is
        // refused, so a name must be shorter than 30. A digit in the name is refused too.
        submit("Al", "al@example.com", "pass1", "9812345678");
        assertEquals("Enter at least 3 characters", error(R.id.registration_fullname));
        submit("Alexandra Maximiliana Rosalind", "al@example.com", "pass1", "9812345678");
        assertEquals("Name should be less than 30 characters", error(R.id.registration_fullname));
        submit("Al1ce", "al@example.com", "pass1", "9812345678");
        assertEquals("Numeric and Special characters are not allowed", error(R.id.registration_fullname));
        // An address with no dot after the @ fails, and "abc" is one character short of the 4 the
        // password needs.
        submit("Alice", "al@example", "pass1", "9812345678");
        assertEquals("Enter valid email address", error(R.id.registration_emailid));
        submit("Alice", "al@example.com", "abc", "9812345678");
        assertEquals("Password should at least have 4 characters", error(R.id.registration_pswd));
        // Empty and 9-digit numbers get "Enter a valid phone number", while 20 digits get a
        // different message.
        submit("Alice", "al@example.com", "pass1", "");
        assertEquals("Enter a valid phone number", error(R.id.registration_mobile));
        submit("Alice", "al@example.com", "pass1", "981234567");
        assertEquals("Enter a valid phone number", error(R.id.registration_mobile));
        submit("Alice", "al@example.com", "pass1", "98123456789012345678");
        assertEquals("Enter valid mobile number.", error(R.id.registration_mobile));
        // Under +1, "1234567890" is refused although "2025550199" registers in another test, so
        // digit count alone does not decide it.
        country(1, "+1");
        submit("Alice", "al@example.com", "pass1", "1234567890");
        assertEquals("Enter a valid phone number", error(R.id.registration_mobile));
        assertEquals(null, shadowOf(reg).peekNextStartedActivity());
    }

    /** The server's email-taken and mobile-taken answers show on their fields. */
    @Test
    public void takenEmailAndMobile() {
        // Differs from the registered email only in case, and the server still reports it taken.
        submit("Asha Again", "ASHA@example.com", "pass1", "9812345678");
        TestSupport.await("email answer", () -> error(R.id.registration_emailid) != null);
        assertEquals("Email already registered", error(R.id.registration_emailid));
        // The server reports this number as taken. The email error from the first submit is gone,
        // and no user was created.
        submit("Asha Again", "asha2@example.com", "pass1", "9876543210");
        TestSupport.await("mobile answer", () -> error(R.id.registration_mobile) != null);
        assertEquals("Mobile number already registered", error(R.id.registration_mobile));
        assertEquals(null, error(R.id.registration_emailid));
        assertEquals(null, Backend.user("asha2@example.com"));
    }

    /** The T&C link of registration opens the T&C screen showing the assets Terms text. */
    @Test
    public void termsFromRegistration() {
        reg.findViewById(R.id.registration_tc).performClick();
        Intent tnc = next();
        assertTrue(tnc.getBooleanExtra("reg", false));
        TermsNConditionsActivity terms = Robolectric.buildActivity(TermsNConditionsActivity.class, tnc).setup().get();
        // The text is read right after setup, but tnc_main becomes visible only later, hence the
        // wait at the end.
        String text = ((TextView) terms.findViewById(R.id.tnc_content)).getText().toString();
        assertTrue(text.startsWith("Terms and Conditions"));
        assertTrue(text.contains("Earning credits."));
        TestSupport.await("shown", () -> terms.findViewById(R.id.tnc_main).getVisibility() == View.VISIBLE);
    }
}
