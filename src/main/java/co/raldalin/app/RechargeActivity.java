/*
 * Runs a mobile recharge screen. After a 500 ms delay it fetches the operator list and minimum
 * amount from the server and fills the spinner. Typing a 10-character number asks the server for
 * that number's operator and preselects it. The send button validates the form against the balance
 * stored in SharedPreferences, then posts the recharge after a random delay. The new balance from
 * the response is saved under "balance" and broadcast as "wallet", which this activity's own
 * receiver also picks up. The operators and operatorCodes arrays stay null until loadNetworks
 * succeeds, and checkNetwork and recharge index into them.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.raldalin.app.customviews.MaterialishProgressWheel;
import co.raldalin.app.materialdialogs.MaterialDialog;
import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends Activity {
	PhoneNumberEdit mobileEdt;
	Button rechargeBtn;
	EditText rechargeAmount;
	MaterialishProgressWheel progressBar;
	TextView actionbarTitle;
	Spinner networkSpinner;

	/**
	 * Server codes kept at the same index as operators, so the spinner position picks the code
	 * sent by recharge. An entry is "" when the server string had no "-" part.
	 */
	protected String[] operatorCodes;

	/**
	 * Operator names shown in the spinner. Position 0 counts as no choice in the button check, and
	 * getPosition also falls back to 0.
	 */
	protected String[] operators;

	ScrollView rechargeMain;
	private SharedPreferences sharedPreferences;

	TextView walletText;

	private RelativeLayout walletLayout;

	ImageView homeMenuIcon;

	/**
	 * Set from "recharge_amount" in the operator list response. The button check compares the
	 * typed amount against it.
	 */
	private double minimumAmount;

	/**
	 * Shows the amount_type prefix plus the float "wallet_balance" extra; a missing extra reads as
	 * 0.0. Any exception, such as null extras, is printed and ignored.
	 */
	private BroadcastReceiver walletReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle intentData = intent.getExtras();
				walletText.setText(sharedPreferences.getString("amount_type", "")
						+ String.valueOf(intentData.getFloat("wallet_balance")));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Cursor cursor;

	private int phoneIdx;

	private String phone;

	@Override
	public void onBackPressed() {
		finish();
		RechargeActivity.this.overridePendingTransition(R.anim.pull_in_left,
				R.anim.push_out_right);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(walletReceiver);
		super.onDestroy();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered before the layout exists. onDestroy unregisters it, so each registration is
		// paired with one unregister.
		registerReceiver(walletReceiver, new IntentFilter("wallet"));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_recharge);

		try {
			// getActionBar returns null when the theme has no action bar, so the catch also covers
			// the resulting NullPointerException.
			getActionBar().hide();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		this.actionbarTitle = (TextView) findViewById(R.id.actionbar_text);

		this.sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		walletLayout = (RelativeLayout) findViewById(R.id.header_wallet_layout);
		walletText = (TextView) findViewById(R.id.wallet_balance);
		homeMenuIcon = (ImageView) findViewById(R.id.actionbar_menu);
		rechargeMain = (ScrollView) findViewById(R.id.recharge_main);
		this.progressBar = (MaterialishProgressWheel) findViewById(R.id.recharge_progressbar);
		this.mobileEdt = (PhoneNumberEdit) findViewById(R.id.recharge_mobile_edt);
		this.networkSpinner = (Spinner) findViewById(R.id.network_spinner);
		this.rechargeAmount = (EditText) findViewById(R.id.recharge_amount_edt);
		this.rechargeBtn = (Button) findViewById(R.id.recharge_send);

		// The setup below runs on the main thread 500 ms later. Until then the layout's initial
		// visibility applies; the runnable then reveals rechargeMain and hides the progress wheel,
		// and only then are the listeners attached.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadNetworks();
				actionbarTitle.setText("Recharge");
				// The stored balance string is parsed to a float before display, so a default of
				// "0.00" is shown as "0.0".
				walletText.setText(sharedPreferences.getString("amount_type", "")
						+ Float.parseFloat(sharedPreferences.getString("balance", "0.00")));

				walletLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(RechargeActivity.this,
								BalanceActivity.class));
						overridePendingTransition(R.anim.pull_in_top, 0);
					}
				});

				rechargeMain.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);

				rechargeBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Checks run in this order and stop at the first failure: amount present,
						// number of exactly 10 characters, an operator other than position 0,
						// amount not above the stored balance, amount not below minimumAmount.
						// minimumAmount stays 0 until the operator list response sets it.
						if (!rechargeAmount.getText().toString().equals("")) {
							// isPhoneValid only repeats the length test, so any 10 characters pass
							// here.
							if ((mobileEdt.getText().toString().length() == 10)
									&& isPhoneValid(mobileEdt.getText().toString())) {
								if (networkSpinner.getSelectedItemPosition() != 0) {
									// Both sides are parsed as floats. For example, a stored
									// balance of "50.00" and an amount of "60" fail here with the
									// balance error, while "40" goes on to the minimum check.
									if (Float.parseFloat(rechargeAmount.getText()
											.toString()) <= Float
											.parseFloat(sharedPreferences.getString(
													"balance", "0.00"))) {
										if (Float.parseFloat(rechargeAmount.getText()
												.toString()) >= minimumAmount) {
											recharge();
										} else {
											rechargeAmount.requestFocus();
											rechargeAmount
													.setError("Minimum recharge amount is ₹"
															+ minimumAmount);
										}
									} else {
										rechargeAmount.requestFocus();
										rechargeAmount
												.setError("You do not have enough balance");
									}
								} else {
									Toast.makeText(RechargeActivity.this,
											"Please choose your network operator",
											Toast.LENGTH_LONG).show();
								}
							} else {
								mobileEdt.requestFocus();
								mobileEdt.setError("Enter a valid mobile number");
							}
						} else {
							rechargeAmount.requestFocus();
							rechargeAmount.setError("Enter amount");
						}
					}
				});

				mobileEdt.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						boolean returnValue = true;
						// A tap on the right-hand drawable opens the contact picker
						if (event.getAction() == MotionEvent.ACTION_UP) {
							// The right compound drawable is index 2. A touch whose x lies within
							// that drawable's width from the view's right edge counts as a tap on
							// it. Request code 1001 is matched in onActivityResult. Returning
							// false lets the EditText handle the touch normally for focus and
							// typing.
							if (event.getRawX() >= (mobileEdt.getRight() - mobileEdt
									.getCompoundDrawables()[2].getBounds().width())) {
								Intent contactPickerIntent = new Intent(
										Intent.ACTION_PICK,
										ContactsContract.Contacts.CONTENT_URI);
								startActivityForResult(contactPickerIntent, 1001);
							} else {
								returnValue = false;
							}
						} else {
							returnValue = false;
						}

						return returnValue;
					}
				});

				mobileEdt.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						// Fires on every change that leaves exactly 10 characters, including
						// setText from the contact picker, so a picked 10-digit number also
						// triggers the operator lookup.
						if (s.length() == 10) {
							checkNetwork();
						}

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});

				homeMenuIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
						RechargeActivity.this.overridePendingTransition(
								R.anim.pull_in_left, R.anim.push_out_right);

					}
				});

			}
		}, 500);
	}

	/**
	 * The form values are copied into params before the fields are cleared, so the reset does not
	 * change the request. The button stays disabled and the non-cancelable dialog stays up until
	 * one of the response handlers re-enables and dismisses them.
	 */
	private void recharge() {
		try {
			if (sharedPreferences.getBoolean("network_state", false)) {
				final AsyncHttpClient client = new AsyncHttpClient();
				final RequestParams params = new RequestParams();
				params.put("id", sharedPreferences.getString("id", ""));
				params.put("mobile", mobileEdt.getText().toString());
				params.put("amount", rechargeAmount.getText().toString());
				// Safe to index because the button check refused position 0 and the spinner was
				// filled from the same list as operatorCodes.
				params.put("operator",
						operatorCodes[networkSpinner.getSelectedItemPosition()]);

				// The inputs are cleared as soon as the request is queued, so after a failure the
				// user must enter them again.
				mobileEdt.setText("");
				rechargeAmount.setText("");
				networkSpinner.setSelection(0);
				rechargeBtn.setEnabled(false);

				dialog = new ProgressDialog(RechargeActivity.this);
				dialog.setTitle("Please Wait");
				dialog.setMessage("Loading...");
				dialog.setCancelable(false);
				dialog.show();

				Handler handler = new Handler();
				// The post waits 0 to 4000 ms, chosen by getRandom, while the dialog is already
				// showing.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						new AuthUtils(RechargeActivity.this).getAuthHeaderClient(
								client).post(
								WebUrls.RECHARGE_URL,
								new AuthUtils(RechargeActivity.this)
										.setExtraAuth(params),
								new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(int statusCode,
											Header[] headers, byte[] responseBody) {
										String content = null;
										try {
											// The body is decoded as UTF-8 and passed through
											// ResponseHelper.getJSON. A null result falls to the
											// else branch below, which treats it like a connection
											// failure.
											content = new ResponseHelper(
													RechargeActivity.this)
													.getJSON(new String(responseBody,
															"UTF-8"));
										} catch (UnsupportedEncodingException e1) {
											e1.printStackTrace();
										}
										if (content != null) {
											try {
												JSONObject response = new JSONObject(
														content);
												// The response "amount" is the new wallet balance.
												// It is shown here, broadcast as a float, and stored
												// as the "balance" string, so the next button check
												// compares against it.
												walletText
														.setText(sharedPreferences
																.getString(
																		"amount_type",
																		"")
																+ response
																		.getString("amount"));
												sendBroadcast(new Intent("wallet")
														.putExtra(
																"wallet_balance",
																Float.parseFloat(response
																		.getString("amount"))));
												SharedPreferences.Editor edit = sharedPreferences
														.edit();
												edit.putString("balance",
														response.getString("amount"));
												edit.commit();
												rechargeBtn.setEnabled(true);
												dialog.dismiss();
												// A plain substring test on the stored country code:
												// "+91" matches, and so does any code containing the
												// digits 91 in a row.
												boolean isIndian = PreferenceManager
														.getDefaultSharedPreferences(
																getApplicationContext())
														.getString("country_code", "")
														.contains("91");
												// A "success" value above 1 gets the oops icon.
												// Values 0 or 1 get one of two credit icons chosen
												// by isIndian, with the server "msg" as the text.
												startActivity(new Intent(
														RechargeActivity.this,
														PopUpActivity.class)
														.putExtra(
																"text",
																response.getString(
																		"msg"))
														.putExtra(
																"icon",
																(response
																		.getInt("success") > 1) ? R.drawable.popup_oops
																		: isIndian ? R.drawable.dialy_credits
																				: R.drawable.dialy_credits2));
											} catch (JSONException e) {
												// A missing key or malformed JSON gets the same
												// recovery as an empty response: button re-enabled,
												// dialog closed, toast shown.
												e.printStackTrace();
												rechargeBtn.setEnabled(true);
												dialog.dismiss();
												new ToastUtils(RechargeActivity.this)
														.showNoInternetToast();
											}
										} else {
											rechargeBtn.setEnabled(true);
											dialog.dismiss();
											new ToastUtils(RechargeActivity.this)
													.showNoInternetToast();
										}

									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers, byte[] responseBody,
											Throwable error) {
										rechargeBtn.setEnabled(true);
										dialog.dismiss();
										// A 401 is passed to AuthUtils.on401Error. Every other
										// failure status shows the no-internet toast.
										if (statusCode == 401) {
											new AuthUtils(RechargeActivity.this)
													.on401Error();
										} else {
											new ToastUtils(RechargeActivity.this)
													.showNoInternetToast();
										}

									}
								});
					}
				}, getRandom());
			} else {
				new ToastUtils(RechargeActivity.this).showNoInternetToast();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Created fresh by each recharge call and dismissed by that call's response handler.
	 */
	private ProgressDialog dialog;

	// Delay of 0 to 4 whole seconds before the recharge request is sent
	private long getRandom() {
		// nextInt(5) yields 0 to 4, multiplied into milliseconds; for example 3 gives 3000.
		SecureRandom rand = new SecureRandom();
		rand.setSeed(new Date().getTime());
		int randomNum = rand.nextInt((4 - 0) + 1);
		return randomNum * 1000;
	}

	/**
	 * Sends only the first four characters as "number". The watcher calls this only at length 10,
	 * so substring(0, 4) cannot run past the end. HTTP failures are ignored silently.
	 */
	private void checkNetwork() {
		if (sharedPreferences.getBoolean("network_state", false)) {
			AsyncHttpClient client = new AsyncHttpClient();
			final RequestParams params = new RequestParams();
			params.put("id", sharedPreferences.getString("id", ""));
			params.put("number", mobileEdt.getText().toString().substring(0, 4));
			new AuthUtils(this).getAuthHeaderClient(client).post(
					WebUrls.NETWORK_OPERATOR,
					new AuthUtils(this).setExtraAuth(params),
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							String content = null;
							try {
								content = new ResponseHelper(RechargeActivity.this)
										.getJSON(new String(responseBody, "UTF-8"));
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
							if (content != null) {
								try {
									JSONObject response = new JSONObject(content);
									if (response.getInt("success") == 1) {
										try {
											// The server's "operator" is cut at the first "-" and
											// matched by name. If loadNetworks has not filled
											// operators yet, the resulting exception is caught
											// here and focus still moves to the amount.
											networkSpinner
													.setSelection(
															getPosition(response
																	.getString(
																			"operator")
																	.split("-")[0]),
															true);
										} catch (Exception e) {
											e.printStackTrace();
										}
										rechargeAmount.requestFocus();
										((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
												.toggleSoftInput(
														InputMethodManager.SHOW_FORCED,
														InputMethodManager.HIDE_IMPLICIT_ONLY);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
						}
					});
		} else {
			new ToastUtils(RechargeActivity.this).showNoInternetToast();
		}
	}

	/**
	 * A linear search where the first equal name wins and no match gives 0, the no-choice
	 * position. For example, with operators {"A","B","C"}, "B" gives 1 and "Z" gives 0.
	 */
	protected int getPosition(String operator) {
		int returnVal = 0;
		for (int i = 0; i < operators.length; i++) {
			if (operator.equals(operators[i])) {
				returnVal = i;
				break;
			}
		}
		return returnVal;
	}

	/**
	 * Runs once from the delayed setup and replaces operators, operatorCodes and the spinner
	 * adapter on success. Any failure leaves the arrays null and the spinner empty, with no
	 * message except the offline toast.
	 */
	protected void loadNetworks() {
		if (sharedPreferences.getBoolean("network_state", false)) {
			AsyncHttpClient client = new AsyncHttpClient();
			final RequestParams params = new RequestParams();
			params.put("id", sharedPreferences.getString("id", ""));
			new AuthUtils(this).getAuthHeaderClient(client).post(
					WebUrls.NETWORK_OPERATORS,
					new AuthUtils(this).setExtraAuth(params),
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							String content = null;
							try {
								content = new ResponseHelper(RechargeActivity.this)
										.getJSON(new String(responseBody, "UTF-8"));
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
							if (content != null) {
								try {
									JSONObject response = new JSONObject(content);
									if (response.getInt("success") == 1) {
										minimumAmount = response
												.getDouble("recharge_amount");
										// The banner only shows the server's down message. It does
										// not disable the button or hide the form.
										if (response.getBoolean("recharge_down")) {
											findViewById(R.id.recharge_error)
													.setVisibility(View.VISIBLE);
											((TextView) findViewById(R.id.recharge_error))
													.setText(response
															.getString("down_message"));
										}
										JSONArray operatorsJSON = response
												.getJSONArray("operators");
										// Both arrays are sized from the same JSON array, which
										// keeps indexes aligned with spinner positions.
										operators = new String[operatorsJSON.length()];
										operatorCodes = new String[operatorsJSON
												.length()];
										for (int i = 0; i < operatorsJSON.length(); i++) {
											try {
												// Each entry is split on "-": "X-12" gives name "X"
												// and code "12", and "A-B-C" gives "A" and "B". An
												// entry without "-" keeps the whole string as its
												// name and gets an empty code from the catch.
												operators[i] = operatorsJSON
														.getString(i).split("-")[0];
												operatorCodes[i] = operatorsJSON
														.getString(i).split("-")[1];
											} catch (Exception e) {
												operatorCodes[i] = "";
												e.printStackTrace();
											}

										}
										networkSpinner
												.setAdapter(new ArrayAdapter<String>(
														RechargeActivity.this,
														R.layout.spinner_text_view,
														operators));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {

						}
					});
		} else {
			new ToastUtils(RechargeActivity.this).showNoInternetToast();
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// Handles only the contact picker started from the touch listener, and only when a contact
		// was actually chosen.
		if (reqCode == 1001 && resultCode == RESULT_OK) {
			try {
				Uri result = data.getData();
				String id = result.getLastPathSegment();
				// The picked contact's id is the last segment of the returned URI. The query
				// returns one row per phone number stored for that contact.
				cursor = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?  ",
						new String[] { id }, null);
				phoneIdx = cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);

				if (cursor.getCount() != 0) {

					// A single number fills the field directly. Several numbers open a chooser
					// with the first one preselected.
					if (cursor.getCount() == 1) {

						cursor.moveToFirst();
						phone = cursor.getString(phoneIdx);
						// Strips "+91", hyphens and spaces, so "+91 12345-67890" becomes
						// "1234567890". The resulting setText triggers the watcher's lookup when
						// 10 characters remain.
						mobileEdt.setText(phone.replace("+91", "")
								.replace("-", "").replace(" ", ""));
					} else {
						// The numbers are copied out of the cursor first, so closing it below does
						// not affect the chooser.
						String[] numberArray = new String[cursor.getCount()];
						cursor.moveToFirst();
						for (int i = 0; i < cursor.getCount(); i++) {
							numberArray[i] = cursor.getString(phoneIdx);
							cursor.moveToNext();
						}
						MaterialDialog.Builder phoneChooser = new MaterialDialog.Builder(
								this)
								.title("Choose Phone")
								.items(numberArray)
								.itemsCallbackSingleChoice(
										0,
										new MaterialDialog.ListCallback() {
											@Override
											public void onSelection(
													MaterialDialog dialog, View view,
													int which, CharSequence text) {
												phone = (String) text;

												mobileEdt
														.setText(phone.replace("+91",
																"").replace("-", "")
																.replace(" ", ""));
											}
										});

						phoneChooser.show();
					}
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the length is tested, and any characters are accepted. A null argument throws inside
	 * the try and returns false.
	 */
	protected boolean isPhoneValid(String phoneno) {
		boolean check = false;
		try {

			if (phoneno.length() == 10) {
				check = true;
			}

		} catch (Exception e) {
		}
		return check;
	}
}
