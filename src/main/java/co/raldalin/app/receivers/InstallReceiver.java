/*
 * Reacts to package broadcasts. When an app is removed for good, it reports the uninstall to the
 * server; when an app is added, it announces this inside the app and reports the install. Whether
 * to go online is decided by the network_state flag that NetworkChangeReceiver keeps in default
 * shared preferences, not by a fresh check. Uninstalls that can't be sent, whether offline or
 * after a failed request, are written to the DBAdapter queue with a time, and
 * NetworkChangeReceiver replays that queue once the server is reachable.
 */
package co.raldalin.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import co.raldalin.app.constants.WebUrls;
import co.raldalin.app.datamodels.App;
import co.raldalin.app.db.DBAdapter;
import co.raldalin.app.utils.AuthUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class InstallReceiver extends BroadcastReceiver {
    SharedPreferences sharedPreferences;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String packageName;
        String action = intent.getAction();
        // EXTRA_REPLACING is true when the removal is part of an update, so updates are not
        // counted as uninstalls. The package name is the scheme-specific part of the package: data
        // URI.
        if (action.equals(Intent.ACTION_PACKAGE_REMOVED) && !intent.getExtras().getBoolean(Intent.EXTRA_REPLACING)) {
            Uri data = intent.getData();
            packageName = data.getEncodedSchemeSpecificPart();
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // The default is false, so until NetworkChangeReceiver has stored a result, every
            // uninstall goes straight to the local queue.
            if (sharedPreferences.getBoolean("network_state", false)) {
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("id", sharedPreferences.getString("id", ""));
                params.put("package", packageName);
                params.put("mobile", sharedPreferences.getString("mobile", ""));
                // The time is taken when the broadcast arrives, in milliseconds since the epoch,
                // the same unit the queued rows store.
                params.put("uninstall_date", System.currentTimeMillis());

                // Two AuthUtils instances are created: one adds auth headers to the client and the
                // other adds auth fields to the params. The post is asynchronous, so onReceive
                // returns before any reply arrives.
                new AuthUtils(context).getAuthHeaderClient(client).post(WebUrls.APP_UNINSTALLED, new AuthUtils(context).setExtraAuth(params), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Not reported: keep it for the next connectivity change, as offline
                        App app = new App();
                        app.setPkgName(packageName);
                        // This records when the failure arrived, which is slightly later than the
                        // uninstall itself.
                        app.setTimestamp(System.currentTimeMillis());
                        DBAdapter dba = new DBAdapter(context);
                        dba.open();
                        dba.insertUninstalledApp(app);
                        dba.close();
                    }
                });
            } else {
                // Offline: keep the uninstall so it can be reported once the network returns
                App app = new App();
                app.setPkgName(packageName);
                app.setTimestamp(System.currentTimeMillis());

                DBAdapter dba = new DBAdapter(context);
                dba.open();
                dba.insertUninstalledApp(app);
                dba.close();
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            Uri data = intent.getData();
            packageName = data.getEncodedSchemeSpecificPart();
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            // Sent for every added package, online or not, as a bare action with no extras, and
            // before the network check.
            context.sendBroadcast(new Intent("install"));
            // Installs are never queued, so an install seen while offline is not reported.
            if (sharedPreferences.getBoolean("network_state", false)) {
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("id", sharedPreferences.getString("id", ""));
                params.put("package", packageName);
                params.put("mobile", sharedPreferences.getString("mobile", ""));

                new AuthUtils(context).getAuthHeaderClient(client).post(WebUrls.APP_INSTALLED, new AuthUtils(context).setExtraAuth(params), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    }

                    // A failed install report is dropped; nothing retries it.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    }
                });
            }
        }
    }
}
