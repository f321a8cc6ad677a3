/*
 * Shows one app-retention offer passed in through intent extras and tracks the user's progress
 * toward its usage goals. onCreate binds the views and fills the title, subtitle, HTML
 * description, icon and value from the extras. If the offer's package is not installed yet, it
 * also arms the install button. 500 ms later, loadOffer posts to WebUrls.APP_RETAIN. The reply
 * either sends the user to a popup and closes this screen, or shows the credit amount and one
 * progress row per goal. Tapping install loads the offer link in a WebView, reports the click to
 * WebUrls.APP_CLICK and, once redirects settle, opens the final URL outside the app.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.ViewDragHelper;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.raldalin.app.customviews.MaterialishProgressWheel;
import co.raldalin.app.swipebackutils.SwipeBackActivity;
import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.PackageManagerUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppRetentionActivity extends SwipeBackActivity {

    /**
     * Together with redirect, this flag lets the WebView client tell a finished page apart from
     * one step in a redirect chain.
     */
    protected boolean loadingFinished;
    protected boolean redirect;
    ImageLoader imgLoader;
    TextView walletText;
    TextView actionbarTitle;
    ImageView homeMenuIcon;
    LinearLayout installBtn;
    ScrollView appRetainMain;
    private RelativeLayout walletLayout;
    private TextView btnAmount;
    private SharedPreferences sharedPreferences;
    private ImageView thumbnail;
    private TextView titleTV, taglineTV, valueTV;
    private ImageView installedIcon;
    LinearLayout stepsLayout;
    /**
     * One inflated row for each entry of the retention reply's "response" array, rebuilt whenever
     * loadOffer succeeds.
     */
    View[] progressViews;
    MaterialishProgressWheel progressBar;
    private TextView descriptionTV;
    private WebView mWebView;
    /**
     * Created only when the install button is tapped and dismissed by the WebView client. The
     * WebView only loads pages after that tap, so the dialog exists by the time a page finishes.
     */
    ProgressDialog dialog;

    /**
     * Updates the header whenever a broadcast with action "wallet" arrives, using its float
     * "wallet_balance" extra. For example, amount_type "$" and 12.5f display as "$12.5".
     */
    private BroadcastReceiver walletReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                Bundle bundle = intent.getExtras();
                walletText.setText(sharedPreferences.getString("amount_type", "") + String.valueOf(bundle.getFloat("wallet_balance") ));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    @Override
    public void onBackPressed() {
        // overridePendingTransition is called right after finish so the slide-out animation
        // replaces the default exit transition.
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onDestroy() {
        // Matches the registration at the start of onCreate, which keeps the receiver for the
        // activity's whole lifetime.
        unregisterReceiver(walletReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        registerReceiver(walletReceiver, new IntentFilter("wallet"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_retention);

        // Swipe back from the left edge
        getSwipeBackLayout().setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);

        try {
            // The layout supplies its own title and menu views, so the platform action bar is
            // hidden. getActionBar can return null, which the try block absorbs.
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        imgLoader = ImageLoader.getInstance();

        stepsLayout = (LinearLayout) findViewById(R.id.download_offer_steps);
        thumbnail = (ImageView) findViewById(R.id.offer_single_icon);
        titleTV = (TextView) findViewById(R.id.offer_single_title);
        taglineTV = (TextView) findViewById(R.id.offer_single_cation);
        valueTV = (TextView) findViewById(R.id.offer_single_text);
        btnAmount = (TextView) findViewById(R.id.btn_amount);
        descriptionTV = (TextView) findViewById(R.id.act_offer_desc);
        actionbarTitle = (TextView) findViewById(R.id.actionbar_text);
        installBtn = (LinearLayout) findViewById(R.id.install_btn);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        walletLayout = (RelativeLayout) findViewById(R.id.header_wallet_layout);
        mWebView = (WebView) findViewById(R.id.web_view);
        walletText = (TextView) findViewById(R.id.wallet_balance);
        homeMenuIcon = (ImageView) findViewById(R.id.actionbar_menu);
        appRetainMain = (ScrollView) findViewById(R.id.retain_main);
        installedIcon = (ImageView) findViewById(R.id.installed_icon);

        // These reads assume the launching intent carries extras; if getExtras returned null, they
        // would throw here.
        titleTV.setText(getIntent().getExtras().getString("title"));
        taglineTV.setText(getIntent().getExtras().getString("subtext"));
        // "desc" is rendered as HTML, so markup in the text formats the description.
        descriptionTV.setText(Html.fromHtml(getIntent().getExtras().getString("desc")));

        imgLoader.displayImage(getIntent().getExtras().getString("image"), thumbnail);

        // Keeps every navigation inside the WebView instead of opening a browser, so the offer
        // link's whole redirect chain runs here first.
        mWebView.setWebViewClient(new WebViewClient() {
                                      public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                                          // A new URL requested before the current page has
                                          // finished counts as a redirect, so the next
                                          // onPageFinished is not treated as the final page.
                                          if (!loadingFinished) {
                                              redirect = true;
                                          }

                                          loadingFinished = false;
                                          view.loadUrl(urlNewString);
                                          return true;
                                      }

                                      public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                          loadingFinished = false;
                                      }

                                      // Only a page that finishes with no redirect pending is
                                      // final. Example: link A redirects to B. A's finish sees
                                      // redirect true and just clears it; B's finish sees it
                                      // false, sets loadingFinished and opens B.
                                      public void onPageFinished(WebView view, String url) {
                                          if (!redirect) {
                                              loadingFinished = true;
                                          }

                                          if (loadingFinished && !redirect) {
                                              try {
                                                  view.stopLoading();
                                                  dialog.dismiss();
                                                  // The final URL goes out as ACTION_VIEW, so the
                                                  // system picks the app that handles it, and then
                                                  // this screen closes.
                                                  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                  startActivity(browserIntent);
                                                  finish();
                                              } catch (Exception e) {
                                                  e.printStackTrace();
                                              }
                                          } else {
                                              redirect = false;
                                          }
                                      }
                                  }

        );

        // If the package is already installed, the button gets no listener and tapping it does
        // nothing.
        if (!new PackageManagerUtils(this).isAppInstalled(getIntent().getExtras().getString("extra_val"))) {
            installBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog = new ProgressDialog(new ContextThemeWrapper(AppRetentionActivity.this,
                            android.R.style.Theme_Holo_Light_Dialog));

                    dialog.setTitle("Loading...");
                    dialog.setMessage("Please wait");
                    dialog.show();

                    mWebView.loadUrl(
                            getIntent().getExtras().getString("link")
                    );


                    // Clears "to_show_popup" as soon as the user starts the offer.
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putBoolean("to_show_popup", false).commit();

                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams params = new RequestParams();

                    // The click report sends user id, mobile, offer id and package. The success
                    // callback does not use the reply.
                    params.put("id", sharedPreferences.getString("id", ""));
                    params.put("mobile", sharedPreferences.getString("mobile", ""));
                    params.put("off_id", getIntent().getExtras().getInt("off_id"));
                    params.put("package", getIntent().getExtras().getString("extra_val"));

                    new AuthUtils(AppRetentionActivity.this).getAuthHeaderClient(client).post(WebUrls.APP_CLICK,
                            new AuthUtils(AppRetentionActivity.this).setExtraAuth(params), new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                                    // 401 goes to AuthUtils.on401Error; anything else shows the
                                    // no-internet toast.
                                    if (statusCode == 401) {
                                        new AuthUtils(AppRetentionActivity.this).on401Error();
                                    } else {
                                        new ToastUtils(AppRetentionActivity.this).showNoInternetToast();
                                    }
                                }
                            }
                    );
                }
            });
        }

        // Concatenating a float prints it in Java's float format, so a value of 5f shows as "5.0"
        // after the prefix.
        valueTV.setText(sharedPreferences.getString("amount_type", "") + getIntent().getExtras().getFloat("value"));

        progressBar = (MaterialishProgressWheel) findViewById(R.id.retain_progressbar);

        Handler handler = new Handler();

        // The retention request and the header wiring wait 500 ms after onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadOffer();

                actionbarTitle.setText("Offers");
                // "balance" is stored as a string and parsed to float. With nothing stored, the
                // default "0.00" shows as "0.0" after the prefix. A non-numeric stored value
                // throws here.
                walletText.setText(sharedPreferences.getString("amount_type", "") + Float.parseFloat(sharedPreferences.getString("balance", "0.00")));

                walletLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        startActivity(new Intent(AppRetentionActivity.this, BalanceActivity.class));
                        overridePendingTransition(R.anim.pull_in_top, 0);

                    }
                });

                homeMenuIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    }
                });
            }
        }, 500);


    }

    /**
     * Posts offer id, user id, package and mobile to WebUrls.APP_RETAIN. Whatever the reply, the
     * main scroll view is made visible and the spinner is hidden.
     */
    protected void loadOffer() {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("off_id", getIntent().getExtras().getInt("off_id"));
        params.put("id", sharedPreferences.getString("id", ""));
        params.put("package", getIntent().getExtras().getString("extra_val"));
        params.put("mobile", sharedPreferences.getString("mobile", ""));

        new AuthUtils(this).getAuthHeaderClient(client).post(WebUrls.APP_RETAIN,
                new AuthUtils(this).setExtraAuth(params), new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        String content = null;
                        try {
                            content = new ResponseHelper(AppRetentionActivity.this).getJSON(new String(responseBody, "UTF-8"));
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }

                        if (content != null) {
                            try {

                                JSONObject response = new JSONObject(content);
                                if (response.getInt("success") == 1) {

                                    // A fire value of 1 shows the installed badge.
                                    if (response.getInt("fire") == 1) {
                                        installedIcon.setVisibility(View.VISIBLE);
                                    }

                                    // A status of 0 sends the user to PopUpActivity with a
                                    // not-eligible message and closes this screen behind it. The
                                    // popup icon depends on whether country_code is "91".
                                    if (response.getInt("status") == 0) {

                                        boolean isIndian = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                                                getString("country_code", "").equals("91");

                                        startActivity(
                                                new Intent(AppRetentionActivity.this, PopUpActivity.class)
                                                        .putExtra("text",
                                                                "Hello! You have already installed this app and hence you are not eligible to " +
                                                                        "claim this offer. Please check other offers.")
                                                        .putExtra("icon", (
                                                                (isIndian) ? R.drawable.dialy_credits : R.drawable.dialy_credits2
                                                        ))
                                        );
                                        finish();

                                    } else {

                                        // For country code "91", a credit below 1 is shown in
                                        // paise. Example: 0.75 gives round(75.0) = 75, shown as
                                        // "75p"; 0.256 gives 26, shown as "26p". A credit of 1 or
                                        // more is shown as its raw string after the amount_type
                                        // prefix.
                                        if (sharedPreferences.getString("country_code", "").equals("91")) {
                                            if (response.getDouble("credit") >= 1) {
                                                btnAmount.setText(sharedPreferences.getString("amount_type", "") + response.getString("credit"));
                                            } else {
                                                double rupee = response.getDouble("credit");
                                                int paisa = (int) Math.round(rupee * 100);

                                                btnAmount.setText(paisa % 100 + "p");
                                            }
                                        } else {
                                            btnAmount.setText(sharedPreferences.getString("amount_type", "") + response.getString("credit"));
                                        }
                                        JSONArray progressViewsArray = response.getJSONArray("response");
                                        // The array is sized to the reply and replaces any earlier
                                        // one.
                                        progressViews = new View[progressViewsArray.length()];

                                        for (int i = 0; i < progressViewsArray.length(); i++) {

                                            JSONObject object = progressViewsArray.getJSONObject(i);

                                            // Inflating with a null parent drops the row's XML
                                            // layout params. addViewToLayout supplies wrap-content
                                            // params in their place.
                                            progressViews[i] = getLayoutInflater().inflate(R.layout.item_retention_view, null, false);

                                            ProgressBar progBar = (ProgressBar) progressViews[i].findViewById(R.id.retain_view_progress);
                                            TextView progText = (TextView) progressViews[i].findViewById(R.id.progress_text);

                                            progText.setText(object.getString("text"));

                                            // The bar's maximum is the goal in days, and progress
                                            // is capped at it. For example, days 7 with complete 9
                                            // shows 7 of 7, while complete 3 shows 3 of 7.
                                            progBar.setMax(object.getInt("days"));

                                            if (object.getInt("days") < object.getInt("complete")) {
                                                progBar.setProgress(object.getInt("days"));
                                            } else {
                                                progBar.setProgress(object.getInt("complete"));
                                            }

                                            addViewToLayout(progressViews[i], stepsLayout);
                                        }
                                    }

                                }


                            } catch (JSONException e) {
                                // A malformed reply shows the same no-internet toast as a missing
                                // body.
                                e.printStackTrace();
                                new ToastUtils(AppRetentionActivity.this).showNoInternetToast();
                            }


                        } else {
                            new ToastUtils(AppRetentionActivity.this).showNoInternetToast();
                        }

                        // Reached after a parsed reply, a parse failure or a null body alike, so
                        // the content is always revealed once any reply arrives.
                        appRetainMain.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        appRetainMain.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        // Same routing as the click report: 401 goes to AuthUtils.on401Error,
                        // anything else to the toast.
                        if (statusCode == 401) {
                            new AuthUtils(AppRetentionActivity.this).on401Error();
                        } else {
                            new ToastUtils(AppRetentionActivity.this).showNoInternetToast();
                        }
                    }
                }
        );
    }

    /**
     * Appends the view at the bottom of the layout with wrap-content width and height.
     */
    private void addViewToLayout(View view, LinearLayout layout) {

        LinearLayout.LayoutParams imParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        layout.addView(view, imParams);
    }

}
