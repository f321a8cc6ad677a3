/*
 * Verifies the user's mobile number with a four-digit code. The code is either typed in or
 * delivered by an "sms" broadcast, whose "code" extra fills the field and submits it at once.
 * sendCode posts the saved id and the code. On success it stores the returned profile and offer
 * values in default preferences, stops listening for broadcasts and opens a confirmation popup. A
 * 30-second countdown keeps the resend button disabled; it starts in onCreate and restarts with
 * each resend, and callResend posts the id and saved mobile number. Both requests first check the
 * saved network_state flag and route 401 responses through AuthUtils.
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
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.facebook.appevents.AppEventsLogger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONObject;

public class VerifyMobileActivity extends Activity {

	SharedPreferences sharedPreferences;
	public EditText waitingInput;
	TextView submitBtn, editBtn;
	public TextView resendBtn;

	/**
	 * Seconds left before a resend is allowed; 0 means resend is enabled. The timer ticks update
	 * it, and onFinish sets it to 0.
	 */
	private int countDown = 30;

	/**
	 * Submits as soon as a code arrives, bypassing the four-character check that the submit button
	 * applies.
	 */
	public BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getExtras().getString("code");
			waitingInput.setText(code);
			sendCode();
		}
    };
     
    /**
     * method called when activity is started
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView so that the layout inflates with Theme1.
		setTheme(R.style.Theme1);
		setContentView(R.layout.activity_verify_mobile);

		findViewById(R.id.enter_mobile_txt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});


		waitingInput = (EditText) findViewById(R.id.otp_edt);

		editBtn = (TextView) findViewById(R.id.edit_btn);

		submitBtn = (TextView) findViewById(R.id.submit_btn);

		resendBtn = (TextView) findViewById(R.id.resend_btn);
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// Unregistered either after successful verification or in onDestroy, whichever comes
		// first.
		registerReceiver(smsReceiver,new IntentFilter("sms"));
     /**
    * onclickListener for submitting the entered otp
     */
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the length is checked here, so any four characters are sent and the server
				// decides whether they match.
				if(waitingInput.getText().toString().length()==4)
				{
					sendCode();
				}
				else
				{

					waitingInput.setError("Enter valid otp");

				}

			
			}
		});
	/**
	 * onclickListener to switch to new Activity to edit MobileNumber
	 */
		editBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Finishing here means the back key from the edit screen does not return to this
				// one.
				startActivity(new Intent(VerifyMobileActivity.this,EditMobileActivity.class));
				finish();

			}
		});
	/**
	 * onclickListener to resend the otp once the count down is over.
	 */
		resendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A second guard alongside setClickable(false): clicks during the countdown do
				// nothing.
				if (countDown == 0) {
					callResend();
				}
			}
		});
		try {
            getActionBar().hide();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

		// Wait for otp sms initially.
		startCountDown();
	}

	/**
     * called when activity is destroyed
     */
    @Override
    protected void onDestroy(){
    	// Wrapped in a try block because the receiver may already have been unregistered after a
    	// successful verification, and unregistering twice throws IllegalArgumentException.
    	try{
    		unregisterReceiver(smsReceiver);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	super.onDestroy();
    }

	/**
	 * Method to send the entered otp to server for verification.
	 */
	protected void sendCode() {
		// When the flag is false or was never saved, no request is sent and the no-internet toast
		// is shown instead.
		if (sharedPreferences.getBoolean("network_state", false)) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("id", sharedPreferences.getString("id", ""));
			params.put("code", waitingInput.getText().toString());
			AuthUtils utils = new AuthUtils(getApplicationContext());
			utils.getAuthHeaderClient(client).post(WebUrls.MOBILE_VERIFY, new AuthUtils(this).setExtraAuth(params),
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							String content = null;
							try {
								// A null result from this step skips all handling below without
								// any message to the user.
								content = new ResponseHelper(VerifyMobileActivity.this).getJSON(new String(responseBody, "UTF-8"));
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
							if(content!=null){
								try {
									JSONObject response = new JSONObject(content);
									// A success value of 1 means verified, and any other value
									// marks the field as wrong. If one of the keys read below is
									// missing, getX throws before commit, so none of these values
									// are saved.
									if (response.getInt("success") == 1) {
										AppEventsLogger logger = AppEventsLogger.newLogger(VerifyMobileActivity.this);
										logger.logEvent("fb_mobile_complete_registration");
										String text = response.getString("invite_text");
										SharedPreferences.Editor editor = sharedPreferences.edit();
										editor.putBoolean("contest", response.getBoolean("contest"));
										editor.putString("contest_url", response.getString("contest_url"));
										editor.putString("invite_text", text);
										editor.putBoolean("to_show_popup", true);
										editor.putBoolean("spinner_show", response.getBoolean("spinner_show"));
										editor.putString("reg_popup_txt", response.getString("popup_txt"));
										editor.putString("balance",response.getString("balance"));
										editor.putString("image_50", response.getString("image_50"));
										editor.putString("image_10", response.getString("image_10"));
										editor.putInt("videos", response.getInt("video_count"));
										editor.putString("video_text", response.getString("video_text"));
										editor.putBoolean("first_launch",true);
										// commit writes synchronously, so the values are on disk
										// before the popup and later screens read them.
										editor.commit();
										try {
											// Stops further broadcast codes from triggering
											// another submission once verification has succeeded.
											unregisterReceiver(smsReceiver);
										} catch (Exception e) {
											e.printStackTrace();
										}
										startActivity(new Intent(VerifyMobileActivity.this, PopUpActivity.class).putExtra("mobile", true).putExtra("text", "Congrats, Your mobile is verified.").putExtra("icon", R.drawable.popup_verified));

									} else {
										// Wrong Code Entered.
										waitingInput.setError("Wrong Code Entered");
							
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							// Only 401 goes to AuthUtils. Every other failure, including server
							// errors, shows the no-internet toast.
							if(statusCode==401)
								new AuthUtils(VerifyMobileActivity.this).on401Error();
							else
								new ToastUtils(VerifyMobileActivity.this).showNoInternetToast();
						}
					});
		} else {
			new ToastUtils(VerifyMobileActivity.this)
					.showNoInternetToast();
		}
	}
	
	/**
	 * Method to request the otp to be sent again
	 */
	protected void callResend() {
		if (sharedPreferences.getBoolean("network_state", false)) {
			// The countdown restarts before the request is sent, so the button is disabled at once
			// even if the request later fails.
			countDown = 30;
			startCountDown();
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("id", sharedPreferences.getString("id", ""));
			params.put("mobile", sharedPreferences.getString("mobile", ""));
			AuthUtils utils = new AuthUtils(getApplicationContext());
			utils.getAuthHeaderClient(client).post(WebUrls.CODE_RESEND, new AuthUtils(this).setExtraAuth(params),
					new AsyncHttpResponseHandler() {

						// The response body is ignored; the user waits for a new code, typed in or
						// delivered by broadcast.
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							if(statusCode==401)
								new AuthUtils(VerifyMobileActivity.this).on401Error();
							else
								new ToastUtils(VerifyMobileActivity.this).showNoInternetToast();
						}
					});
		} else {
			new ToastUtils(VerifyMobileActivity.this)
					.showNoInternetToast();
		}
	}

	/**
	 * Method to manage the count down of 30 seconds until resend opton is
	 * valid.
	 */
	private void startCountDown() {
		countDown = 30;
		resendBtn.setAlpha(.6f);
		resendBtn.setClickable(false);
		// Runs for 30000 ms in total and ticks every 1000 ms.
		new CountDownTimer(30000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division truncates, so 29,400 ms left shows "Resend(29)". onFinish, not
				// a tick, is what brings countDown to 0 and re-enables the button.
				int timeLeftRoundedToInt = (int) (millisUntilFinished / 1000);
				countDown = timeLeftRoundedToInt;
				resendBtn.setText("Resend(" + timeLeftRoundedToInt + ")");
			}

			@Override
			public void onFinish() {
				countDown = 0;
				resendBtn.setText("Resend");
				resendBtn.setAlpha(1f);
				resendBtn.setClickable(true);
			}
		}.start();

	}
}
