/*
 * Drives the home activity's navigation drawer under Robolectric. It checks the entry list, that
 * each header's menu icon opens the drawer, and what tapping each entry shows or starts. The
 * static helpers read entry names from the drawer list's adapter, poll the drawer until it
 * settles, and find the fragment in the content frame. All waiting goes through TestSupport.await
 * with a condition lambda. The Contest entry is checked on a second activity built after a login,
 * since the first activity was built without a logged-in user.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void setUp() {
        // Prepares the backend that every activity built in this test talks to, before any
        // activity exists.
        TestSupport.backend();
    }

    /**
     * Reads every adapter item as a String in adapter order, so the whole list can be compared at
     * once with the expected names.
     */
    static List<String> entries(BaseActivity home) {
        ListView list = home.findViewById(R.id.drawer_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    /** Waits for the drawer to settle open or closed (computeScroll stands in for the frames that move it). */
    static void settle(BaseActivity home, boolean open) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        View list = home.findViewById(R.id.drawer_list);
        // Each poll advances the drawer's scroll by one step and then compares its open state with
        // the requested one, so the wait ends on the first step that matches.
        TestSupport.await("drawer", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(list) == open;
        });
    }

    /** Taps the shown fragment's header menu icon once its delayed setup has run; the drawer opens. */
    static void menuOpensDrawer(BaseActivity home) {
        // Waiting for the closed state first keeps the tap from landing while an earlier open or
        // close is still moving.
        settle(home, false);
        // Until the listener exists a click does nothing, and the following settle would then time
        // out with the drawer closed.
        TestSupport.await("header", () -> home.findViewById(R.id.actionbar_menu).hasOnClickListeners());
        home.findViewById(R.id.actionbar_menu).performClick();
        settle(home, true);
    }

    /**
     * Returns the fragment occupying the content frame, or null if none has been committed there.
     */
    static Fragment shown(BaseActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Takes the next queued started intent, so an older intent still in the queue would be
     * returned instead; callers drain the queue first where that matters.
     */
    static String started(BaseActivity home, String entry) {
        TestSupport.drawerEntry(home, entry);
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    /** The headers' menu icons open the drawer; its entries show their fragments or start their screens; Contest follows the pref. */
    @Test
    public void drawerEntries() {
        BaseActivity home = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Without a logged-in user there are six entries and no Contest.
        assertEquals(Arrays.asList("Offers", "In Progress", "Quiz", "Support", "Balance", "Settings"), entries(home));
        assertTrue(shown(home) instanceof HomeFragment);
        menuOpensDrawer(home);

        TestSupport.drawerEntry(home, "In Progress");
        assertTrue(shown(home) instanceof InProgressFragment);
        menuOpensDrawer(home);
        TestSupport.drawerEntry(home, "Support");
        assertTrue(shown(home) instanceof SupportFragment);
        menuOpensDrawer(home);
        TestSupport.drawerEntry(home, "Quiz");
        assertTrue(shown(home) instanceof QuizFragment);
        TestSupport.drawerEntry(home, "Offers");
        assertTrue(shown(home) instanceof HomeFragment);
        // Waits for the drawer to close before tapping the entries that start other screens.
        settle(home, false);
        assertEquals(BalanceActivity.class.getName(), started(home, "Balance"));
        assertEquals(SettingsActivity.class.getName(), started(home, "Settings"));

        TestSupport.login("asha@example.com", "asha123");
        BaseActivity after = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // After the login, a newly built activity lists seven entries, with Contest between
        // Support and Balance.
        assertEquals(Arrays.asList("Offers", "In Progress", "Quiz", "Support", "Contest", "Balance", "Settings"), entries(after));
        // Drains every intent queued while the new activity was set up, so started() reads only
        // the one from the Contest tap.
        while (shadowOf(after).getNextStartedActivity() != null) { }
        assertEquals(ContestFragment.class.getName(), started(after, "Contest"));
    }
}
