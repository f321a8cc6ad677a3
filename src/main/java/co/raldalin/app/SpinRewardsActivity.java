/*
 * On create it registers the "wallet" receiver, shows the stored balance and disables the spin
 * button. loadSpins then posts the user id to SPIN_INFO, and showSpins sets the label and enables
 * the button only when spins remain. A tap calls spin, which disables the button and posts to
 * SPIN_ADD. On success spin stores and broadcasts the server's balance, shows the prize message in
 * a popup and reloads the count; that reload is the only path that re-enables the button after a
 * successful spin. A failed spin request re-enables it directly, and a 401 goes to
 * AuthUtils.on401Error.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Spin rewards: shows the spins left and spends one per tap. The server picks the prize and
 * answers with the new balance.
 */
public class SpinRewardsActivity extends Activity {

    private SharedPreferences sharedPreferences;
    private TextView actionbarTitle, walletText, spinsText;
    private RelativeLayout walletLayout;
    private ImageView homeMenuIcon;
    private Button spinBtn;

    /**
     * Updates only the header. The float is printed after the "amount_type" prefix, so "$" and
     * 2.0f show "$2.0". Errors are only printed.
     */
    private BroadcastReceiver walletReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle b = intent.getExtras();
                walletText.setText(sharedPreferences.getString("amount_type", "") + String.valueOf(b.getFloat("wallet_balance")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration at the start of onCreate; unregistering a receiver that was
        // never registered throws.
        unregisterReceiver(walletReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before anything else, so the receiver is live until onDestroy.
        registerReceiver(walletReceiver, new IntentFilter("wallet"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spin_rewards);
        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        actionbarTitle = (TextView) findViewById(R.id.actionbar_text);
        walletLayout = (RelativeLayout) findViewById(R.id.header_wallet_layout);
        walletText = (TextView) findViewById(R.id.wallet_balance);
        homeMenuIcon = (ImageView) findViewById(R.id.actionbar_menu);
        spinsText = (TextView) findViewById(R.id.spins_left);
        spinBtn = (Button) findViewById(R.id.spin_btn);

        homeMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        walletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SpinRewardsActivity.this, BalanceActivity.class));
                overridePendingTransition(R.anim.pull_in_top, 0);
            }
        });
        spinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spin();
            }
        });

        actionbarTitle.setText("Spin Rewards");
        // Parsing the stored string normalises it, so "3.50" shows as "3.5".
        walletText.setText(sharedPreferences.getString("amount_type", "") + Float.parseFloat(sharedPreferences.getString("balance", "0.00")));
        // Enabled once the spin count has arrived.
        spinBtn.setEnabled(false);
        loadSpins();
    }

    /**
     * The one place that sets the label and the button state together. Example: 2 gives "Spins
     * left: 2" with the button enabled; 0 or less gives the no-spins text with the button
     * disabled.
     */
    private void showSpins(int spins) {
        spinsText.setText(spins > 0 ? "Spins left: " + spins : "You have no spins left.");
        spinBtn.setEnabled(spins > 0);
    }

    private void loadSpins() {
        // Without network_state, showSpins is never called, so the button keeps the disabled state
        // set in onCreate.
        if (sharedPreferences.getBoolean("network_state", false)) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("id", sharedPreferences.getString("id", ""));
            new AuthUtils(this).getAuthHeaderClient(client).post(WebUrls.SPIN_INFO, new AuthUtils(this).setExtraAuth(params), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject response = new JSONObject(new ResponseHelper(SpinRewardsActivity.this).getJSON(new String(responseBody, "UTF-8")));
                        // A "success" other than 1 counts as zero spins, so the button stays
                        // disabled.
                        showSpins(response.getInt("success") == 1 ? response.getInt("spins") : 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // The button is not touched here; it keeps the state from onCreate or from the
                    // last showSpins.
                    if (statusCode == 401) {
                        new AuthUtils(SpinRewardsActivity.this).on401Error();
                    } else {
                        new ToastUtils(SpinRewardsActivity.this).showNoInternetToast();
                    }
                }
            });
        } else {
            new ToastUtils(this).showNoInternetToast();
        }
    }

    private void spin() {
        // With no network, only the toast shows; the button keeps its current state.
        if (sharedPreferences.getBoolean("network_state", false)) {
            // Disabled so a second tap cannot spend another spin while the request is in flight.
            spinBtn.setEnabled(false);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("id", sharedPreferences.getString("id", ""));
            new AuthUtils(this).getAuthHeaderClient(client).post(WebUrls.SPIN_ADD, new AuthUtils(this).setExtraAuth(params), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // "success", "amount" and "msg" are read from the parsed response.
                        JSONObject response = new JSONObject(new ResponseHelper(SpinRewardsActivity.this).getJSON(new String(responseBody, "UTF-8")));
                        if (response.getInt("success") == 1) {
                            // The server's amount replaces the stored balance before the
                            // broadcast, so screens that read the preference and screens that get
                            // the broadcast show the same figure.
                            sharedPreferences.edit().putString("balance", response.getString("amount")).commit();
                            sendBroadcast(new Intent("wallet").putExtra("wallet_balance", Float.parseFloat(response.getString("amount"))));
                            boolean isIndian = sharedPreferences.getString("country_code", "").contains("91");
                            // The popup icon depends on whether the stored country code contains
                            // "91", as on the redeem screen.
                            startActivity(new Intent(SpinRewardsActivity.this, PopUpActivity.class).putExtra("text", response.getString("msg")).putExtra("icon", isIndian ? R.drawable.dialy_credits : R.drawable.dialy_credits2));
                            // Reloading asks the server for the count, and showSpins enables the
                            // button again only if spins remain.
                            loadSpins();
                        } else {
                            // No spins left: the button stays disabled.
                            spinsText.setText(response.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Re-enabled so the user can retry after a failed request.
                    spinBtn.setEnabled(true);
                    if (statusCode == 401) {
                        new AuthUtils(SpinRewardsActivity.this).on401Error();
                    } else {
                        new ToastUtils(SpinRewardsActivity.this).showNoInternetToast();
                    }
                }
            });
        } else {
            new ToastUtils(this).showNoInternetToast();
        }
    }
}
