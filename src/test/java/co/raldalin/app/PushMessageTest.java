/*
 * Feeds push messages to MyFirebaseMessagingService as JSON strings and checks how they reach the
 * saved balance, the "wallet" broadcast, the notification and, through its tap, the home screen.
 * setUp logs asha in first, so messages are matched against her id "1". walletBroadcasts filters
 * the application's recorded broadcasts by action, leaving unrelated broadcasts out.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.login("asha@example.com", "asha123");
    }

    /**
     * Delivers the message as the "message" string extra of a start intent and runs create then
     * startCommand, so handling is done when push returns and the asserts can follow at once.
     */
    private static void push(JSONObject message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyFirebaseMessagingService.class)
                .putExtra("message", message.toString());
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static List<Intent> walletBroadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "wallet".equals(i.getAction())).collect(Collectors.toList());
    }

    /** A balance update for this user is stored and broadcast; one for another user is ignored. */
    @Test
    public void balanceUpdateIsStoredAndBroadcast() throws Exception {
        // Id "2" is not the logged-in user, so the balance stays at the login value "50.00" and
        // nothing is broadcast.
        push(new JSONObject().put("id", "2").put("is_notif", false).put("wallet", "99.00"));
        assertEquals("50.00", TestSupport.prefs().getString("balance", ""));
        assertTrue(walletBroadcasts().isEmpty());

        push(new JSONObject().put("id", "1").put("is_notif", false).put("wallet", "75.50"));
        assertEquals("75.50", TestSupport.prefs().getString("balance", ""));
        // The stored string "75.50" goes out as the float 75.5, compared within 0.001.
        assertEquals(75.5f, walletBroadcasts().get(0).getFloatExtra("wallet_balance", 0), 0.001f);
    }

    /** A notification message opens the app through the splash to Home with the congrats dialog and its screen. */
    @Test
    public void notificationOpensHomeWithCongrats() throws Exception {
        // With is_notif true the message also posts a notification; "added" of "10" becomes the
        // "₹10" congrats value on the tap intent, and "screen" picks the fragment opened on Home.
        push(new JSONObject().put("id", "1").put("is_notif", true).put("wallet", "60.00")
                .put("title", "Offer completed").put("text", "You earned a reward")
                .put("congrats_title", "Congrats!").put("congrats_text", "for installing Foo").put("added", "10")
                .put("congrats_desc", "Keep going").put("image", "").put("screen", "Quiz"));
        assertEquals("60.00", TestSupport.prefs().getString("balance", ""));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Offer completed", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You earned a reward", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Robolectric keeps the intent wrapped in the notification's PendingIntent, so the tap can
        // be replayed without a notification shade.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("₹10", open.getStringExtra("congrats_value"));

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, open).setup().get();
        // Advances the main looper one second so the splash's delayed hand-off to Home runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), home.getComponent().getClassName());
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class, home).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Congrats!", shadowOf(dialog).getTitle().toString());
        // The dialog message joins the value, congrats_text and congrats_desc with newlines.
        assertEquals("₹10\nfor installing Foo\nKeep going", shadowOf(dialog).getMessage().toString());
        assertTrue(base.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof QuizFragment);
    }
}
