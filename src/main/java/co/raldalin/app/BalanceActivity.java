/*
 * Shows the wallet balance and reward points, with links to the recharge and history screens.
 * onCreate registers a receiver for the "wallet" broadcast and binds the views. After a 500 ms
 * delay it posts the stored id and mobile to the points endpoint, fills both balance texts from
 * SharedPreferences and wires the buttons. The receiver later overwrites both balance texts with
 * the broadcast amount, and the "amount_type" preference is prefixed to every amount shown.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.ViewDragHelper;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.raldalin.app.customviews.MaterialishProgressWheel;
import co.raldalin.app.swipebackutils.SwipeBackActivity;
import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class BalanceActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * Assigned in onCreate and read by walletReceiver, so a broadcast handled before that
     * assignment fails on a null reference and is swallowed by the receiver's catch.
     */
    private SharedPreferences sharedPreferences;

    TextView actionbarTitle, walletText, balanceTV;
    MaterialishProgressWheel progressBar;
    ImageView homeMenuIcon;
    ScrollView balanceMain;
    Button rechargeBtn, walletHistoryBtn, rechargeHistoryBtn;

    private RelativeLayout walletLayout;

    /**
     * Reads the float extra "wallet_balance" and writes it to both the header and body texts. For
     * example, "Rs" and 12.5 give "Rs12.5", and a whole 12 shows as "12.0". An intent with no
     * extras makes b null, and the catch leaves the texts unchanged.
     */
    private BroadcastReceiver walletReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle b = intent.getExtras();
                walletText.setText(sharedPreferences.getString("amount_type","") + String.valueOf(b.getFloat("wallet_balance")));
                balanceTV.setText(sharedPreferences.getString("amount_type","") + String.valueOf(b.getFloat("wallet_balance")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    @Override
    public void onBackPressed() {
        // Closes with the slide-out animation also used by the other screens' back handling.
        finish();
        overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(walletReceiver);
        super.onDestroy();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before the views are bound, so an early broadcast relies on the receiver's
        // catch.
        registerReceiver(walletReceiver, new IntentFilter("wallet"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_balance);
        // Lets a swipe from the left edge dismiss the screen.
        getSwipeBackLayout().setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        try{
            // getActionBar() can return null when the theme has no action bar; the catch absorbs
            // that.
            getActionBar().hide();
        }catch (Exception e){
            e.printStackTrace();
        }

        actionbarTitle = (TextView) findViewById(R.id.actionbar_text);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        walletLayout = (RelativeLayout) findViewById(R.id.header_wallet_layout);
        // The header wallet chip is hidden here because the body already shows the balance.
        walletLayout.setVisibility(View.GONE);
        walletText = (TextView) findViewById(R.id.wallet_balance);
        homeMenuIcon = (ImageView) findViewById(R.id.actionbar_menu);
        balanceMain = (ScrollView) findViewById(R.id.balance_main);
        progressBar = (MaterialishProgressWheel) findViewById(R.id.balance_progressbar);
        balanceTV = (TextView) findViewById(R.id.balance_tv);
        rechargeBtn = (Button) findViewById(R.id.balance_recharge_button);
        walletHistoryBtn = (Button) findViewById(R.id.balance_history_button);
        rechargeHistoryBtn = (Button) findViewById(R.id.recharge_history_button);

        Handler handler = new Handler();
        // The request, the texts and every click listener are set only after the 500 ms delay, so
        // the buttons do nothing until then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("id", sharedPreferences.getString("id", ""));
                params.put("mobile", sharedPreferences.getString("mobile", ""));

                // Two AuthUtils instances are used: one adds the auth header to the client and the
                // other adds extra auth fields to the params.
                new AuthUtils(BalanceActivity.this).getAuthHeaderClient(client).post(WebUrls.GET_POINTS, new AuthUtils(BalanceActivity.this).setExtraAuth(params), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {

                            // The body is decoded as UTF-8 and passed through
                            // ResponseHelper.getJSON before parsing; a missing key throws and the
                            // catch skips the remaining updates.
                            JSONObject jsObj = new JSONObject(new ResponseHelper(BalanceActivity.this).getJSON(new String(responseBody, "UTF-8")));
                            // The points row is shown only for a positive count; zero or less
                            // leaves it as the layout defines it.
                            if (jsObj.getInt("points") > 0) {
                                findViewById(R.id.points_layout).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.points_tv)).setText(jsObj.getInt("points") + " points");
                            }

                            // The note is shown only when non-empty, and it is rendered as HTML.
                            if (!jsObj.getString("note_txt").equals("")) {
                                findViewById(R.id.points_note).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.points_note)).setText(Html.fromHtml(jsObj.getString("note_txt")));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A 401 goes to the shared re-authentication handling; every other
                        // failure, including no response at all, shows the no-internet toast.
                        if (statusCode == 401) {
                            new AuthUtils(BalanceActivity.this).on401Error();
                        } else {
                            new ToastUtils(BalanceActivity.this).showNoInternetToast();
                         }
                    }
                });
                // Runs right after the request is queued, without waiting for its response.
                actionbarTitle.setText("Balance");
                // The header parses the stored balance, so "5" shows as "5.0", while the body line
                // below shows the raw string "5". A stored value that is not a number makes
                // parseFloat throw here, before the later lines run.
                walletText.setText(sharedPreferences.getString("amount_type","") + Float.parseFloat(sharedPreferences.getString("balance","0.00")));
                balanceTV.setText(sharedPreferences.getString("amount_type","") + sharedPreferences.getString("balance","0.00"));
                balanceMain.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                rechargeBtn.setOnClickListener(BalanceActivity.this);
                walletHistoryBtn.setOnClickListener(BalanceActivity.this);
                rechargeHistoryBtn.setOnClickListener(BalanceActivity.this);
                // Unlike back, this finishes without the slide-out animation.
                homeMenuIcon.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        finish();
                    }
                });
            }
        },500);
    }

    @Override
    public void onClick(View v) {
        // Each button opens its screen with the top slide-in and no exit animation; other ids are
        // ignored.
        switch(v.getId()){
            case R.id.balance_recharge_button :
                startActivity(new Intent(BalanceActivity.this, RedeemActivity.class));
                overridePendingTransition(R.anim.pull_in_top, 0);
                break;
            case R.id.balance_history_button:
                startActivity(new Intent(BalanceActivity.this,WalletHistoryActivity.class));
                overridePendingTransition(R.anim.pull_in_top,0);
                break;
            case R.id.recharge_history_button:
                startActivity(new Intent(BalanceActivity.this,RedeemHistoryActivity.class));
                overridePendingTransition(R.anim.pull_in_top,0);
                break;
            default:
                break;
        }
    }
}
