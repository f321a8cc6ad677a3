/*
 * Shows the user's wallet balance and the redeem options the server turns on, then opens the
 * screen for the option the user taps. onCreate registers a broadcast receiver that refreshes the
 * header balance while the screen is alive. It then shows the stored balance at once and posts an
 * authenticated request. The JSON reply decides which redeem blocks are visible, fills paypalArray
 * and amazonArray, and sets paytmMin. These fields are read only when the matching button is
 * tapped and are sent on as intent extras, so they hold server data only after that reply has
 * parsed.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.raldalin.app.customviews.MaterialishProgressWheel;
import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemActivity extends Activity{
    
    private RelativeLayout walletLayout;
	private TextView actionbarTitle,walletText;
    private SharedPreferences sharedPreferences;
    private ImageView homeMenuIcon;
    private MaterialishProgressWheel progressBar;
    /**
     * Filled from the reply's paypal_amount and amazon_amount arrays and sent as String[] extras
     * under "amounts". Both are null until the reply parses.
     */
    private String paypalArray[],amazonArray[];
    /**
     * Taken from paytm_minimum and sent as the paytm_min extra. It stays 0 until the reply parses.
     */
    private int paytmMin;

    /**
     * Updates the header balance when a "wallet" broadcast arrives, with the stored amount_type as
     * a prefix. With amount_type "$" and a wallet_balance of 12.5, the text becomes "$12.5". A
     * missing wallet_balance key reads as 0.0. A broadcast with no extras makes getExtras return
     * null; the exception that follows is caught and printed, and the text stays as it was.
     */
    private BroadcastReceiver walletReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                    Bundle b = intent.getExtras();
                    walletText.setText(sharedPreferences.getString("amount_type","")+String.valueOf(b.getFloat("wallet_balance")));
            }
            catch(Exception e){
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
    public void onDestroy(){
		// Removes the receiver registered at the start of onCreate, so it is no longer delivered
		// broadcasts once the activity is gone.
		unregisterReceiver(walletReceiver);
		super.onDestroy();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// Registered before super.onCreate and before the views are bound. Broadcasts to this
		// receiver are delivered on the main thread, so onReceive cannot run until onCreate has
		// returned and walletText is set.
		registerReceiver(walletReceiver, new IntentFilter("wallet"));
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.fragment_redeem);
		
		try{
			// getActionBar returns null when the theme has no action bar. The catch absorbs the
			// resulting exception, and the layout's own header views are used either way.
			getActionBar().hide();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		actionbarTitle = (TextView)findViewById(R.id.actionbar_text);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                
        walletLayout = (RelativeLayout)findViewById(R.id.header_wallet_layout);
        walletText = (TextView)findViewById(R.id.wallet_balance);
        
        homeMenuIcon = (ImageView)findViewById(R.id.actionbar_menu);
        
        homeMenuIcon.setOnClickListener(new View.OnClickListener() { 
                @Override 
                public void onClick(View v) { 
                        onBackPressed(); //When home(action bar menu) icon is pressed. 
                } 
        });

        progressBar = (MaterialishProgressWheel)findViewById(R.id.redeem_progressbar);

        actionbarTitle.setText("Redeem");
        // The stored balance is a string run through Float.parseFloat and placed after
        // amount_type. So "10.50" shows as 10.5 and the default "0.00" as 0.0; the same text also
        // goes to redeem_bal.
        walletText.setText(sharedPreferences.getString("amount_type","")+Float.parseFloat(sharedPreferences.getString("balance","0.00")));
        ((TextView)findViewById(R.id.redeem_bal)).setText(sharedPreferences.getString("amount_type","")+Float.parseFloat(sharedPreferences.getString("balance","0.00")));

        // Sends the stored id. AuthUtils supplies the client with its auth header and adds its
        // extra auth parameters to params.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("id",sharedPreferences.getString("id",""));

        new AuthUtils(this).getAuthHeaderClient(client).post(WebUrls.REDEEM_INFO, new AuthUtils(this).setExtraAuth(params), new AsyncHttpResponseHandler() {
            
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                    try {
						// The body is decoded as UTF-8 and passed through ResponseHelper.getJSON
						// before parsing. A decoding failure lands in the generic catch below.
						JSONObject response = new JSONObject(new ResponseHelper(RedeemActivity.this).getJSON(new String(responseBody, "UTF-8")));

                    	// Each flag shows or hides one block. getBoolean throws if a key is
                    	// absent, which skips every later step; the catch then hides the progress
                    	// wheel.
                    	if(response.getBoolean("paypal"))
                    		findViewById(R.id.paypal_redeem).setVisibility(View.VISIBLE);
                    	else 
                    		findViewById(R.id.paypal_redeem).setVisibility(View.GONE);
                    	
                    	if(response.getBoolean("paytm"))
                    		findViewById(R.id.paytm_redeem).setVisibility(View.VISIBLE);
                    	else 
                    		findViewById(R.id.paytm_redeem).setVisibility(View.GONE);
                    	
                    	if(response.getBoolean("amazon"))
                    		findViewById(R.id.amazon_redeem).setVisibility(View.VISIBLE);
                    	else 
                    		findViewById(R.id.amazon_redeem).setVisibility(View.GONE);
                    	
                    	if(response.getBoolean("normal"))
                    		findViewById(R.id.recharge_block).setVisibility(View.VISIBLE);
                    	else 
                    		findViewById(R.id.recharge_block).setVisibility(View.GONE);
                    	
                    	JSONArray paypalJsonarray = response.getJSONArray("paypal_amount");
                    	// Copied element by element into a plain String[] so it can travel as an
                    	// intent extra. An empty JSON array gives a zero-length array.
                    	paypalArray = new String[paypalJsonarray.length()];
                    	
                    	for(int i=0;i<paypalJsonarray.length();i++)
                    		paypalArray[i] = paypalJsonarray.getString(i);
                    		                    	
                    	JSONArray amazonJsonarray = response.getJSONArray("amazon_amount");
                    	amazonArray = new String[amazonJsonarray.length()];
                    	
                    	for(int i=0;i<amazonJsonarray.length();i++)
                    		amazonArray[i] = amazonJsonarray.getString(i);
                    	
                    	// getInt also accepts a numeric string, so "50" and 50 both give 50.
                    	paytmMin = response.getInt("paytm_minimum");
                    	
                    	// The main content appears only after every field above has parsed. A JSON
                    	// error or an unreadable body hides the progress wheel and shows the
                    	// no-internet toast, and the main content stays hidden.
                    	progressBar.setVisibility(View.GONE);findViewById(R.id.redeem_main).setVisibility(View.VISIBLE);
                    
                    } catch (JSONException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            new ToastUtils(RedeemActivity.this).showNoInternetToast();
                    } catch (Exception e) {
						e.printStackTrace();
						progressBar.setVisibility(View.GONE);
						new ToastUtils(RedeemActivity.this).showNoInternetToast();
					}                           
                }
                
                // On failure the progress wheel stops and the main content stays hidden. A 401 goes
                // to the auth handler, any other failure shows the no-internet toast.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    progressBar.setVisibility(View.GONE);
                    if (statusCode == 401) {
                        new AuthUtils(RedeemActivity.this).on401Error();
                    } else {
                        new ToastUtils(RedeemActivity.this).showNoInternetToast();
                    }
                }
        });

        // Each button below opens one screen with the pull_in_top enter animation. Passing 0 as
        // the exit animation means this screen plays none.
        findViewById(R.id.wallet_history).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     startActivity(new Intent(RedeemActivity.this, WalletHistoryActivity.class));
                     overridePendingTransition(R.anim.pull_in_top,0);
                }
        });
        
        findViewById(R.id.redeem_history).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     startActivity(new Intent(RedeemActivity.this, RedeemHistoryActivity.class));
                     overridePendingTransition(R.anim.pull_in_top,0);
                }
        });

        findViewById(R.id.recharge_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     startActivity(new Intent(RedeemActivity.this, RechargeActivity.class));
                     overridePendingTransition(R.anim.pull_in_top,0);
                }
        });

         findViewById(R.id.paytm_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     // paytmMin is read at tap time, so a tap before the reply parses sends 0.
                     startActivity(new Intent(RedeemActivity.this, PaytmActivity.class).putExtra("paytm_min",paytmMin));
                     overridePendingTransition(R.anim.pull_in_top,0);
                }
        });

         findViewById(R.id.paypal_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     // Sends whatever paypalArray holds at tap time, which is null before the
                     // reply parses.
                     startActivity(new Intent(RedeemActivity.this, PaypalActivity.class).putExtra("amounts",paypalArray));
                     overridePendingTransition(R.anim.pull_in_top,0);
                }
        });

         findViewById(R.id.amazon_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     // Same as the button above, with the array built from amazon_amount.
                     startActivity(new Intent(RedeemActivity.this, AmazonActivity.class).putExtra("amounts",amazonArray));
                     overridePendingTransition(R.anim.pull_in_top,0);
                }
        });

    }
}
