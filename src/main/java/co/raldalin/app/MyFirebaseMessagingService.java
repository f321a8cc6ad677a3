/*
 * Receives Firebase data messages whose "message" entry holds a JSON object, and acts only when
 * that object's "id" matches the "id" saved in the default shared preferences. For a match it
 * stores the "wallet" value under "balance" and broadcasts it with the action "wallet". When
 * "is_notif" is true, it first posts a notification that opens SplashScreenActivity with the
 * message's fields as extras; the notification's large icon is downloaded from the "image" URL.
 * Parse errors are printed and swallowed, and so is any exception in handleResponse, which leaves
 * the later steps undone.
 */
package co.raldalin.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that handles incoming Firebase messages: updates the stored wallet
 * balance and optionally shows a notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * These fields are reassigned for each handled message, so their values only matter within one
     * call.
     */
    private SharedPreferences sharedPreferences;
    private NotificationManager mNotificationManager;
    private Intent notificationIntent;
    /**
     * Because the id is fixed, each new notification replaces the one already shown instead of
     * stacking beside it.
     */
    private static final int NOTIF_ID = 1234;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        String msgReceived  = message.getData().get("message"); // JSON
        try {
            // A value that is not a JSON object throws JSONException here, which is printed at the
            // catch below, and nothing else happens.
            JSONObject gcmMessageJSON = new JSONObject(msgReceived);
            handleResponse(gcmMessageJSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleResponse(JSONObject gcmMessageJSON) throws JSONException {
        try {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // A message whose "id" differs from the stored one changes nothing, so messages for
            // another account are dropped. A missing "id" key throws and is caught at the end of
            // the method.
            if(gcmMessageJSON.getString("id").equals(sharedPreferences.getString("id", ""))){
                if(gcmMessageJSON.getBoolean("is_notif")){
                    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationIntent = new Intent(this, SplashScreenActivity.class);
                    // NEW_TASK with CLEAR_TASK discards the app's existing task, so tapping the
                    // notification starts from a fresh splash screen.
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // "wallet" must parse as a float; for example "12.5" becomes 12.5f. A value
                    // that cannot be parsed throws before the notification is posted and before
                    // the balance is stored.
                    notificationIntent.putExtra("wallet_balance", Float.parseFloat(gcmMessageJSON.getString("wallet")));
                    notificationIntent.putExtra("congrats_title", gcmMessageJSON.getString("congrats_title"));
                    notificationIntent.putExtra("congrats_text", gcmMessageJSON.getString("congrats_text"));
                    // The stored "amount_type" is prefixed to "added"; for example "$" and "50"
                    // give "$50".
                    notificationIntent.putExtra("congrats_value", sharedPreferences.getString("amount_type", "") + gcmMessageJSON.getString("added"));
                    notificationIntent.putExtra("congrats_desc", gcmMessageJSON.getString("congrats_desc"));
                    notificationIntent.putExtra("congrats_image", gcmMessageJSON.getString("image"));
                    notificationIntent.putExtra("screen", gcmMessageJSON.getString("screen"));

                    // FLAG_UPDATE_CURRENT with request code 0 overwrites the extras of any
                    // matching pending intent, so a tap always carries the latest message's data.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

                    // The expanded view shows the full "text" and "title", with the stored
                    // username as the summary line.
                    NotificationCompat.Style notifStyle = new NotificationCompat.BigTextStyle().bigText(gcmMessageJSON.getString("text")).setBigContentTitle(gcmMessageJSON.getString("title")).setSummaryText(sharedPreferences.getString("username", ""));
                    builder.setStyle(notifStyle);
                    builder.setAutoCancel(true);
                    builder.setSmallIcon(R.drawable.notif_icon);
                    builder.setNumber(1);
                    builder.setColor(Color.parseColor("#e30101"));
                    builder.setContentText(gcmMessageJSON.getString("text"));
                    builder.setContentTitle(gcmMessageJSON.getString("title"));
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    builder.setContentIntent(pendingIntent);
                    // Returns null when the download fails, and that null is passed to the builder
                    // as is.
                    builder.setLargeIcon(getBitmapFromUrl(gcmMessageJSON.getString("image")));
                    Notification notif = builder.build();
                    mNotificationManager.notify(NOTIF_ID, notif);
                }
                // commit() writes synchronously, so a receiver that reads "balance" after the
                // broadcast sees the new value.
                sharedPreferences.edit().putString("balance", gcmMessageJSON.getString("wallet")).commit();
                // This broadcast is sent for every matching message, whether or not a notification
                // was posted.
                Intent intent = new Intent("wallet");
                intent.putExtra("wallet_balance", Float.parseFloat(gcmMessageJSON.getString("wallet")));
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens an HTTP connection to the URL and decodes the stream into a bitmap. It returns null on
     * any IOException, which includes a malformed URL, and also when the data cannot be decoded.
     */
    private Bitmap getBitmapFromUrl(String stringUrl) {
        URL url = null;
        Bitmap bmp = null;
        try {
            url = new URL(stringUrl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bmp = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * These overrides only delegate to the superclass and add no behavior.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
    }

}
