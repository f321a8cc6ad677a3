/*
 * Checks the Invite tab of BaseActivity: the referral link, the friends count and amount the
 * backend reports, and the share, copy and WhatsApp buttons. It also checks how a failed refer
 * request is handled. setUp() first registers Nina with referer CN1, the code at the end of asha's
 * link, and then signs asha in, so asha's tab has one referred friend to show.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import co.raldalin.app.constants.WebUrls;
import co.raldalin.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReferTest {

    private static final String LINK = "http://www.site.example/invite/CN1";

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        // Posts a form-encoded registration straight to WebUrls.REGISTER; the 200 check makes
        // setup fail at once if it is rejected.
        HttpURLConnection c = (HttpURLConnection) new URL(WebUrls.REGISTER).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("uname=Nina&email=nina@example.com&mobile=2025550199&pass=nina123&country_code=1&referer=CN1"
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        TestSupport.login("asha@example.com", "asha123");
    }

    /** The Invite tab shows the link and the backend's friends count and amount; share, copy, WhatsApp absent. */
    @Test
    public void inviteTabSharesAndCopiesLink() {
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        View root = TestSupport.homeTab(base, "Invite", ReferActivity.class).getView();
        assertEquals(LINK, ((TextView) root.findViewById(R.id.referlink_text)).getText().toString());
        // refer_main turns visible only once the counts request has answered, so the reads below
        // wait for it. One referral shows as 1 friend and ₹5.00.
        TestSupport.await("refer data", () -> root.findViewById(R.id.refer_main).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) root.findViewById(R.id.friends_count)).getText().toString());
        assertEquals("₹5.00", ((TextView) root.findViewById(R.id.amount_added)).getText().toString());

        while (shadowOf(base).getNextStartedActivity() != null) ;
        root.findViewById(R.id.invite_app_refer).performClick();
        Intent share = shadowOf(base).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Join me and earn free rewards: " + LINK + " " + LINK, share.getStringExtra(Intent.EXTRA_TEXT));

        root.findViewById(R.id.refer_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Referrer Link copied to clipboard", ShadowToast.getTextOfLatestToast());

        // With activity checking on, an intent no installed activity handles fails to start, and
        // the WhatsApp button reports that as a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        root.findViewById(R.id.invite_whtsapp_refer).performClick();
        assertEquals("Whatsapp not installed", ShadowToast.getTextOfLatestToast());
    }

    /** A bad reply or failed request stops the wheel with a message; a 401 signs the user out. */
    @Test
    public void failedRequestStopsWheel() {
        // Each row is a status, a body and the expected toast. An empty JSON object, text that is
        // not JSON and a 500 all count as a connection failure.
        String[][] cases = {{"200", "{}", "No internet connection"}, {"200", "oops", "No internet connection"},
                {"500", "", "No internet connection"}, {"401", "", "Session expired, please log in again"}};
        // Toasts are reset and a fresh BaseActivity is built per case, so the toast read belongs
        // to that case. The 401 row runs last because it clears the session, which the id check
        // after the loop confirms.
        for (String[] c : cases) {
            Backend.breakScript("refernearn.php", Integer.parseInt(c[0]), c[1]);
            ShadowToast.reset();
            BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
            View root = TestSupport.homeTab(base, "Invite", ReferActivity.class).getView();
            TestSupport.await("wheel", () -> root.findViewById(R.id.refer_progressbar).getVisibility() == View.GONE);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("", TestSupport.prefs().getString("id", ""));
    }
}
