/*
 * Lets a user change the saved mobile number and country calling code, then sends them on to
 * mobile verification. onCreate wires the views and fills a country spinner from a country-list
 * request. It also handles the verify tap: a new, valid ten-digit number is posted to the edit
 * endpoint and saved to preferences on success, while an unchanged number only asks for a code
 * resend. The spinner listener keeps countryCode in step with the chosen country, and
 * isMobileValid reads that field, so validation depends on the country list having loaded.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditMobileActivity extends Activity {

    EditText mobileEdt;
    SharedPreferences sharedPreferences;
    TextView verifyBtn;
    /**
     * Numeric calling code without the plus sign; it stays 0 until the spinner reports a
     * selection.
     */
    private int countryCode;
    private Spinner countrySpinner;
    /**
     * countriesArray and codesArray are parallel: index i of each comes from the same server
     * entry, so one spinner position indexes both.
     */
    private String[] countriesArray;
    private String[] codesArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the inflated layout uses it.
        setTheme(R.style.Theme1);
        setContentView(R.layout.activity_edit_mobile);
        // getActionBar can return null, for example under a theme without an action bar; the
        // resulting exception is caught so the screen still opens.
        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.enter_mobile_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mobileEdt = (EditText) findViewById(R.id.edit_mobile_edt);
        // Prefills the field with the saved number, which isMobileSame later compares against.
        mobileEdt.setText(sharedPreferences.getString("mobile", ""));
        verifyBtn = (TextView) findViewById(R.id.edit_verify_btn);
        countrySpinner = (Spinner) findViewById(R.id.country_spinner);
        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length is tested first, so isMobileValid only parses ten-character input. A
                // changed, valid number is sent to the server, an unchanged one goes to the resend
                // branch, and anything else gets an error.
                if((mobileEdt.getText().toString().length() == 10) &&
                        isMobileValid() && !isMobileSame()) {
                    AsyncHttpClient mClient = new AsyncHttpClient();
                    RequestParams params = new RequestParams();
                    params.put("mobile", mobileEdt.getText().toString());
                    params.put("country_code", countryCode);
                    params.put("id", sharedPreferences.getString("id", ""));
                    // The request goes through an auth-header client from AuthUtils, and its
                    // parameters go through setExtraAuth.
                    AsyncHttpClient client = new AuthUtils(EditMobileActivity.this).getAuthHeaderClient(mClient);
                    client.post(WebUrls.EDIT_MOBILE, new AuthUtils(EditMobileActivity.this)
                            .setExtraAuth(params), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String resp = null;
                            try {
                                ResponseHelper rh = new ResponseHelper(EditMobileActivity.this);
                                // resp stays null if the bytes cannot be decoded, and the null
                                // check below then drops the response without any message.
                                resp = rh.getJSON(new String(responseBody,"UTF-8"));
                            }catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            if(resp!=null) {
                                try {
                                    if (new JSONObject(resp).getInt("success") == 1) {
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("mobile", mobileEdt.getText().toString());
                                        // commit writes synchronously, so the new number is stored
                                        // before VerifyMobileActivity starts.
                                        editor.commit();
                                        startActivity(new Intent(EditMobileActivity.this, VerifyMobileActivity.class));
                                        finish();
                                    } else {
                                        // Any success value other than 1 is shown to the user as a
                                        // duplicate number.
                                        mobileEdt.setError("Mobile Already exists");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // A 401 is handed to AuthUtils; every other failure status shows the
                            // no-internet toast.
                            if (statusCode == 401) {
                                new AuthUtils(EditMobileActivity.this).on401Error();
                            }else
                                new ToastUtils(EditMobileActivity.this).showNoInternetToast();
                        }
                    });
                }
                else if (isMobileSame()){
                    // Unchanged number: ask for a fresh code and go straight to verification
                    // without calling the edit endpoint.
                    callResend();
                    startActivity(new Intent(EditMobileActivity.this, VerifyMobileActivity.class));
                    finish();
                }
                else{
                    mobileEdt.setError("Enter a valid number");
                }
            }
        });

        // The dialog is not cancelable, so the user waits until the country-list request finishes,
        // whether it succeeds or fails.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Loading, please wait...");
        dialog.setCancelable(false);
        dialog.show();
        // A plain client with no auth header or extra parameters, unlike the edit and resend
        // requests.
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(WebUrls.GET_COUNTRY, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    ResponseHelper rh = new ResponseHelper(EditMobileActivity.this);
                    JSONObject response = new JSONObject(rh.getJSON(new String(responseBody, "UTF-8")));
                    if (response.getInt("success") == 1) {
                        dialog.dismiss();
                        JSONArray countries = response.getJSONArray("country_codes");
                        countriesArray = new String[countries.length()];
                        codesArray = new String[countries.length()];
                        for (int i = 0; i < countries.length(); i++) {
                            // Each entry is split on '-': part 0 is the country name and part 1
                            // the code, so "India - +91" gives "India" and "+91". An entry with no
                            // dash throws, and the catch below only dismisses the dialog.
                            countriesArray[i] = countries.getString(i).split("-")[0].trim();
                            codesArray[i] = countries.getString(i).split("-")[1].trim();
                        }
                        countrySpinner.setAdapter(new ArrayAdapter(EditMobileActivity.this, android.R.layout.simple_spinner_dropdown_item, countriesArray));
                        // The listener is attached before setSelection below, so the preselected
                        // country also sets countryCode.
                        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Strips the plus sign before parsing, so "+91" becomes 91.
                                countryCode = Integer.parseInt(codesArray[position].replace("+", "").trim());
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        // Preselects the country named in the response's "country" field, looked
                        // up through getPosition.
                        countrySpinner.setSelection(getPosition(countriesArray, response.getString("country")));
                    } else {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    dialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dialog.dismiss();
            }
        });
    }

    // Falls back to the first entry when the country is not in the list.
    private int getPosition(String[] countriesArray, String country) {
        // Matching is exact and case-sensitive, and the first matching index wins.
        for (int i = 0; i < countriesArray.length; i++) {
            if (countriesArray[i].equals(country))
                return i;
        }
        return 0;
    }

    protected void callResend() {
        // network_state is read from preferences; when it is false or absent, no request is made
        // and only the toast shows.
        if (sharedPreferences.getBoolean("network_state", false)) {
            AsyncHttpClient mClient = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("id", sharedPreferences.getString("id",""));
            params.put("mobile", mobileEdt.getText().toString());
            AsyncHttpClient client = new AuthUtils(getApplicationContext()).getAuthHeaderClient(mClient);
            client.post(WebUrls.CODE_RESEND, new AuthUtils(EditMobileActivity.this)
                    .setExtraAuth(params), new AsyncHttpResponseHandler() {

                // The response body is ignored; by this point the caller has already moved on to
                // VerifyMobileActivity.
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(statusCode == 401){
                        new AuthUtils(EditMobileActivity.this).on401Error();
                    }else
                        new ToastUtils(EditMobileActivity.this).showNoInternetToast();
                }
            });
        }else
            new ToastUtils(this).showNoInternetToast();
    }

    protected boolean isMobileSame() {
        // With the empty default, a number that was never saved only matches an empty field.
        String value = sharedPreferences.getString("mobile","");
        return value.equals(mobileEdt.getText().toString());
    }

    protected boolean isMobileValid(){
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
        // Combines the current countryCode with the typed digits, and
        // PhoneNumberUtil.isValidNumber checks that national number against the numbering plan for
        // that code. If the list has not loaded, countryCode is still 0 and that is the code used.
        phoneNumber.setCountryCode(countryCode);
        phoneNumber.setNationalNumber(Long.parseLong(mobileEdt.getText().toString()));
        return phoneNumberUtil.isValidNumber(phoneNumber);
    }
}
