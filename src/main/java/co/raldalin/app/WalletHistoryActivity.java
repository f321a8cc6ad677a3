/*
 * Shows the user's wallet transaction history in a list that can be closed by swiping from the
 * left edge. onCreate binds the views and, after 500 ms, fetches the history and wires the back
 * icon. loadWalletHistory posts the stored id and mobile with auth data, turns each returned entry
 * into a WalletHistoryItem, then reveals the list and hides the progress wheel. Every failure path
 * hides the wheel and shows a toast, except a 401, which goes to AuthUtils.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.ViewDragHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.raldalin.app.adapters.WalletHistoryAdapter;
import co.raldalin.app.customviews.MaterialishProgressWheel;
import co.raldalin.app.datamodels.WalletHistoryItem;
import co.raldalin.app.swipebackutils.SwipeBackActivity;
import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletHistoryActivity extends SwipeBackActivity {
    ListView mListView;
    private SharedPreferences sharedPreferences;
    /**
     * Created once in onCreate and only appended to by loadWalletHistory.
     */
    ArrayList<WalletHistoryItem> list;
    ImageView homeMenuIcon;
    RelativeLayout walletHistoryMain;
    WalletHistoryAdapter adapter;
    TextView actionbarTitle;
   MaterialishProgressWheel progressBar;


    /**
     * Back press and the back icon both finish with the same slide-right transition.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_wallet_history);
        // Enables the swipe-back gesture from the left edge only.
        getSwipeBackLayout().setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);


        // getActionBar() returns null when the theme has no action bar; the resulting exception is
        // only logged.
        try {
            // Hide the action bar
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        actionbarTitle = (TextView)findViewById(R.id.act_actionbar_text);
        actionbarTitle.setText("Wallet History");

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

      homeMenuIcon =(ImageView)findViewById(R.id.act_actionbar_Back);

      walletHistoryMain = (RelativeLayout)findViewById(R.id.wallet_history_main);
        progressBar = (MaterialishProgressWheel) findViewById(R.id.wallet_history_progressbar);
      mListView = (ListView) findViewById(R.id.wallet_list);
        list = new ArrayList<>();


        Handler handler = new Handler();
      // Loading and the back icon's listener start after 500 ms, so the icon does nothing before
      // then.
      handler.postDelayed(new Runnable() {
           @Override
          public void run() {

               loadWalletHistory();
               homeMenuIcon .setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       finish();
                       overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                   }
               });


          }
        }, 500);

    }

    protected void loadWalletHistory() {
        // With "network_state" false, no request is made; the wheel is hidden and a no-internet
        // toast is shown.
        if (sharedPreferences.getBoolean("network_state", false)) {

            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            RequestParams requestParams = new RequestParams();
            // Both id and mobile fall back to "" when absent.
            requestParams.put("id", sharedPreferences.getString("id", ""));

            requestParams.put("mobile", sharedPreferences.getString("mobile", ""));


            new AuthUtils(this).getAuthHeaderClient(asyncHttpClient).post(WebUrls.WALLET_HISTORY, new AuthUtils(this).setExtraAuth(requestParams), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {


                    JSONObject jsonObject;
                    // resp stays null if UTF-8 decoding fails, which leads to the no-internet
                    // toast below.
                    String resp = null;
                    try {
                        resp = new ResponseHelper(WalletHistoryActivity.this).getJSON(new String(responseBody, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (resp != null) {
                            jsonObject = new JSONObject(resp);
                            // Only success == 1 fills the list.
                            if (jsonObject.getInt("success") == 1) {
                                JSONArray walletHistoryJSONArray = jsonObject.getJSONArray("response");
                                for (int x = 0; x < walletHistoryJSONArray.length(); x++) {
                                    WalletHistoryItem item = new WalletHistoryItem();
                                    JSONObject innerObject = walletHistoryJSONArray.getJSONObject(x);
                                    // Each entry must have amount, today, txid and offer_name. A
                                    // missing key throws JSONException, which stops the loop
                                    // before any adapter is set.
                                    item.setAmount(innerObject.getString("amount"));
                                    item.setDate(innerObject.getString("today"));
                                    item.setId(innerObject.getString("txid"));
                                    item.setOfferName(innerObject.getString("offer_name"));

                                    list.add(item);

                                }
                                // The adapter is built once, after the loop, over the whole list.
                                adapter = new WalletHistoryAdapter(WalletHistoryActivity.this, list);
                                mListView.setAdapter(adapter);
                                walletHistoryMain.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }

                        } else {
                            progressBar.setVisibility(View.GONE);
                            new ToastUtils(WalletHistoryActivity.this).showNoInternetToast();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        new ToastUtils(WalletHistoryActivity.this).showNoInternetToast();
                    }


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    progressBar.setVisibility(View.GONE);
                    // A 401 is handed to AuthUtils.on401Error; every other failure shows the
                    // no-internet toast.
                    if (statusCode == 401) {
                        new AuthUtils(WalletHistoryActivity.this).on401Error();
                    } else {
                        new ToastUtils(WalletHistoryActivity.this).showNoInternetToast();
                    }
                }
            });

        } else {
            progressBar.setVisibility(View.GONE);
            new ToastUtils(this).showNoInternetToast();
        }
    }
}
