/*
 * Keeps the user id and password in the default shared preferences and applies them to requests.
 * getAuthHeaderClient adds a header to an AsyncHttpClient, setExtraAuth adds the device id to
 * request params, and on401Error clears both stored values and restarts at the login screen.
 */
package co.raldalin.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import co.raldalin.app.LoginActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

public class AuthUtils {
    private Context context;
    private SharedPreferences sharedPreferences;

    public AuthUtils(Context context) {
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    // Sends the stored user id and password as HTTP Basic credentials.
    public AsyncHttpClient getAuthHeaderClient(AsyncHttpClient client) {
        String credentials = sharedPreferences.getString("id", "") + ":" + sharedPreferences.getString("password", "");
        // NO_WRAP keeps the encoded value on one line, as a header value must be.
        client.addHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        return client;
    }

    public RequestParams setExtraAuth(RequestParams params) {
        // The device's ANDROID_ID is sent to the server as dev_id.
        params.put("dev_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return params;
    }

    // The server refused the stored credentials: forget them and go back to the login screen.
    public void on401Error() {
        // commit writes synchronously, so the login screen never reads the old credentials.
        sharedPreferences.edit().remove("id").remove("password").commit();
        Toast.makeText(context, "Session expired, please log in again", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the screen; CLEAR_TASK drops the current back
        // stack, so Back cannot return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
