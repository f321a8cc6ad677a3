/*
 * On each broadcast it checks whether the server can be reached, stores the result as
 * network_state in default shared preferences for InstallReceiver, and flushes the uninstall queue
 * when the server is reachable. getUninstalledApps reads every queued row into App objects and
 * passes them to sendOfflineData, which posts each row separately to the uninstall endpoint. A row
 * leaves the queue only when the server's JSON reply names its package; failed or unparseable
 * replies leave it for the next change. prefs is set on the main thread before the flush, and
 * sendOfflineData reads it, so that order must hold.
 */
package co.raldalin.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import co.raldalin.app.constants.WebUrls;
import co.raldalin.app.datamodels.App;
import co.raldalin.app.db.DBAdapter;
import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.NetworkUtils;
import co.raldalin.app.utils.ResponseHelper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class NetworkChangeReceiver extends BroadcastReceiver {
    SharedPreferences prefs;

    @Override
    public void onReceive(final Context context,
                          final Intent intent) {
        // The connectivity check blocks, so it runs off the main thread; its result is handled back on it
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This one result decides both the stored flag and whether the queue is flushed.
                final boolean netState = new NetworkUtils().isConnectedToServer();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putBoolean("network_state", netState);
                        // commit writes the flag at once, before the flush begins.
                        ed.commit();

                        // A false result only updates the flag; queued rows wait for a later
                        // reachable check.
                        if (netState) {
                            getUninstalledApps(context);
                        }
                    }
                });
            }
        }).start();
    }

    private void getUninstalledApps(Context ctx) {
        DBAdapter dba = new DBAdapter(ctx);
        dba.open();
        Cursor cr = dba.getUninstalledApps();
        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop adds
        // nothing and no request is sent.
        cr.moveToFirst();
        ArrayList<App> uninstalledApps = new ArrayList<App>();
        while (!cr.isAfterLast()) {
            App app = new App();
            app.setPkgName(cr.getString(cr.getColumnIndex("pkg_name")));
            // The column is declared text; getLong converts the stored digits back to the
            // millisecond value that was inserted.
            app.setTimestamp(cr.getLong(cr.getColumnIndex("timestamp")));
            uninstalledApps.add(app);
            cr.moveToNext();
        }
        cr.close();
        // Requests are only started here; their replies arrive later and open their own adapters
        // to delete rows.
        sendOfflineData(uninstalledApps, ctx);
        dba.close();
    }

    public void sendOfflineData(ArrayList<App> uninstalledApps, final Context ctx) {
        // One request per queued row, all started together. If a package was queued twice, the
        // first successful reply deletes both rows and the later reply deletes nothing.
        for (int i = 0; i < uninstalledApps.size(); i++) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("id", prefs.getString("id", ""));
            params.put("package", uninstalledApps.get(i).getPkgName());
            params.put("mobile", prefs.getString("mobile", ""));
            // Sends the time stored with the row, not the current time, so the server sees when
            // the removal was recorded.
            params.put("uninstall_date", uninstalledApps.get(i).getTimestamp());

            new AuthUtils(ctx).getAuthHeaderClient(client).post(WebUrls.APP_UNINSTALLED, new AuthUtils(ctx).setExtraAuth(params), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String content = null;
                    try {
                        // The body is decoded as UTF-8 and passed through ResponseHelper.getJSON;
                        // if that yields null, no delete happens and the row stays queued.
                        content = new ResponseHelper(ctx).getJSON(new String(responseBody, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    if (content != null) {
                        try {
                            // The server echoes the package it accepted; drop it from the offline queue
                            JSONObject response = new JSONObject(content);
                            DBAdapter dba = new DBAdapter(ctx);
                            dba.open();
                            // A reply without a package field throws here and is caught, which
                            // leaves the row queued.
                            dba.deleteUninstalledApp(response.getString("package"));
                            dba.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Failures change nothing; the row stays in the table and is sent again on the
                // next reachable network change.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        }
    }

}
