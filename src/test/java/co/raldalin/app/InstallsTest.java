/*
 * Drives the installs fragment directly by committing it with an offers list in its arguments.
 * show replaces the content frame synchronously so the new view can be inspected at once, and each
 * call replaces the fragment before it. A filled list must show and open its offer. An empty list
 * shows notify me, which ends in the no-internet toast before any login. After a login it sets the
 * user's new_offers setting and hides the button, even when the fragment has already been replaced
 * before the reply arrives.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.raldalin.app.datamodels.Enums;
import co.raldalin.app.datamodels.Offer;
import co.raldalin.backend.Backend;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallsTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    static View show(BaseActivity home, ArrayList<Offer> offers) {
        InstallsFragment fragment = new InstallsFragment();
        Bundle args = new Bundle();
        // The fragment reads its offers from this argument key.
        args.putSerializable("offers", offers);
        fragment.setArguments(args);
        // commitNow makes getView non-null on return, where a plain commit would leave it unset
        // until the looper runs.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
        return fragment.getView();
    }

    /** The "offers" argument is listed and opens its offer; an empty list offers "notify me", which turns new_offers on. */
    @Test
    public void offersListAndNotifyMe() {
        BaseActivity home = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Offer offer = new Offer();
        offer.setOfferId(1);
        offer.setOfferName("Puzzle Quest");
        offer.setOfferType(Enums.offerTypes.INSTALL);
        // A minimal install offer with id 1 and a single step.
        offer.setOfferSteps(new String[]{"Tap INSTALL"});
        ArrayList<Offer> offers = new ArrayList<>();
        offers.add(offer);
        View view = show(home, offers);
        ListView list = view.findViewById(R.id.offers_listview);
        assertEquals(View.GONE, view.findViewById(R.id.empty_view).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Puzzle Quest", ((TextView) row.findViewById(R.id.offer_title)).getText().toString());
        // Drains intents from the activity's setup so the next read is the row click's.
        while (shadowOf(home).getNextStartedActivity() != null) { }
        row.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(OfferDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("off_id", 0));

        View empty = show(home, new ArrayList<>());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_view).getVisibility());
        // The refresh layout is hidden while the list is empty.
        assertEquals(View.GONE, empty.findViewById(R.id.refresh_layout).getVisibility());
        View notify = empty.findViewById(R.id.get_notified);
        notify.performClick();
        ShadowLooper.idleMainLooper();
        // Before any login the click ends in the no-internet toast.
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());

        TestSupport.login("asha@example.com", "asha123");
        // Starting the setting at 0 makes the change to 1 visible.
        Backend.user("asha@example.com").settings.put("new_offers", 0);
        notify.performClick();
        TestSupport.await("notify", () -> notify.getVisibility() == View.GONE);
        assertEquals("Thank you! You will be notified when new offers are added.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, (int) Backend.user("asha@example.com").settings.get("new_offers"));

        // The button is taken from a fragment that is replaced right after its click.
        View left = show(home, new ArrayList<>()).findViewById(R.id.get_notified);
        left.performClick();
        show(home, new ArrayList<>());
        // The replaced fragment's button still gets the reply and hides, so the answer is applied
        // without the fragment staying shown.
        TestSupport.await("reply after leaving", () -> left.getVisibility() == View.GONE);
    }
}
