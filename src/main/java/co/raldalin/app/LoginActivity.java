/*
 * Signs a user in either with a typed username and password or through Facebook, and also links to
 * registration and to a password-reset request. The Facebook path is a chain. The login callback
 * loads profile fields into instance fields, getAdId looks up the advertising id on a background
 * thread, and register posts everything with a freshly generated password. If the server says the
 * account already exists, register falls through to login. Successful paths copy the server's
 * profile into default shared preferences, where other screens read values such as id and mobile.
 * They then start the next screen and finish this one.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.raldalin.app.materialdialogs.MaterialDialog;
import co.raldalin.app.materialdialogs.MaterialDialogCompat;
import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.PackageManagerUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows login inputs
 */

public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * Character pool for randomString: ten digits and 26 uppercase letters, so each generated
     * character has 36 possible values.
     */
    static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Static, so every instance draws from one SecureRandom rather than seeding a new generator on
     * each call.
     */
    static SecureRandom rnd = new SecureRandom();
    View loginBtn, registerBtn, fbLoginBtn;
    /**
     * Created in initUi before any Facebook login can start. It only learns the login outcome
     * because onActivityResult forwards results to it.
     */
    CallbackManager callbackManager;
    TextView forgotPasswordTV;
    SharedPreferences sharedPreferences;
    EditText usernameEdt, passwordEdt;
    /**
     * Filled by the Graph request callback and by getAdId, then read by register. The password
     * field is overwritten in register and stored on success, so it must not be changed between
     * the post and its reply.
     */
    private String fbid, email, birthday, gender, name, adId, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated layout uses it.
        setTheme(R.style.Theme1);
        setContentView(R.layout.activity_login);
        // getActionBar can be null for a theme without an action bar. The resulting exception is
        // only printed, so the screen still opens.
        try {
            this.getActionBar().hide();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        initUi();
        // Loaded right after initUi. Every click handler reads it, and it is ready before any tap
        // can be delivered.
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
    }

    private void initUi() {
        usernameEdt = (EditText) findViewById(R.id.login_email);
        passwordEdt = (EditText) findViewById(R.id.login_pswd);
        loginBtn = findViewById(R.id.login_button);
        registerBtn = findViewById(R.id.register_button);
        forgotPasswordTV = (TextView) findViewById(R.id.login_forgotpswd4);
        loginBtn.setOnClickListener(this);
        registerBtn.setOnClickListener(this);
        forgotPasswordTV.setOnClickListener(this);
        fbLoginBtn = findViewById(R.id.fb_login_button);
        fbLoginBtn.setOnClickListener(this);
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onClick(View v) {
        // All four clickable views route here because initUi registered the activity as their
        // listener. Any other id is ignored.
        switch (v.getId()) {
            case R.id.login_button:
                loginOnClick();
                break;
            case R.id.register_button:
                registerOnClick();
                break;
            case R.id.login_forgotpswd4:
                forgotPassword();
                break;
            case R.id.fb_login_button:
                fbLoginOnClick();
                break;
            default:
                break;
        }
    }

    /**
     * Builds len characters, each picked uniformly from ALPHANUMERIC. With len 8 there are 36^8
     * outcomes, about 2.8 trillion. A result looks like eight digits and uppercase letters mixed.
     * A len of 0 returns an empty string.
     */
    String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(ALPHANUMERIC.charAt(rnd.nextInt(ALPHANUMERIC.length())));
        return sb.toString();
    }

    /**
     * The advertising-id lookup blocks, so it runs on a new thread. register is posted back to the
     * UI thread on both outcomes. A failed lookup therefore still registers the user, only with
     * adId left at its previous value, which is null on first use.
     */
    protected void getAdId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(LoginActivity.this);
                    adId = adInfo.getId();

                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            register();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    LoginActivity.this.runOnUiThread(new Runnable() {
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
     * Posts the Facebook profile fields, the installed-apps list, the advertising id, the stored
     * referrer, the Android id and a new random password. A success value of 1 means the account
     * was created: the profile is saved and the home screen opens. A value of 2 means it already
     * existed, and the password the server returns is used to log in. Other values, parse errors
     * and HTTP failures change nothing on screen.
     */
    private void register() {
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("uname", name);
        params.put("fbid", fbid);
        params.put("email", email);
        params.put("apps", new PackageManagerUtils(this)
                .getAllAppsInstalled());
        params.put("gaid", adId);
        params.put("gender", gender);
        // Reloaded from default preferences. The "referrer" read next falls back to an empty
        // string when nothing was stored.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        params.put("referer", sharedPreferences.getString("referrer", ""));
        // Generated on each call and kept in the field so that the success handler stores exactly
        // the value that was sent.
        password = randomString(8);
        params.put("pass", password);

        String androidId = android.provider.Settings.Secure.getString(
                LoginActivity.this.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        params.put("dev_id", androidId);
        params.put("birthday", birthday);
        client.post(
                WebUrls.FB_LOGIN,
                params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        // Process Response
                        String content = null;
                        try {
                            // ResponseHelper.getJSON is applied to the UTF-8 body before parsing.
                            // If decoding throws, content stays null and the whole reply is
                            // ignored.
                            content = new ResponseHelper(
                                    LoginActivity.this)
                                    .getJSON(new String(responseBody,
                                            "UTF-8"));
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                        if (content != null) {
                            try {
                                JSONObject response = new JSONObject(
                                        content);
                                // getInt throws JSONException when "success" is missing. The catch
                                // only prints it, and the user stays on this screen.
                                switch (response.getInt("success")) {

                                    case 1: {
                                        String inviteText = response
                                                .getString("invite_text");
                                        SharedPreferences.Editor editor = sharedPreferences
                                                .edit();
                                        // Every key read with getString, getBoolean or getInt must
                                        // exist. If one is missing, a JSONException is thrown
                                        // before commit, so nothing is saved and gotoHome is not
                                        // reached. The mobile is stored empty because this flow
                                        // never collects one.
                                        editor.putString("username", name)
                                                .putString("password", password)
                                                .putString("mobile", "")
                                                .putString("email",
                                                        email)
                                                .putString("id",
                                                        response.getString("id"))
                                                .putString(
                                                        "reg_popup_txt",
                                                        response.getString("popup_txt"))
                                                .putString(
                                                        "balance",
                                                        response.getString("balance"))
                                                .putBoolean(
                                                        "contest",
                                                        response.getBoolean("contest"))
                                                .putString(
                                                        "contest_url",
                                                        response.getString("contest_url"))
                                                .putString("invite_text",
                                                        inviteText)
                                                .putString("video_text",
                                                        response.getString("video_text"))
                                                .putBoolean("to_show_popup",
                                                        true)
                                                .putString("image_50",
                                                        response.getString("image_50"))
                                                .putString("image_10",
                                                        response.getString("image_10"))
                                                .putInt("videos",
                                                        response.getInt("video_count"))
                                                .putBoolean("first_launch",
                                                        true).commit();
                                        // Runs only after commit, so the next screen reads the
                                        // values just written.
                                        gotoHome();
                                        break;
                                    }

                                    case 2:

                                        // Logs in with the Facebook email as the username and the
                                        // password the server returned. The normal login reply
                                        // handling then applies, including the banned and
                                        // verification cases.
                                        login(email, response.getString("password"));
                                        break;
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
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the Facebook SDK. Without this, the callback
        // registered in fbLoginOnClick would never receive the login outcome.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void fbLoginOnClick() {
        // A fresh callback is registered on every tap. This happens before
        // logInWithReadPermissions starts, so the callback is in place when the result returns.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // optString yields an empty string for any field that is absent,
                                // for example an email or birthday the user did not grant.
                                // register may therefore send empty values.
                                fbid = object.optString("id");
                                name = object.optString("name");
                                email = object.optString("email");
                                gender = object.optString("gender");
                                birthday = object.optString("birthday");
                                // Continues the chain; getAdId always ends by calling register on
                                // the UI thread.
                                getAdId();
                            }
                        });
                Bundle parameters = new Bundle();
                // The Graph "me" request returns only the fields named here, and these match the
                // keys read in onCompleted.
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Toast.makeText(LoginActivity.this, "Facebook login cancelled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(LoginActivity.this, "Facebook login failed", Toast.LENGTH_SHORT).show();
            }
        });
        // Asks for email and birthday on top of the public profile. Declined permissions simply
        // leave those fields empty later.
        LoginManager.getInstance().logInWithReadPermissions(this,
                Arrays.asList("public_profile", "email", "user_birthday"));
    }


    private void forgotPassword() {

        // Used as the dialog's custom view. It is final so the callback can read its text.
        final EditText input = new EditText(this);
        // autoDismiss(false) keeps the dialog open on Submit, so an invalid email can be flagged
        // on the field. The code dismisses the dialog itself on valid input or on Cancel.
        MaterialDialog.Builder alert = new MaterialDialog.Builder(this)
                .title("Email")
                .content("Enter your email")
                .autoDismiss(false)
                .customView(input)
                .positiveText("Submit")
                .negativeText("Cancel")
                .callback(new MaterialDialog.Callback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        if (sharedPreferences.getBoolean("network_state", false)) {

                            if (isValidEmail(input.getText().toString())) {
                                com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
                                RequestParams params = new RequestParams();
                                params.put("email", input.getText().toString());

                                // Params pass through setExtraAuth. The reply's "success" value
                                // chooses between the confirmation dialog and the registered-email
                                // prompt.
                                client.post(
                                        WebUrls.FORGOT_PASSWORD,
                                        new AuthUtils(LoginActivity.this).setExtraAuth(params), new AsyncHttpResponseHandler() {

                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers,
                                                                  byte[] responseBody) {
                                                // Process Response
                                                String content = null;
                                                try {
                                                    content = new ResponseHelper(
                                                            LoginActivity.this)
                                                            .getJSON(new String(responseBody,
                                                                    "UTF-8"));
                                                } catch (UnsupportedEncodingException e1) {
                                                    e1.printStackTrace();
                                                }

                                                if (content != null)
                                                    try {
                                                        JSONObject response = new JSONObject(
                                                                content);
                                                        // Any value other than 1, including 0, is treated as
                                                        // an email the server does not know.
                                                        if (response
                                                                .getInt("success") == 1) {
                                                            MaterialDialogCompat.Builder builder = new MaterialDialogCompat.Builder(
                                                                    LoginActivity.this);
                                                            builder.setMessage(

                                                                    "Password reset link has been sent to your email address");

                                                            builder.setPositiveButton(
                                                                    "OK",
                                                                    new DialogInterface.OnClickListener() {

                                                                        @Override
                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {

                                                                            dialog.dismiss();

                                                                        }
                                                                    });
                                                            AlertDialog dialog = builder
                                                                    .create();
                                                            dialog.show();
                                                        } else {
                                                            MaterialDialogCompat.Builder builder = new MaterialDialogCompat.Builder(
                                                                    LoginActivity.this);
                                                            builder.setMessage(
                                                                    "Please enter your registered email address.");
                                                            builder.setPositiveButton(
                                                                    "OK",
                                                                    new DialogInterface.OnClickListener() {

                                                                        @Override
                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {

                                                                            dialog.dismiss();

                                                                        }
                                                                    });
                                                            AlertDialog dialog = builder
                                                                    .create();
                                                            dialog.show();

                                                        }
                                                    } catch (Exception e) {
                                                        // This catch covers both JSON errors and dialog
                                                        // failures. In either case no message reaches the
                                                        // user.
                                                        e.printStackTrace();

                                                    }
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers,
                                                                  byte[] responseBody, Throwable error) {
                                                // When Http response code is '401'

                                                if (statusCode == 401)
                                                    new AuthUtils(LoginActivity.this).on401Error();
                                                else
                                                    new ToastUtils(
                                                            LoginActivity.this)
                                                            .showNoInternetToast();
                                            }
                                        });
                                // Dismissed as soon as the request is queued, before the reply
                                // arrives. The outcome appears later as a separate dialog.
                                dialog.dismiss();
                            } else {
                                // Only reached for input that fails isValidEmail. The dialog stays
                                // open with the error on the field.
                                input.setError("Enter Valid Email");
                            }

                        } else
                            new ToastUtils(LoginActivity.this)
                                    .showNoInternetToast();

                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                });

        // show can throw if the activity window is no longer valid. The failure is only printed.
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compiles the pattern on each call. matches() needs the whole string to fit, so leading or
     * trailing spaces fail. The local part allows letters, digits and common symbols. The domain
     * is either four 1-to-3-digit numbers in square brackets separated by dots, or dotted labels
     * ending in a part of two or more letters.
     */
    protected boolean isValidEmail(String email) {
        String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern);
        java.util.regex.Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Replaces this screen with registration. finish removes login from the back stack.
     */
    private void registerOnClick() {
        startActivity(new Intent(LoginActivity.this,
                RegisterActivity.class));
        finish();
    }

    /**
     * Checks run in order: network flag, then username, then password. The first missing item gets
     * focus and an error, and no request is sent. Input is sent without trimming.
     */
    private void loginOnClick() {
        /**
         * only when internet is connected
         **/

        if (sharedPreferences.getBoolean("network_state", false)) {
            /**
             * email and password entered.
             **/
            if (!usernameEdt.getText().toString().equals("")) {
                if (!passwordEdt.getText().toString().equals("")) {
                    login(usernameEdt.getText().toString(), passwordEdt
                            .getText().toString());
                } else {
                    passwordEdt.requestFocus();
                    passwordEdt.setError("Enter Password");
                }
            } else {
                usernameEdt.requestFocus();
                usernameEdt
                        .setError("Enter Email or mobile no.");
            }

        } else
            new ToastUtils(this).showNoInternetToast();
    }

    /**
     * Shared by the manual form and by the Facebook path when the account exists. Branches on
     * "success": 1 saves the full profile, then shows the update prompt or goes home; 2 saves a
     * partial profile and goes to mobile verification; 3 shows the banned popup; 4 shows an
     * invalid-details toast; 5 shows an email-verification dialog that closes this screen. Any
     * other value does nothing.
     */
    private void login(String userName, String password) {
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("username", userName);
        params.put("password", password);
        // Timeout of 60000 milliseconds, that is one minute, for this request only.
        client.setTimeout(60000);

        client.post(WebUrls.LOGIN_URL,
                new AuthUtils(this).setExtraAuth(params), new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        // Process Response
                        String content = null;
                        try {
                            content = new ResponseHelper(
                                    LoginActivity.this)
                                    .getJSON(new String(responseBody,
                                            "UTF-8"));
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                        if (content != null) {
                            try {
                                JSONObject response = new JSONObject(
                                        content);
                                switch (response.getInt("success")) {
                                    case 1: {
                                        String inviteText = response
                                                .getString("invite_text");
                                        SharedPreferences.Editor editor = sharedPreferences
                                                .edit();
                                        editor.putInt("videos",
                                                response.getInt("video_count"));
                                        editor.putBoolean("contest",
                                                response.getBoolean("contest"));
                                        editor.putString("contest_url",
                                                response.getString("contest_url"));
                                        // "amount_type" arrives URL-encoded and is decoded as
                                        // UTF-8 before storing, so "%20" becomes a space. This
                                        // decode is what can raise the
                                        // UnsupportedEncodingException caught below.
                                        editor.putString("amount_type",
                                                URLDecoder.decode(
                                                        response.getString("amount_type"),
                                                        "UTF-8"));
                                        editor.putBoolean("video",
                                                response.getBoolean("video"));
                                        // Several response keys are stored under different
                                        // preference names: "popup_show" becomes daily_popup,
                                        // "mobilenumber" becomes mobile and "userid" becomes id.
                                        // Readers of these values use the preference names.
                                        editor.putBoolean("daily_popup",
                                                response.getBoolean("popup_show"));
                                        editor.putBoolean("spinner_show",
                                                response.getBoolean("spinner_show"));
                                        editor.putString("popup_text",
                                                response.getString("popup_text"));
                                        editor.putString("username",
                                                response.getString("username"));
                                        editor.putString("password",
                                                response.getString("password"));
                                        editor.putString("country_code",
                                                response.getString("country_code"));
                                        editor.putString("mobile",
                                                response.getString("mobilenumber"));
                                        editor.putString("dob", response.getString("dob"));
                                        editor.putString("gender",
                                                response.getString("gender"));
                                        editor.putString("occupation",
                                                response.getString("occupation"));
                                        editor.putString("income",
                                                response.getString("income"));
                                        editor.putString("email",
                                                response.getString("email"));
                                        editor.putString("id",
                                                response.getString("userid"));
                                        editor.putString("balance",
                                                response.getString("balance"));
                                        editor.putString("video_text", response
                                                .getString("video_text"));
                                        editor.putString("invite_text",
                                                inviteText);
                                        editor.putBoolean("first_launch",
                                                response.getBoolean("first_launch"));
                                        // commit writes synchronously, so the values are persisted
                                        // before the next activity starts.
                                        editor.commit();

                                        // The server's "app_version" is compared with this build's
                                        // versionCode. A higher server value opens the update
                                        // popup instead of going home, and this activity is not
                                        // finished.
                                        if (response.getInt("app_version") > getAppVersion()) {
                                            startActivity(new Intent(
                                                    LoginActivity.this,
                                                    PopUpActivity.class)
                                                    .putExtra("play", true)
                                                    .putExtra("text",
                                                            "Please install the new version of Raldalin App.")
                                                    .putExtra("icon",
                                                            R.drawable.popup_update));
                                        } else
                                            gotoHome();
                                        break;
                                    }
                                    // Stores only identity, contact and balance, which is enough
                                    // for VerifyMobileActivity. gotoVerifyScreen then finishes
                                    // this screen.
                                    case 2: {
                                        SharedPreferences.Editor editor = sharedPreferences
                                                .edit();
                                        editor.putString("username",
                                                response.getString("username"));
                                        editor.putString("password",
                                                response.getString("password"));
                                        editor.putString("id",
                                                response.getString("userid"));
                                        editor.putString("mobile",
                                                response.getString("mobilenumber"));
                                        editor.putString("email",
                                                response.getString("email"));
                                        editor.putString("balance",
                                                response.getString("balance"));
                                        editor.putBoolean("first_launch",
                                                response.getBoolean("first_launch"));
                                        editor.commit();
                                        gotoVerifyScreen();
                                        break;
                                    }

                                    case 3:
                                        // The banned popup opens over this screen, and login stays
                                        // in the back stack.
                                        startActivity(new Intent(
                                                LoginActivity.this,
                                                PopUpActivity.class)
                                                .putExtra(
                                                        "text",
                                                        "Oops! You are banned from Raldalin App.")
                                                .putExtra("icon",
                                                        R.drawable.popup_band));
                                        break;
                                    case 4:
                                        Toast.makeText(LoginActivity.this, "Please enter valid login details", Toast.LENGTH_LONG).show();
                                        break;
                                    case 5:
                                        // Only the positive button does anything: OK dismisses the
                                        // dialog and closes the login screen.
                                        new MaterialDialog.Builder(LoginActivity.this)
                                                .content("Please verify your email address by clicking on link sent to your email.")
                                                .positiveText("OK")
                                                .callback(new MaterialDialog.Callback() {

                                                    @Override
                                                    public void onPositive(MaterialDialog dialog) {
                                                        dialog.dismiss();
                                                        finish();
                                                    }

                                                    @Override
                                                    public void onNegative(MaterialDialog dialog) {
                                                    }
                                                })
                                                .build()
                                                .show();
                                        break;

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {

                                // Reached only if URLDecoder rejects "UTF-8". That exception is
                                // checked, so the catch is required.
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {

                        // When Http response code is '401'
                        if (statusCode == 401)
                            new AuthUtils(LoginActivity.this).on401Error();
                        else
                            new ToastUtils(LoginActivity.this)
                                    .showNoInternetToast();
                    }
                });
    }

    /**
     * Reads versionCode from this package's own PackageInfo. Flags 0 requests no extra package
     * details.
     */
    protected int getAppVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.versionCode;
    }

    /**
     * Moves to mobile verification and finishes login so that Back does not return here.
     */
    protected void gotoVerifyScreen() {
        startActivity(new Intent(LoginActivity.this,
                VerifyMobileActivity.class));
        finish();
    }

    /**
     * Every extra is present but set to an empty string when BaseActivity starts. finish removes
     * login from the back stack.
     */
    protected void gotoHome() {
        startActivity(new Intent(LoginActivity.this, BaseActivity.class)
                .putExtra("congrats_title", "").putExtra("congrats_text", "")
                .putExtra("congrats_value", "").putExtra("added", "")
                .putExtra("congrats_image", "").putExtra("screen", "")
                .putExtra("congrats_desc", ""));
        finish();
    }


}
