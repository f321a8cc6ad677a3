/*
 * Checks the Support screen reached from Home's drawer. The feedback form refuses an empty message
 * and otherwise hands a mail intent to the system, and the FAQ, terms and About tabs show their
 * content. The FAQ text depends on the signed-in user's country code, so a second test signs in an
 * account outside +91. Tab content is read through the ViewPager, with a wait each time because a
 * page's views may not exist until the pager has attached them.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Before
    public void setUp() {
        // Only the backend is reset here, because each test signs in its own user through support.
        TestSupport.backend();
    }

    /** Opens Support from the home drawer and waits for its tabs. */
    private static Activity support(String user, String password) {
        TestSupport.login(user, password);
        Activity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ListView drawer = a.findViewById(R.id.drawer_list);
        // This fails early with a clear message if the drawer order changes and position 3 is no
        // longer Support.
        assertEquals("Support", drawer.getAdapter().getItem(3));
        drawer.performItemClick(null, 3, 3);
        TestSupport.await("support tabs", () -> a.findViewById(R.id.faq_content) != null);
        // Activities Home started on launch are dropped here, so the empty-message check can
        // expect an empty queue.
        shadowOf(a).clearNextStartedActivities();
        return a;
    }

    private static String faq(Activity a) {
        WebView web = a.findViewById(R.id.faq_content);
        // Robolectric records the data passed to loadDataWithBaseURL instead of rendering it, so
        // the wait lasts until the FAQ has been handed to the WebView.
        TestSupport.await("faq", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static String text(Activity a, ViewPager pager, int page, int id) {
        // Selecting the page lets the pager attach that page's views, and the wait then polls
        // until the requested id appears.
        pager.setCurrentItem(page);
        TestSupport.await("tab " + page, () -> a.findViewById(id) != null);
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Feedback mails the message (empty one refused), Indian FAQ, T&C from the assets, About with name and version. */
    @Test
    public void supportTabs() {
        Activity a = support("asha@example.com", "asha123");
        EditText message = a.findViewById(R.id.feedback_msg);
        a.findViewById(R.id.feedback_send).performClick();
        assertEquals("Enter your message", message.getError().toString());
        // Null means the empty message started no mail intent, so the error was the only result.
        assertNull(shadowOf(a).getNextStartedActivity());
        message.setText("Great app");
        a.findViewById(R.id.feedback_send).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@support.example", mail.getDataString());
        assertEquals("Great app", mail.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(faq(a).contains("Paytm Cash"));
        ViewPager pager = a.findViewById(R.id.support_viewpager);
        assertTrue(text(a, pager, 2, R.id.tnc_content).contains("By registering and using this app you agree to these terms."));
        assertEquals("Raldalin Rewards", text(a, pager, 3, R.id.about_name));
        assertEquals("Version 1.2", text(a, pager, 3, R.id.about_version));
    }

    /** A user outside +91 gets the other FAQ text. */
    @Test
    public void faqForOtherCountries() {
        String text = faq(support("john@example.com", "john123"));
        assertTrue(text.contains("Amazon and PayPal cash rewards"));
        assertFalse(text.contains("Paytm"));
    }
}
