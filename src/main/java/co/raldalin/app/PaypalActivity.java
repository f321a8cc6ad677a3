/*
 * Reads the amount choices from the "amounts" string-array extra and shows the stored balance. On
 * submit it checks the email pattern and that the chosen amount does not exceed the stored
 * "balance", then posts to WebUrls.REDEEM. The post carries the stored id and mobile plus the
 * amount, getRedeemType() and the email, with headers and extra params from AuthUtils. On success
 * the server's balance is stored and broadcast as "wallet" so any screen holding a receiver
 * updates its header; a popup shows the server message and this screen closes.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Redeems wallet balance to PayPal: an amount from the "amounts" extra and an email. AmazonActivity
 * reuses this screen with its own type and title.
 */
public class PaypalActivity extends Activity {

    private SharedPreferences sharedPreferences;
    private TextView walletText;
    private Spinner amountSpinner;
    private EditText emailEdt;

    /**
     * Sent as the "type" param; subclasses override it with their own value.
     */
    protected String getRedeemType() {
        return "paypal";
    }

    /**
     * Header text, set near the end of onCreate.
     */
    protected String getScreenTitle() {
        return "Redeem to PayPal";
    }

    /**
     * Listens for the "wallet" broadcast sent after a redeem or a spin and updates only the
     * header, prefixing the float with the stored "amount_type". Example: prefix "$" and 12.5f
     * show "$12.5". Any exception, such as missing extras, is only printed.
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
        // Pairs with registerReceiver at the start of onCreate; unregistering a receiver that was
        // never registered throws, so the two calls must stay together.
        unregisterReceiver(walletReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerReceiver(walletReceiver, new IntentFilter("wallet"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypal);
        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        walletText = (TextView) findViewById(R.id.wallet_balance);
        amountSpinner = (Spinner) findViewById(R.id.amount_spinner);
        emailEdt = (EditText) findViewById(R.id.email_id);
        // The screen needs this extra as an array of numeric strings, because submit parses the
        // selected item with Float.parseFloat.
        amountSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getIntent().getStringArrayExtra("amounts")));

        findViewById(R.id.actionbar_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.header_wallet_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PaypalActivity.this, BalanceActivity.class));
                overridePendingTransition(R.anim.pull_in_top, 0);
            }
        });

        findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is checked first. Then the amount must be non-null (an empty list
                // gives null) and no larger than the stored balance, both parsed as floats.
                // Example: amount "5" against balance "4.50" gives 5.0 > 4.5, so the toast shows
                // and nothing is posted.
                String amount = (String) amountSpinner.getSelectedItem();
                if (isEmailValid(emailEdt.getText().toString())) {
                    if (amount != null && Float.parseFloat(amount) <= Float.parseFloat(sharedPreferences.getString("balance", "0.00"))) {
                        redeem(emailEdt.getText().toString(), amount);
                    } else {
                        Toast.makeText(PaypalActivity.this, "You do not have enough balance", Toast.LENGTH_LONG).show();
                    }
                } else {
                    emailEdt.setError("Enter a valid email");
                }
            }
        });

        ((TextView) findViewById(R.id.actionbar_text)).setText(getScreenTitle());
        // Parsing normalises the stored string, so "10.00" shows as "10.0" after the prefix;
        // redeem_bal gets the same text.
        walletText.setText(sharedPreferences.getString("amount_type", "") + Float.parseFloat(sharedPreferences.getString("balance", "0.00")));
        ((TextView) findViewById(R.id.redeem_bal)).setText(sharedPreferences.getString("amount_type", "") + Float.parseFloat(sharedPreferences.getString("balance", "0.00")));
    }

    private void redeem(String email, String amount) {
        // If network_state is false or was never set, the no-internet toast shows and no request
        // is made.
        if (sharedPreferences.getBoolean("network_state", false)) {
            // Disabled so a second tap cannot post a duplicate redeem while the request is in flight.
            findViewById(R.id.submit_btn).setEnabled(false);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("id", sharedPreferences.getString("id", ""));
            params.put("mobile", sharedPreferences.getString("mobile", ""));
            params.put("amount", amount);
            params.put("type", getRedeemType());
            params.put("email", email);
            // AuthUtils puts headers on the client and adds its own params to the ones built
            // above.
            new AuthUtils(this).getAuthHeaderClient(client).post(WebUrls.REDEEM, new AuthUtils(this).setExtraAuth(params), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // The body is decoded as UTF-8 and passed through ResponseHelper.getJSON
                        // before parsing; "amount", "msg" and "success" are read from the result.
                        JSONObject jo = new JSONObject(new ResponseHelper(PaypalActivity.this).getJSON(new String(responseBody, "UTF-8")));
                        // Both the broadcast and the stored value use the server's "amount", so
                        // the balance is replaced by the server's figure, not reduced locally.
                        sendBroadcast(new Intent("wallet").putExtra("wallet_balance", Float.parseFloat(jo.getString("amount"))));
                        sharedPreferences.edit().putString("balance", jo.getString("amount")).commit();
                        boolean isIndian = sharedPreferences.getString("country_code", "").contains("91");
                        // A "success" above 1 picks the oops icon; otherwise the country code
                        // picks a credits icon. Because of finish(), the submit button never needs
                        // re-enabling on success.
                        startActivity(new Intent(PaypalActivity.this, PopUpActivity.class).putExtra("text", jo.getString("msg")).putExtra("icon", jo.getInt("success") > 1 ? R.drawable.popup_oops : isIndian ? R.drawable.dialy_credits : R.drawable.dialy_credits2));
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Re-enabled so the user can retry. 401 goes to AuthUtils.on401Error, and any
                    // other failure status shows the no-internet toast.
                    findViewById(R.id.submit_btn).setEnabled(true);
                    if (statusCode == 401) {
                        new AuthUtils(PaypalActivity.this).on401Error();
                    } else {
                        new ToastUtils(PaypalActivity.this).showNoInternetToast();
                    }
                }
            });
        } else {
            new ToastUtils(this).showNoInternetToast();
        }
    }

    protected boolean isEmailValid(String email) {
        return Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$").matcher(email).matches();
    }
}
