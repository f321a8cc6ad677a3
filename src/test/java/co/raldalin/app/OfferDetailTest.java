/*
 * Drives the offer screens under Robolectric against the stub backend that TestSupport.backend()
 * restarts before each test, checking both what the user sees and what the backend records. Each
 * test logs in through TestSupport.home, gets an offer's launch intent by title from
 * TestSupport.offer, builds the activity from that intent and then plays the WebView's part by
 * hand. pageFinished fires the client's start and finish callbacks so the screen's browser
 * hand-off can be inspected. Backend.user exposes the stored balance, clicks, installs and wallet,
 * which TestSupport.await polls because the screens reach the backend asynchronously.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.raldalin.backend.Backend;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfferDetailTest {

    static final String ASHA = "asha@example.com";

    @Before
    public void setUp() {
        // Runs before every test, so each starts from the same stub users; sums asserted below,
        // such as 52.0 after a ₹2.0 credit, assume that reset.
        TestSupport.backend();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Lets the page load end at url, as the WebView reports it, and returns the intent the screen then starts. */
    static Intent pageFinished(Activity a, String url) {
        WebView web = a.findViewById(R.id.web_view);
        // The shadow hands back the client the activity installed on its WebView, so the callbacks
        // below run the screen's own handling, not a real page load.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Start is reported before finish, in the order a real WebView reports them.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        // Consumes the next started activity, so a second call returns the one after it, or null
        // if the screen started nothing more.
        return shadowOf(a).getNextStartedActivity();
    }

    /** INSTALL: the click is recorded, the link opens in the browser; the install then credits the offer. */
    @Test
    public void installOfferRecordsClickAndOpensLink() {
        BaseActivity home = TestSupport.home(ASHA, "asha123");
        // The intent comes from the home screen's offer list, so the detail screen reads the same
        // extras a user's tap would pass.
        OfferDetailActivity detail = Robolectric.buildActivity(OfferDetailActivity.class, TestSupport.offer(home, "Puzzle Quest")).setup().get();
        assertEquals("Puzzle Quest", text(detail, R.id.offer_single_title));
        // ₹2.0 is the reward credited at the end: 50.0 plus 2.0 gives the 52.0 awaited below.
        assertEquals("₹2.0", text(detail, R.id.offer_single_text));
        assertEquals("1. Tap INSTALL\n\n2. Install the app from the store\n\n3. Open it once", text(detail, R.id.offer_single_text3));
        assertEquals("INSTALL", text(detail, R.id.detail_offer_install));

        detail.findViewById(R.id.detail_offer_install).performClick();
        // Checks both the dialog type and that it is showing while the click is recorded and the
        // link loads.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("http://www.server.example/go/1", shadowOf((WebView) detail.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The click is recorded asynchronously, so the backend is polled for the entry under offer
        // id 1 instead of asserted at once.
        TestSupport.await("click", () -> Backend.user(ASHA).clicks.containsKey(1));
        // Only once the page reports finishing does the screen pass the URL to the browser as
        // ACTION_VIEW and finish itself.
        Intent browser = pageFinished(detail, "http://www.server.example/go/1");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.server.example/go/1", browser.getDataString());
        assertTrue(detail.isFinishing());

        // Simulates the package install; the credit arrives asynchronously, so the balance is
        // polled until 52.0, and the wallet then holds exactly one entry.
        TestSupport.install("com.example.puzzle");
        TestSupport.await("credit", () -> Backend.user(ASHA).balance == 52.0);
        assertEquals(1, Backend.user(ASHA).wallet.size());
    }

    /** CLICK (through a redirect), REGISTER and SHARE, and a refused session on the click. */
    @Test
    public void clickRegisterAndShareOffers() {
        BaseActivity home = TestSupport.home(ASHA, "asha123");
        // All four intents come from one home screen before any detail screen is built.
        Intent clickOffer = TestSupport.offer(home, "Daily Deals");
        Intent registerOffer = TestSupport.offer(home, "Shop Club");
        Intent shareOffer = TestSupport.offer(home, "Invite Friends");
        Intent installOffer = TestSupport.offer(home, "Puzzle Quest");

        OfferDetailActivity click = Robolectric.buildActivity(OfferDetailActivity.class, clickOffer).setup().get();
        assertEquals("CLICK", text(click, R.id.detail_offer_install));
        click.findViewById(R.id.detail_offer_install).performClick();
        // Right after the tap the button stops being clickable, so a second tap during the request
        // cannot start it again.
        assertFalse(click.findViewById(R.id.detail_offer_install).isClickable());
        // A CLICK offer is credited on the click itself: 50.0 becomes 50.5 without any install.
        TestSupport.await("click credit", () -> Backend.user(ASHA).balance == 50.5);
        WebView web = click.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "http://www.server.example/go/2", null);
        // The tracking link redirects to the deals page; a finish for the original URL then starts
        // nothing, and only the finish at the redirect target opens the browser with that target
        // as its data.
        client.shouldOverrideUrlLoading(web, "http://deals.example/today");
        client.onPageFinished(web, "http://www.server.example/go/2");
        assertEquals(null, shadowOf(click).getNextStartedActivity());
        assertEquals("http://deals.example/today", pageFinished(click, "http://deals.example/today").getDataString());

        OfferDetailActivity register = Robolectric.buildActivity(OfferDetailActivity.class, registerOffer).setup().get();
        assertEquals("REGISTER", text(register, R.id.detail_offer_install));
        register.findViewById(R.id.detail_offer_install).performClick();
        // REGISTER loads its own link, go/4, and opens it in the browser on finish, as INSTALL
        // does.
        assertEquals("http://www.server.example/go/4", shadowOf((WebView) register.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("http://www.server.example/go/4", pageFinished(register, "http://www.server.example/go/4").getDataString());

        OfferDetailActivity share = Robolectric.buildActivity(OfferDetailActivity.class, shareOffer).setup().get();
        // The progress text and image slots fill from a backend reply, so the text is polled; 0 of
        // 3 friends gives three slots.
        TestSupport.await("share progress", () -> text(share, R.id.share_images_text).equals("0 friends took offer. 3 more to go."));
        assertEquals(3, ((LinearLayout) share.findViewById(R.id.share_images_layout)).getChildCount());
        // For SHARE the button starts an ACTION_SEND carrying the invite link as EXTRA_TEXT.
        share.findViewById(R.id.detail_offer_install).performClick();
        Intent send = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://www.site.example/invite", send.getStringExtra(Intent.EXTRA_TEXT));

        // A changed password makes the backend refuse the saved session, so the install click
        // draws a 401.
        Backend.user(ASHA).password = "changed";
        OfferDetailActivity install = Robolectric.buildActivity(OfferDetailActivity.class, installOffer).setup().get();
        install.findViewById(R.id.detail_offer_install).performClick();
        TestSupport.await("401", () -> "Session expired, please log in again".equals(ShadowToast.getTextOfLatestToast()));
        // The 401 clears the saved id, logging the user out.
        assertEquals("", TestSupport.prefs().getString("id", ""));
    }

    /**
     * Flattens each step row into progress then max, so three steps give six numbers; before the
     * rows are added the array is empty, which is why callers wait for length 6.
     */
    static int[] progress(AppRetentionActivity a) {
        LinearLayout steps = a.findViewById(R.id.download_offer_steps);
        int[] p = new int[steps.getChildCount() * 2];
        for (int i = 0; i < steps.getChildCount(); i++) {
            ProgressBar bar = steps.getChildAt(i).findViewById(R.id.retain_view_progress);
            p[2 * i] = bar.getProgress();
            p[2 * i + 1] = bar.getMax();
        }
        return p;
    }

    /** The retention offer's day progress from the backend, before and days after the install it asked for. */
    @Test
    public void retentionShowsDayProgress() {
        BaseActivity home = TestSupport.home(ASHA, "asha123");
        Intent offer = TestSupport.offer(home, "Fit Tracker");
        assertEquals(AppRetentionActivity.class.getName(), offer.getComponent().getClassName());
        AppRetentionActivity retain = Robolectric.buildActivity(AppRetentionActivity.class, offer).setup().get();
        TestSupport.await("steps", () -> progress(retain).length == 6);
        // Read in pairs: 0/1, 0/3 and 0/7, no day counted before the install.
        assertEquals("[0, 1, 0, 3, 0, 7]", Arrays.toString(progress(retain)));
        assertEquals("₹3", text(retain, R.id.btn_amount));
        assertFalse(retain.findViewById(R.id.installed_icon).isShown());

        retain.findViewById(R.id.install_btn).performClick();
        assertEquals("http://www.server.example/go/5", shadowOf((WebView) retain.findViewById(R.id.web_view)).getLastLoadedUrl());
        TestSupport.await("click", () -> Backend.user(ASHA).clicks.containsKey(5));
        assertEquals("http://www.server.example/go/5", pageFinished(retain, "http://www.server.example/go/5").getDataString());

        TestSupport.install("com.example.fit");
        TestSupport.await("install", () -> Backend.user(ASHA).installs.containsKey("com.example.fit"));
        // Two simulated days pass after the install; the rebuilt screen then reads 1/1, 3/3 and
        // 3/7.
        Backend.nextDay();
        Backend.nextDay();
        AppRetentionActivity later = Robolectric.buildActivity(AppRetentionActivity.class, offer).setup().get();
        TestSupport.await("steps", () -> progress(later).length == 6);
        assertEquals("[1, 1, 3, 3, 3, 7]", Arrays.toString(progress(later)));
        assertEquals(View.VISIBLE, later.findViewById(R.id.installed_icon).getVisibility());
        // With the install made after the offer was taken, the screen stays open.
        assertFalse(later.isFinishing());
    }

    /** An app installed before the offer was taken is not eligible: popup, and the screen closes. */
    @Test
    public void retentionNotEligibleWhenInstalledBefore() {
        // The app is installed after the offer intent is fetched but before the retention screen
        // opens, so the backend has the install before any click on the offer.
        Intent offer = TestSupport.offer(TestSupport.home(ASHA, "asha123"), "Fit Tracker");
        TestSupport.install("com.example.fit");
        TestSupport.await("install", () -> Backend.user(ASHA).installs.containsKey("com.example.fit"));
        AppRetentionActivity retain = Robolectric.buildActivity(AppRetentionActivity.class, offer).setup().get();
        // No listener is set on the install button, so the ineligible user cannot start the offer.
        assertFalse(retain.findViewById(R.id.install_btn).hasOnClickListeners());
        // The popup starts after a backend reply, so the test peeks without consuming until it
        // appears, then takes it.
        TestSupport.await("popup", () -> shadowOf(retain).peekNextStartedActivity() != null);
        Intent popup = shadowOf(retain).getNextStartedActivity();
        assertEquals(PopUpActivity.class.getName(), popup.getComponent().getClassName());
        assertTrue(popup.getStringExtra("text").contains("not eligible"));
        assertTrue(retain.isFinishing());
    }

    /** A failed retention request ends the loading with the no-internet toast. */
    @Test
    public void retentionFailureEndsLoading() {
        Intent offer = TestSupport.offer(TestSupport.home(ASHA, "asha123"), "Fit Tracker");
        // The retention script is made to answer 500 with an empty body before the screen is
        // built, so its first request fails.
        Backend.breakScript("app_retainv1.php", 500, "");
        AppRetentionActivity retain = Robolectric.buildActivity(AppRetentionActivity.class, offer).setup().get();
        TestSupport.await("toast", () -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()));
        // The progress bar is hidden after the failure rather than left spinning.
        assertEquals(View.GONE, retain.findViewById(R.id.retain_progressbar).getVisibility());
    }
}
