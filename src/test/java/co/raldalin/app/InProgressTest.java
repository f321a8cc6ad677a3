/*
 * Follows one offer from the home grid into the in-progress list. The offer is opened from Home
 * only to get its detail intent, and the In Progress screen then shows its empty view. Pressing
 * install on the detail screen records a click in the backend. After a pull the list shows a
 * header and the offer row, both of which open their targets. Installing the package brings the
 * empty view back. emptyShown needs the empty view visible and the list gone.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.raldalin.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InProgressTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    static boolean emptyShown(BaseActivity home) {
        return home.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.offers_listview).getVisibility() == View.GONE;
    }

    /** Empty view; a clicked offer appears under the special-offer header and opens; installing it completes it. */
    @Test
    public void clickedOffersInProgress() {
        BaseActivity home = TestSupport.home("asha@example.com", "asha123");
        // Keeps the offer's detail intent to build the detail screen from later.
        Intent puzzle = TestSupport.offer(home, "Puzzle Quest");
        TestSupport.drawerEntry(home, "In Progress");
        // Checks for the view first, since the fragment's views may not be in place yet when
        // polling starts.
        TestSupport.await("empty", () -> home.findViewById(R.id.empty_view) != null && emptyShown(home));
        assertEquals("Offers in progress", ((TextView) home.findViewById(R.id.actionbar_text)).getText().toString());

        OfferDetailActivity detail = Robolectric.buildActivity(OfferDetailActivity.class, puzzle).setup().get();
        detail.findViewById(R.id.detail_offer_install).performClick();
        // Key 1 is the clicked offer's id, the same value the row later passes as off_id.
        TestSupport.await("click", () -> Backend.user("asha@example.com").clicks.containsKey(1));
        TestSupport.pull(home.findViewById(R.id.swipe_container));
        ListView list = home.findViewById(R.id.offers_listview);
        TestSupport.await("list", () -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.empty_view).getVisibility());
        // The count of 2 includes the special-offer header, so the offer row is at position 1.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Puzzle Quest", ((TextView) row.findViewById(R.id.in_progress_title)).getText().toString());
        // The offer's amount is shown with the rupee sign and one decimal.
        assertEquals("₹2.0", ((TextView) row.findViewById(R.id.in_progress_text)).getText().toString());

        // Drains queued intents so the next read belongs to the header button's click.
        while (shadowOf(home).getNextStartedActivity() != null) { }
        home.findViewById(R.id.spl_offers_btn).performClick();
        // The header button starts a view of the special-offer web address.
        assertEquals("http://www.server.example/special/offer", shadowOf(home).getNextStartedActivity().getDataString());
        row.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(OfferDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("off_id", 0));

        TestSupport.install("com.example.puzzle");
        // Installing the package completes the offer, so the reloaded screen is empty again.
        TestSupport.await("reload", () -> emptyShown(home));
    }
}
