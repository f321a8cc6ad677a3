/*
 * Lets the user redeem wallet balance to Paytm. It checks an amount, email and mobile number
 * against the locally stored balance and a minimum passed in the launching intent, then posts a
 * redeem request. On a parsed reply it stores and broadcasts the returned balance and shows the
 * server message in PopUpActivity. The "wallet" receiver, registered in onCreate and unregistered
 * in onDestroy, keeps the header balance in step with those broadcasts, including the one this
 * screen sends itself. The submit button is disabled while a request is pending and re-enabled on
 * every failure path.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

public class PaytmActivity extends Activity{

	private TextView actionbarTitle;
	private SharedPreferences sharedPreferences;
	private RelativeLayout walletLayout;
	private TextView walletText;
	private ImageView homeMenuIcon;
	/**
	 * Minimum transfer amount, read from the "paytm_min" int extra; onCreate expects the launching
	 * intent to carry extras.
	 */
	int paytmMin;
	
	
	/**
	 * Closes with a slide-out-right animation; the header menu icon routes here too.
	 */
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}
	
	@Override
	public void onDestroy(){
		// Pairs with the registration in onCreate.
		unregisterReceiver(walletReceiver);
		super.onDestroy();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered before anything else in onCreate, so balance broadcasts are received for the
		// activity's whole life until onDestroy.
		registerReceiver(walletReceiver, new IntentFilter("wallet"));
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme1);
		setContentView(R.layout.activity_paytm);
		
		// getActionBar() returns null when the theme has no action bar, so the call is guarded;
		// the layout supplies its own header instead.
		try{
			getActionBar().hide();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		paytmMin = getIntent().getExtras().getInt("paytm_min");
		TextView textView = (TextView) findViewById(R.id.min_amount_txt);
		textView.setText("Note: Minimum transfer amount is Rs " + paytmMin);
		actionbarTitle = (TextView) findViewById(R.id.actionbar_text);		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		walletLayout = (RelativeLayout) findViewById(R.id.header_wallet_layout);
		walletText = (TextView) findViewById(R.id.wallet_balance);
		homeMenuIcon = (ImageView) findViewById(R.id.actionbar_menu);
		homeMenuIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		walletLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PaytmActivity.this, BalanceActivity.class));
				overridePendingTransition(R.anim.pull_in_top, 0);
			}
		});
		
		findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order: numeric amount, email, balance, phone, minimum. Only the
				// first failing field gets an error.
				if(((EditText)findViewById(R.id.enter_amount)).getText().toString().matches("\\d+(\\.\\d*)?|\\.\\d+")){
					if(isEmailValid(((EditText) findViewById(R.id.email_id)).getText().toString())){
						// Both sides are parsed as floats, and a missing stored balance counts as
						// "0.00". For example, an amount of "50" against a stored "30.5" fails
						// with "You do not have enough balance".
						if(Float.parseFloat(((EditText)findViewById(R.id.enter_amount)).getText().toString())<=Float.parseFloat(sharedPreferences.getString("balance", "0.00"))){
							// Long.parseLong throws on an empty, non-numeric or over-long mobile
							// field, and the catch reports that as an invalid phone.
							try{
								// Leading zeros disappear when parsed, so "09876543210" becomes
								// 9876543210, passes as 10 digits and is sent in that form.
								if(isPhoneValid(Long.parseLong(((EditText) findViewById(R.id.mobile)).getText().toString()))){
									// With paytmMin 100, an amount of "99.5" fails and "100"
									// passes.
									if(Float.parseFloat(((EditText)findViewById(R.id.enter_amount)).getText().toString())>=paytmMin){
										// Disabling the button blocks repeat submits; the failure
										// paths in redeemToPaytm turn it back on.
										findViewById(R.id.submit_btn).setClickable(false);
										findViewById(R.id.submit_btn).setEnabled(false);
										// The amount is sent as typed, so ".5" is sent as ".5".
										// The mobile number is re-parsed before sending.
										redeemToPaytm(((EditText) findViewById(R.id.email_id)).getText().toString(),((EditText)findViewById(R.id.enter_amount)).getText().toString(),String.valueOf(Long.parseLong(((EditText) findViewById(R.id.mobile)).getText().toString())));
									}else{
										((EditText)findViewById(R.id.enter_amount)).setError("Minimum transfer amount should be " + sharedPreferences.getString("amount_type", "") + paytmMin);										
									}
								}else{
									((EditText) findViewById(R.id.mobile)).setError("Enter a valid phone number");
								}
							}catch(Exception e){
								((EditText) findViewById(R.id.mobile)).setError("Enter a valid phone number");
							}
						}else{
							((EditText)findViewById(R.id.enter_amount)).setError("You do not have enough balance");
						}
					}else{
						((EditText) findViewById(R.id.email_id)).setError("Enter a valid email");
					}
				}else{
					((EditText)findViewById(R.id.enter_amount)).setError("Enter amount you want to redeem");
				}
			}
		});
		
		actionbarTitle.setText("Redeem to Paytm");
		// Re-parsing normalises the display, so a stored "10.50" shows as "10.5"; a non-numeric
		// stored balance would throw here.
		walletText.setText(sharedPreferences.getString("amount_type", "") + Float.parseFloat(sharedPreferences.getString("balance", "0.00")));
		((TextView)findViewById(R.id.reddem_bal)).setText(sharedPreferences.getString("amount_type", "")+Float.parseFloat(sharedPreferences.getString("balance", "0.00")));
	}
	
	/**
	 * Posts the stored user id with type "paytm" to the redeem URL; AuthUtils adds the auth
	 * headers and extra auth params. The reply is handled asynchronously by the handler below.
	 */
	private void redeemToPaytm(String email, String amount, String mobile){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("id", sharedPreferences.getString("id", ""));	
		params.put("mobile", mobile);
		params.put("amount", amount);
		params.put("type", "paytm");
		params.put("email", email);
		new AuthUtils(PaytmActivity.this).getAuthHeaderClient(client).post(WebUrls.REDEEM, new AuthUtils(PaytmActivity.this).setExtraAuth(params), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try{
					// The body is decoded as UTF-8 and passed through ResponseHelper.getJSON
					// before parsing. A parse error or a missing "amount", "msg" or "success" key
					// ends in the catch below.
					JSONObject jo = new JSONObject(new ResponseHelper(PaytmActivity.this).getJSON(new String(responseBody,"UTF-8")));
					// The broadcast updates this and any other registered header, and the stored
					// balance is updated next so later balance checks use the new value.
					sendBroadcast(new Intent("wallet").putExtra("wallet_balance", Float.parseFloat(jo.getString("amount"))));					
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("balance", jo.getString("amount"));
					editor.commit();
					((EditText)findViewById(R.id.email_id)).setText("");
					((EditText)findViewById(R.id.enter_amount)).setText("");
					((EditText)findViewById(R.id.mobile)).setText("");
					
					boolean isIndian;
					// A substring test, so both "91" and "+91" count as Indian.
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("country_code","").contains("91")){
						isIndian = true;
					}else{
						isIndian = false;
					}
					
					// A success value above 1 picks the oops icon; otherwise the credit icon
					// depends on isIndian. For example, success 1 with country_code "+91" gives
					// dialy_credits. This screen then finishes, so closing the popup returns to
					// the screen before it.
					startActivity(new Intent(PaytmActivity.this, PopUpActivity.class).putExtra("text", jo.getString("msg")).putExtra("icon", jo.getInt("success")>1 ? R.drawable.popup_oops : isIndian ? R.drawable.dialy_credits : R.drawable.dialy_credits2));
					finish();
				}catch(Exception e){
					e.printStackTrace();
					findViewById(R.id.submit_btn).setClickable(true);
					findViewById(R.id.submit_btn).setEnabled(true);
					new ToastUtils(PaytmActivity.this).showNoInternetToast();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				findViewById(R.id.submit_btn).setClickable(true);
				findViewById(R.id.submit_btn).setEnabled(true);
				// A 401 goes to AuthUtils.on401Error; every other failure shows the no-internet
				// toast.
				if (statusCode == 401) {
					new AuthUtils(PaytmActivity.this).on401Error();
				} else {
					new ToastUtils(PaytmActivity.this).showNoInternetToast();
				}
			}
			
		});
	}
	
	/**
	 * True only when the number is positive and its decimal form is exactly 10 characters.
	 */
	protected boolean isPhoneValid(long phone){
		boolean check = false;
		try{
			// 9876543210 gives true, while 987654321 (9 digits) and 98765432101 (11 digits) give
			// false.
			if(phone>0 && Long.toString(phone).length()==10){
				check = true;
			}else{
				check = false;
			}
		}catch(Exception e){
			check = false;
		}
		
		return check;
	}
	
	protected boolean isEmailValid(String email){
		String expression = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
		Pattern ePattern = Pattern.compile(expression);
		Matcher eMatcher = ePattern.matcher(email);
		return eMatcher.matches();
	}
	
	private BroadcastReceiver walletReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				Bundle bundle = intent.getExtras();
				// Bundle.getFloat gives 0 when "wallet_balance" is absent; a missing bundle throws
				// and is only logged. Example: amount_type "Rs " and 25 show "Rs 25.0".
				walletText.setText(sharedPreferences.getString("amount_type", "")+String.valueOf(bundle.getFloat("wallet_balance")));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	
}
