/*
 * Helpers the Robolectric tests share to reach a screen the way a user would. They reset the
 * Backend, run the app's network check, sign in, open Home, tap drawer entries, tabs and offer
 * rows, install a package and trigger a pull to refresh. Nearly every step ends in await, which
 * pumps the paused main looper until a condition holds, because HTTP replies come back as
 * callbacks posted to that looper. The helpers build on each other: home calls login, which calls
 * online, and all of them expect the Backend to be started already.
 */
package co.raldalin.app;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import co.raldalin.app.receivers.InstallReceiver;
import co.raldalin.app.receivers.NetworkChangeReceiver;
import co.raldalin.backend.Backend;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

/** Shared steps of the tests: the backend replacement, the app's own network check, waiting for loopj. */
final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend replacement once per JVM and resets it to its catalogue. */
    static void backend() {
        // Calling start after the first time returns at once, so the reset is what drops the
        // users, SMS and broken scripts that earlier tests left.
        Backend.start();
        Backend.reset();
    }

    /** Sets "network_state" the way the app does: NetworkChangeReceiver asks the server, off the main thread. */
    static void online() {
        // Removing the key first means the wait below can only be satisfied by the new answer, not
        // by a value stored earlier.
        prefs().edit().remove("network_state").commit();
        new NetworkChangeReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("network check", () -> prefs().contains("network_state"));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Pumps the main looper, and its clock, until the condition holds: loopj's callbacks arrive there. */
    static void await(String what, BooleanSupplier done) {
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        // The deadline is 15 seconds of wall-clock time; past it, the test fails and names what it
        // was waiting for instead of hanging.
        long deadline = System.currentTimeMillis() + 15000;
        // idle first runs whatever is already queued, so a condition that already holds costs no
        // polling.
        main.idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            // poll waits up to 50 ms for a message posted from another thread, such as a network
            // reply. idleFor then moves the looper clock on 50 ms, so delayed posts and timers run
            // too.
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
        // A non-empty stored balance is the signal that login finished, so this works only while
        // no balance is stored before the call.
        await("login", () -> !prefs().getString("balance", "").isEmpty());
    }

    /** Taps the drawer entry with this title, as the user does in the drawer opened by a header's menu icon. */
    static void drawerEntry(BaseActivity base, String title) {
        ListView drawer = base.findViewById(R.id.drawer_list);
        @SuppressWarnings("unchecked")
        int position = ((ArrayAdapter<String>) drawer.getAdapter()).getPosition(title);
        // performItemClick calls the drawer's item listener directly, and the idle after it runs
        // whatever that listener posted to the main looper.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).idle();
    }

    /** Taps Home's tab with this title once Home has set up its pager, and returns the tab's fragment. */
    static <T extends Fragment> T homeTab(BaseActivity base, String title, Class<T> type) {
        Fragment home = base.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ArrayList<View> tab = new ArrayList<>();
        await("home tabs", () -> {
            // findViewsWithText matches any view whose text contains the title, ignoring case, and
            // appends to the list on every pass; only the first match is clicked.
            home.getView().findViewById(R.id.home_tab_strip).findViewsWithText(tab, title, View.FIND_VIEWS_WITH_TEXT);
            return !tab.isEmpty();
        });
        tab.get(0).performClick();
        List<T> found = new ArrayList<>();
        await(title + " tab", () -> {
            for (Fragment f : home.getChildFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) found.add(type.cast(f));
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** Signs in and opens Home (BaseActivity, as LoginActivity does), waiting for its offers grid. */
    static BaseActivity home(String user, String password) {
        login(user, password);
        BaseActivity home = Robolectric.buildActivity(BaseActivity.class).setup().get();
        await("offers", () -> {
            GridView grid = home.findViewById(R.id.offers_gridview);
            return grid != null && grid.getAdapter() != null && !grid.getAdapter().isEmpty();
        });
        // Draining the launch intents leaves the queue empty, so offer reads only the intent its
        // own click starts.
        while (Shadows.shadowOf(home).getNextStartedActivity() != null) { }
        return home;
    }

    /** Taps the Home grid's row with this title and returns the intent it starts. */
    static Intent offer(BaseActivity home, String title) {
        GridView grid = home.findViewById(R.id.offers_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            // Every row with a matching title is clicked, and the intent returned is the first one
            // started. With duplicate titles it belongs to the first matching row; with no match
            // the result is null.
            if (((TextView) row.findViewById(R.id.offer_title)).getText().toString().equals(title)) row.performClick();
        }
        return Shadows.shadowOf(home).getNextStartedActivity();
    }

    /** Installs an app as the system does: into the package manager, then PACKAGE_ADDED to InstallReceiver. */
    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Registering the package before the broadcast means it already exists if the receiver
        // looks it up in the package manager.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        new InstallReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_UID, 10100));
    }

    /** Ends a pull on a swipe layout: its listener runs (the spinner's end-of-animation callback needs a drawn frame). */
    static void pull(SwipeRefreshLayout swipe) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            // The layout is put into its refreshing state before the listener runs, as it would be
            // after a real pull.
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A missing field becomes a test failure here instead of a checked exception that each
            // caller would have to handle.
            throw new AssertionError(e);
        }
    }
}
