/*
 * Shows the splash layout, then after one second, through a Handler on the main thread, starts
 * BaseActivity or LoginActivity and finishes so Back does not return here. The connectivity check
 * is a direct call to NetworkChangeReceiver.onReceive with a built CONNECTIVITY_ACTION intent, not
 * a system broadcast.
 */
package co.raldalin.app;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import co.raldalin.app.receivers.NetworkChangeReceiver;

/**
 * Launcher. Runs the connectivity check that stores "network_state", then opens Home when a user
 * id is stored (passing on the extras it was started with, e.g. the notification's congrats
 * extras), else Login.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        new NetworkChangeReceiver().onReceive(this, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The empty default means no stored id. putExtras(getIntent()) copies every extra,
                // so "screen" and the congrats extras reach BaseActivity.
                if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", "").equals("")) {
                    startActivity(new Intent(SplashScreenActivity.this, BaseActivity.class).putExtras(getIntent()));
                } else {
                    startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
                }
                finish();
            }
        }, 1000);
    }
}
