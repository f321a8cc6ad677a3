/*
 * Collects and validates sign-up details, registers the user and device with the server, and then
 * routes to mobile verification. onCreate fetches the country list into a spinner. Choosing a
 * country writes its dialling code into the registration_code view, and phone validation, the
 * request and the post-registration branch all read that view. A valid submit runs getAdId on a
 * worker thread, then register back on the UI thread, then either VerifyMobileActivity or
 * verifyCode, which verifies automatically and opens BaseActivity. Results are kept in the default
 * SharedPreferences shared with other screens.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.PackageManagerUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

	/**
	 * Parallel arrays built from the same list entries, so spinner index i maps to codesArray[i].
	 * Both stay null until the country request succeeds.
	 */
	private String[] countriesArray;
	private String[] codesArray;
	private Spinner countrySpinner;
	View registerBtn;
	EditText nameEdt;
	private EditText emailEdt;
	EditText passwordEdt;
	EditText mobileEdt;
	private SharedPreferences sharedPreferences;
	TextView tncTV;
	/**
	 * Set by getAdId's worker thread. It stays null if the lookup fails, and register sends it as
	 * it is.
	 */
	private String adId;

	@Override
	public void onBackPressed() {
		// Back always opens LoginActivity and closes this screen, rather than returning to
		// whatever was below it.
		startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme1);
		setContentView(R.layout.activity_register);

		// getActionBar can return null under the applied theme, and the catch keeps a missing bar
		// from aborting setup.
		try {
			getActionBar().hide();
		} catch (Exception e) {
			e.printStackTrace();
		}

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		countrySpinner = (Spinner) findViewById(R.id.signup_country);
		registerBtn = findViewById(R.id.registration_button);
		nameEdt = (EditText) findViewById(R.id.registration_fullname);
		nameEdt.requestFocus();
		emailEdt = (EditText) findViewById(R.id.registration_emailid);
		passwordEdt = (EditText) findViewById(R.id.registration_pswd);
		mobileEdt = (EditText) findViewById(R.id.registration_mobile);
		tncTV = (TextView) findViewById(R.id.registration_tc);

		findViewById(R.id.registration_text).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

		// Gives live feedback with the same rules as the submit button: letters and whitespace
		// only, length 3 to 29. A failing name gets the length messages first, so "J1" reports
		// "Enter at least 3 characters", while "J0hn" falls through to the last branch.
		nameEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (isNameValid(nameEdt.getText().toString())
						&& nameEdt.getText().toString().length() >= 3
						&& nameEdt.getText().toString().length() < 30) {
					nameEdt.setError(null);
				} else if (nameEdt.getText().toString().length() < 3) {
					nameEdt.setError("Enter at least 3 characters");
				} else if (nameEdt.getText().toString().length() >= 30) {
					nameEdt.setError("Name should be less than 30 characters");
				} else {
					nameEdt.setError("Numeric and Special characters are not allowed");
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

		// The dialog cannot be cancelled, so input is blocked until the country request answers,
		// and every path in both callbacks dismisses it.
		final ProgressDialog dialog = new ProgressDialog(RegisterActivity.this);
		dialog.setMessage("Loading, please wait...");
		dialog.setCancelable(false);
		dialog.show();

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(WebUrls.GET_COUNTRY,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							// The body is decoded as UTF-8 and passed through
							// ResponseHelper.getJSON before parsing. Any parse or missing-key
							// error lands in the catch, which leaves the spinner empty.
							JSONObject response = new JSONObject(
									new ResponseHelper(RegisterActivity.this)
											.getJSON(new String(responseBody,
													"UTF-8")));
							if (response.getInt("success") == 1) {
								dialog.dismiss();

								JSONArray countries = response
										.getJSONArray("country_codes");
								countriesArray = new String[countries.length()];
								codesArray = new String[countries.length()];
								// Each entry is split on "-", with the left part as the country
								// name and the right part as its code, so "A - +12" gives "A" and
								// "+12". An entry with no "-" throws out of the loop into the
								// catch.
								for (int i = 0; i < countries.length(); i++) {
									countriesArray[i] = countries.getString(i)
											.split("-")[0].trim();
									codesArray[i] = countries.getString(i)
											.split("-")[1].trim();
								}

								countrySpinner
										.setAdapter(new ArrayAdapter(
												RegisterActivity.this,
												android.R.layout.simple_spinner_dropdown_item,
												countriesArray));
								countrySpinner
										.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

											@Override
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position,
													long id) {
												((TextView) findViewById(R.id.registration_code))
														.setText(codesArray[position]);
											}

											@Override
											public void onNothingSelected(
													AdapterView<?> parent) {

											}
										});
								// Preselects the country named by the server. getPosition falls
								// back to index 0 when that name is not in the list, and the
								// selection fires onItemSelected, which fills the code view.
								countrySpinner.setSelection(getPosition(
										countriesArray,
										response.getString("country")));
							} else {
								dialog.dismiss();
							}
						} catch (Exception e) {
							dialog.dismiss();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						dialog.dismiss();
						new ToastUtils(RegisterActivity.this).showNoInternetToast();
					}
				});

		tncTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RegisterActivity.this,
						TermsNConditionsActivity.class).putExtra("reg", true));
			}
		});

		// Checks run in the order name, email, password, phone, and stop at the first failure,
		// focusing that field and setting its error. Only when all four pass does getAdId start
		// the registration chain.
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					nameEdt.setError(null);
					emailEdt.setError(null);
					passwordEdt.setError(null);
					mobileEdt.setError(null);
					if (isNameValid(nameEdt.getText().toString())
							&& nameEdt.getText().toString().length() >= 3
							&& nameEdt.getText().toString().length() < 30) {
						if (isEmailValid(emailEdt.getText().toString())) {
							if (passwordEdt.getText().toString().length() >= 4) {
								// Empty input is rejected before parsing. Any other non-digit text
								// makes Long.parseLong throw NumberFormatException, which is
								// caught below with its own message.
								if (!mobileEdt.getText().toString().equals("")
										&& isPhoneValid(Long
												.parseLong(mobileEdt.getText()
														.toString()))) {
									getAdId();

								} else {
									mobileEdt.requestFocus();
									mobileEdt
											.setError("Enter a valid phone number");
								}
							} else {
								passwordEdt.requestFocus();
								passwordEdt
										.setError("Password should at least have 4 characters");
							}
						} else {
							emailEdt.requestFocus();
							emailEdt.setError("Enter valid email address");
						}
					} else {
						if (nameEdt.getText().toString().length() < 3) {
							nameEdt.requestFocus();
							nameEdt.setError("Enter at least 3 characters");
						} else if (nameEdt.getText().toString().length() >= 30) {
							nameEdt.setError("Name should be less than 30 characters");
							nameEdt.requestFocus();
						} else {
							nameEdt.requestFocus();
							nameEdt.setError("Numeric and Special characters are not allowed");
						}
					}
				} catch (NumberFormatException e) {
					mobileEdt.setError("Enter valid mobile number.");
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * The advertising ID lookup blocks, so it runs on a new thread. register is posted back with
	 * runOnUiThread on both success and failure, because it reads views and starts activities.
	 */
	protected void getAdId() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdvertisingIdClient.Info adInfo;
				try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(RegisterActivity.this);
					adId = adInfo.getId();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							register();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							register();
						}
					});
				}

			}
		}).start();
	}

	/**
	 * Linear search by exact string match, returning 0 (the first country) when nothing matches.
	 */
	private int getPosition(String[] countriesArray, String country) {
		for (int i = 0; i < countriesArray.length; i++) {
			if (countriesArray[i].equals(country)) {
				return i;
			}
		}
		return 0;
	}

	protected boolean isNameValid(String name) {
		// Matches one or more ASCII letters of either case or whitespace characters; callers check
		// the length limits separately.
		String expression = "^[a-zA-Z\\s]+";
		return name.matches(expression);
	}

	/**
	 * Sends the registration only when the "network_state" preference is true, and otherwise just
	 * shows the no-internet toast. The country code is sent without "+", so "+12" becomes "12".
	 */
	protected void register() {

		if (sharedPreferences.getBoolean("network_state", false)) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("referer",
					sharedPreferences.getString("referrer", ""));
			params.put("gaid", adId);
			params.put("uname", nameEdt.getText().toString());
			params.put("pass", passwordEdt.getText().toString());
			params.put("mobile", mobileEdt.getText().toString());
			params.put("email", emailEdt.getText().toString());
			params.put("apps",
					new PackageManagerUtils(RegisterActivity.this)
							.getAllAppsInstalled());
			params.put(
					"dev_id",
					Settings.Secure.getString(getContentResolver(),
							Settings.Secure.ANDROID_ID));
			params.put("country", countrySpinner.getSelectedItem().toString());
			params.put("country_code",
					((TextView) findViewById(R.id.registration_code)).getText()
							.toString().replace("+", "").trim());
			params.put("gender",
					((Spinner) findViewById(R.id.reg_gender_layout))
							.getSelectedItem().toString());
			params.put("dev_info", "App version-" + getAppVersion()
					+ " Android Version-" + getAndroidVersion()
					+ " Device model-" + getDevice());

			client.post(WebUrls.REGISTER,
					new AuthUtils(RegisterActivity.this).setExtraAuth(params),
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// content stays null if UTF-8 decoding throws, and then the response
							// is ignored entirely.
							String content = null;
							try {
								content = new ResponseHelper(
										RegisterActivity.this).getJSON(new String(responseBody,
										"UTF-8"));
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
							if (content != null)
								try {

									JSONObject response = new JSONObject(content);
									// A value of 1 stores the account and moves on. A value of 2
									// or 3 shows the server's msg on the email or mobile field,
									// and any other value does nothing.
									switch (response.getInt("success")) {
									case 1:

										SharedPreferences.Editor editor = sharedPreferences
												.edit();
										editor.putString("username",
														nameEdt.getText()
																.toString());
										editor.putString("password",
														passwordEdt.getText()
																.toString());

										editor.putString("mobile", mobileEdt
														.getText().toString());
										editor.putString("email", emailEdt
														.getText().toString());
										editor.putString("country_code",
														((TextView) findViewById(R.id.registration_code))
																.getText()
																.toString()
																.replace("+",
																		"")
																.trim());
										editor.putString("id", response.getString("id"));
										
										editor.putString("balance", response.getString("balance"));

										editor.putString("video_text",
														response.getString("video_text"));

										editor.putString(
														"amount_type",
														URLDecoder.decode(
																response.getString("amount_type"), "UTF-8"));
										
										// commit writes synchronously, so the stored id is already
										// present when verifyCode reads it back from preferences.
										editor.commit();

										// Code "91" opens the manual verification screen and
										// finishes this one. Every other code calls verifyCode
										// directly.
										if (((TextView) findViewById(R.id.registration_code))
												.getText().toString()
												.replace("+", "").trim()
												.equals("91"))
											gotoVerifyScreen();
										else
											verifyCode();

										break;
									case 2:
										emailEdt.setError(response
												.getString("msg"));
										break;
									case 3:
										mobileEdt.setError(response
												.getString("msg"));
										break;
									}

								} catch (JSONException e) {
									e.printStackTrace();
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// A 401 is handed to AuthUtils.on401Error, and any other failure shows
							// the no-internet toast.
							if (statusCode == 401) {
								new AuthUtils(RegisterActivity.this).on401Error();
							} else {
								new ToastUtils(RegisterActivity.this)
										.showNoInternetToast();
							}
						}
					});
		} else {
			new ToastUtils(RegisterActivity.this).showNoInternetToast();
		}

	}

	/**
	 * Posts the stored id with an empty code through the client returned by
	 * AuthUtils.getAuthHeaderClient. When success is 1 it stores the contest, invite, popup,
	 * balance, image and video values, sets first_launch and to_show_popup, and opens BaseActivity
	 * with empty congratulation extras. A missing key throws into the catch, so nothing is
	 * committed and no screen opens.
	 */
	protected void verifyCode() {
		if (sharedPreferences.getBoolean("network_state", false)) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("id", sharedPreferences.getString("id", ""));
			params.put("code", "");

			new AuthUtils(RegisterActivity.this.getApplicationContext()).getAuthHeaderClient(client)
					.post(WebUrls.MOBILE_VERIFY,
							new AuthUtils(RegisterActivity.this)
									.setExtraAuth(params),
							new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, byte[] responseBody) {
									String content = null;
									try {
										content = new ResponseHelper(
												RegisterActivity.this)
												.getJSON(new String(
														responseBody, "UTF-8"));
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									}

									if (content != null)
										try {
											JSONObject response = new JSONObject(
													content);

											if (response.getInt("success") == 1) {

												String text = response
														.getString("invite_text");

												SharedPreferences.Editor editor = sharedPreferences
														.edit();

												editor.putBoolean(
														"contest",
														response.getBoolean("contest"));
												editor.putString("contest_url",
														response.getString("contest_url"));
												editor.putString("invite_text",
														text);

												editor.putBoolean(
														"to_show_popup", true);

												editor.putBoolean(
														"spinner_show",
														response.getBoolean("spinner_show"));

												editor.putString("reg_popup_txt",
														response.getString("popup_txt"));

												editor.putString("balance",
														response.getString("balance"));
												editor.putString("image_50",
														response.getString("image_50"));
												editor.putString("image_10",
														response.getString("image_10"));
												editor.putInt("videos",
														response.getInt("video_count"));

												editor.putString("video_text",
														response.getString("video_text"));

												editor.putBoolean("first_launch", true);

												editor.commit();

												startActivity(new Intent(
														RegisterActivity.this,
														BaseActivity.class).putExtra(
														"congrats_title", "")
														.putExtra("congrats_text",
																"")
														.putExtra(
																"congrats_value",
																"")
														.putExtra("added", "")
														.putExtra(
																"congrats_image",
																"")
														.putExtra("screen", "")
														.putExtra(
																"congrats_desc",
																""));
											}

										} catch (Exception e) {
											e.printStackTrace();
										}
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable error) {

									if (statusCode == 401) {
										new AuthUtils(RegisterActivity.this).on401Error();
									} else {
										new ToastUtils(RegisterActivity.this)
												.showNoInternetToast();
									}
								}
							});
		} else {
			new ToastUtils(RegisterActivity.this).showNoInternetToast();
		}
	}

	/**
	 * For code "91" the parsed number must have exactly 10 digits, and parsing drops leading
	 * zeros, so "0987654321" becomes 987654321 and fails. Other codes go to libphonenumber's
	 * isValidNumber with the code and national number. Any exception, such as an empty or
	 * non-numeric code, leaves the result false.
	 */
	protected boolean isPhoneValid(long phone) {
		boolean phoneValid = false;

		try {
			if (((TextView) findViewById(R.id.registration_code)).getText()
					.toString().replace("+", "").trim().equals("91")) {
				phoneValid = (Long.toString(phone).length() == 10);
			} else {
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				phoneValid = phoneUtil
						.isValidNumber(new Phonenumber.PhoneNumber()
								.setCountryCode(Integer.parseInt(((TextView) findViewById(R.id.registration_code))
										.getText().toString()
										.replace("+", "").trim()))
								.setNationalNumber(phone));
			}
		} catch (Exception e) {
		}
		return phoneValid;
	}

	protected boolean isEmailValid(String email) {
		String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
		Pattern p = Pattern.compile(ePattern);
		Matcher m = p.matcher(email);
		return m.matches();
	}

	protected void gotoVerifyScreen() {
		startActivity(new Intent(RegisterActivity.this,
				VerifyMobileActivity.class));
		finish();
	}

	/**
	 * Produces "manufacturer model(product)", which register embeds in dev_info.
	 */
	public String getDevice() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		String product = Build.PRODUCT;
		return manufacturer + " " + model + "(" + product + ")";
	}

	public String getAppVersion() {
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pInfo.versionName;
	}

	public String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

}
