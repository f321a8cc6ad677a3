package co.raldalin.app;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import co.raldalin.app.receivers.NetworkChangeReceiver;
import co.raldalin.backend.Backend;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

/** Shared steps of the tests: the backend replacement, the app's own network check, waiting for loopj. */
final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend replacement once per JVM and resets it to its catalogue. */
    static void backend() {
        Backend.start();
        Backend.reset();
    }

    /** Sets "network_state" the way the app does: NetworkChangeReceiver asks the server. */
    static void online() {
        new NetworkChangeReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Pumps the main looper, and its clock, until the condition holds: loopj's callbacks arrive there. */
    static void await(String what, BooleanSupplier done) {
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 15000;
        main.idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            main.poll(50);
            main.idleFor(Duration.ofMillis(50));
        }
    }

    /** Signs in through LoginActivity, as a user would, and waits until it has stored the user. */
    static void login(String user, String password) {
        online();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(user);
        ((EditText) login.findViewById(R.id.login_pswd)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        await("login", () -> !prefs().getString("balance", "").isEmpty());
    }
}
