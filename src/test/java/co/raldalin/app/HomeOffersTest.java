/*
 * Covers the home screen's tab titles, its offers grid and the events that reload the grid. titles
 * renders each grid cell through the adapter and reads its title, so the asserted order is adapter
 * order. Each test changes backend or pref state (a credited offer, an installed package, a
 * failing script, an offline flag), then triggers a pull, an install or a broadcast. The tests
 * wait on the grid size, a toast or the looper, because reloads finish asynchronously.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import co.raldalin.backend.Backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeOffersTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    static List<String> titles(BaseActivity home) {
        GridView grid = home.findViewById(R.id.offers_gridview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.offer_title)).getText().toString());
        return names;
    }

    /** Home's tabs and offers grid; pull to refresh and an install reload it; installed apps' install offers are hidden. */
    @Test
    public void homeShowsOffersAndReloads() {
        BaseActivity home = TestSupport.home("asha@example.com", "asha123");
        ViewPager pager = home.findViewById(R.id.home_viewpager);
        // The three page titles joined with spaces.
        assertEquals("Offers Video Invite", pager.getAdapter().getPageTitle(0) + " " + pager.getAdapter().getPageTitle(1)
                + " " + pager.getAdapter().getPageTitle(2));
        // This user sees five offers before any change.
        assertEquals(Arrays.asList("Puzzle Quest", "Daily Deals", "Invite Friends", "Shop Club", "Fit Tracker"), titles(home));

        // Once offer 4 is credited, the pulled refresh drops Shop Club and leaves four titles.
        Backend.user("asha@example.com").credited.add(4);
        TestSupport.pull(home.findViewById(R.id.refresh_layout));
        TestSupport.await("refresh", () -> titles(home).size() == 4);
        assertEquals(Arrays.asList("Puzzle Quest", "Daily Deals", "Invite Friends", "Fit Tracker"), titles(home));

        // Installing the puzzle package hides Puzzle Quest's install offer, leaving three titles.
        TestSupport.install("com.example.puzzle");
        TestSupport.await("reload", () -> titles(home).size() == 3);
        assertEquals(Arrays.asList("Daily Deals", "Invite Friends", "Fit Tracker"), titles(home));
    }

    /** The "wallet" broadcast updates the open header's balance. */
    @Test
    public void walletBroadcastUpdatesHeader() {
        BaseActivity home = TestSupport.home("asha@example.com", "asha123");
        TextView wallet = home.findViewById(R.id.wallet_balance);
        assertEquals("₹50.0", wallet.getText().toString());
        // The balance is sent as a float extra; 12.5f shows as ₹12.5.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("wallet").putExtra("wallet_balance", 12.5f));
        // Runs the receiver, which is delivered through the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals("₹12.5", wallet.getText().toString());
    }

    /** A failed offers request, and a pull while offline, end the loading with the no-internet toast. */
    @Test
    public void offersFailureEndsLoading() {
        TestSupport.login("asha@example.com", "asha123");
        // A 500 status with an empty body for the offers script.
        Backend.breakScript("homev3.php", 500, "");
        BaseActivity home = Robolectric.buildActivity(BaseActivity.class).setup().get();
        TestSupport.await("toast", () -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the progress bar is gone rather than left spinning.
        assertEquals(View.GONE, home.findViewById(R.id.offer_progressbar).getVisibility());

        // network_state false marks the app offline, so the pull must leave the layout not
        // refreshing.
        TestSupport.prefs().edit().putBoolean("network_state", false).commit();
        SwipeRefreshLayout swipe = home.findViewById(R.id.refresh_layout);
        TestSupport.pull(swipe);
        assertFalse(swipe.isRefreshing());
    }

    /** An "offers-home" broadcast before Home has set up its tabs is harmless. */
    @Test
    public void offersHomeBroadcastBeforeSetup() {
        Robolectric.buildActivity(BaseActivity.class).setup();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("offers-home"));
        // No assertion: the test passes as long as handling the broadcast throws nothing.
        ShadowLooper.idleMainLooper();
    }
}
