/*
 * Shows a contest screen with up to five task panels (share, install, like, rate, winners), their
 * texts and a winners table, all driven by one POST to the contest endpoint. onCreate binds the
 * views and registers the wallet receiver. After 500 ms it sets the header, wires navigation,
 * sends the request and attaches click listeners to four task buttons. Each button reports its
 * task type to the contest-update endpoint, and share, like and rate also open another screen. The
 * canLike and canRate flags come from the response and are cleared on the first tap, so each of
 * those actions runs at most once per screen load.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.ViewDragHelper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.raldalin.app.swipebackutils.SwipeBackActivity;
import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ResponseHelper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContestFragment extends SwipeBackActivity{
    private SharedPreferences sharedPreferences;
    TextView actionbarTitle, walletText;
    ImageView homeMenuIcon;

    /**
     * Both start false and become true only when the response reports status 0, so like and rate
     * taps made before the response arrives do nothing.
     */
    private boolean canLike, canRate;

    private RelativeLayout walletLayout;
    /**
     * Unlike the balance screen, this receiver updates only the header wallet text.
     */
    private BroadcastReceiver walletReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle b = intent.getExtras();
                walletText.setText(sharedPreferences.getString("amount_type","") + String.valueOf(b.getFloat("wallet_balance")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    @Override
    public void onBackPressed() {
        // Back first closes the refer screen shown over the contest.
        if (getSupportFragmentManager().popBackStackImmediate()) return;
        // Reached only when no fragment entry was popped, so this closes the whole screen.
        finish();
        overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
    }

	@Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(walletReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_contest);
        // Lets a swipe from the left edge dismiss the screen.
        getSwipeBackLayout().setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        try{
            // getActionBar() can return null under a theme without an action bar; the catch
            // absorbs that.
            getActionBar().hide();
        }catch (Exception e){
            e.printStackTrace();
        }

        walletLayout = (RelativeLayout) findViewById(R.id.header_wallet_layout);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        actionbarTitle = (TextView) findViewById(R.id.actionbar_text);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        walletText = (TextView) findViewById(R.id.wallet_balance);
        homeMenuIcon = (ImageView) findViewById(R.id.actionbar_menu);

        // Registered after walletText is bound, so the receiver can write to it.
        registerReceiver(walletReceiver, new IntentFilter("wallet"));
        // Everything below runs 500 ms after onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                actionbarTitle.setText("Contest");
                // Going through parseFloat shows a stored "5" as "5.0".
                walletText.setText(sharedPreferences.getString("amount_type", "") + Float.parseFloat(sharedPreferences.getString("balance","0.00")));
                // Tapping the header balance opens the balance screen.
                walletLayout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        startActivity(new Intent(ContestFragment.this, BalanceActivity.class));
                        overridePendingTransition(R.anim.pull_in_top, 0);
                    }
                });
                homeMenuIcon.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        finish();
                        overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
                    }
                });
                // Wraps building the request and wiring all four buttons; an exception here drops
                // silently and leaves the later listeners unattached.
                try{
                    AuthUtils util = new AuthUtils(ContestFragment.this);
                    AsyncHttpClient client = util.getAuthHeaderClient(new AsyncHttpClient());
                    // Carries only the fields setExtraAuth adds; no user fields are sent.
                    final RequestParams params = util.setExtraAuth(new RequestParams());

                    client.post(WebUrls.CONTEST, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                // The bytes are decoded as UTF-8 and unwrapped by
                                // ResponseHelper.getJSON before parsing.
                                JSONObject jsObj = new JSONObject(new ResponseHelper(ContestFragment.this).getJSON(new String(responseBody, "UTF-8")));
                                // "contest" must hold at least three objects, because the texts
                                // below read indexes 0, 1 and 2. A shorter array throws into the
                                // catch, leaving the progress bar showing and the content hidden.
                                JSONArray jsArray = jsObj.getJSONArray("contest");
                                // Each "Winner" entry must carry name, phone and price.
                                JSONArray winners = jsObj.getJSONArray("Winner");
                                // A status of 0 means the action is still available; any other
                                // value disables the button's handler.
                                canLike = jsObj.getInt("like_status") == 0;
                                canRate = jsObj.getInt("rate_status") == 0;


                                // The "user_type" boolean decides whether the note is shown.
                                if(jsObj.getBoolean("user_type")){
                                    findViewById(R.id.note).setVisibility(View.VISIBLE);
                                }else{
                                    findViewById(R.id.note).setVisibility(View.GONE);
                                }

                                // Each boolean flag shows or hides its panel: share, install,
                                // like, rate and winner map to layout1 to layout5.
                                if(jsObj.getBoolean("share")){
                                    findViewById(R.id.layout1).setVisibility(View.VISIBLE);
                                }else{
                                    findViewById(R.id.layout1).setVisibility(View.GONE);
                                }
                                if(jsObj.getBoolean("install")){
                                    findViewById(R.id.layout2).setVisibility(View.VISIBLE);
                                }else{
                                    findViewById(R.id.layout2).setVisibility(View.GONE);
                                }
                                if(jsObj.getBoolean("like")){
                                    findViewById(R.id.layout3).setVisibility(View.VISIBLE);
                                }else{
                                    findViewById(R.id.layout3).setVisibility(View.GONE);
                                }
                                // The rate panel needs both the server flag and an unused rate
                                // status, so a true "rate" with rate_status 1 still hides it.
                                if(jsObj.getBoolean("rate")){
                                    if(canRate) {
                                        findViewById(R.id.layout4).setVisibility(View.VISIBLE);
                                    }else{
                                        findViewById(R.id.layout4).setVisibility(View.GONE);
                                    }
                                }else{
                                    findViewById(R.id.layout4).setVisibility(View.GONE);
                                }
                                if(jsObj.getBoolean("winner")){
                                    findViewById(R.id.layout5).setVisibility(View.VISIBLE);
                                }else{
                                    findViewById(R.id.layout5).setVisibility(View.GONE);
                                }
                                ((TextView)findViewById(R.id.contest_title1)).setText(jsArray.getJSONObject(0).getString("heading"));
                                ((TextView)findViewById(R.id.contest_title2)).setText(jsArray.getJSONObject(1).getString("heading"));
                                ((TextView)findViewById(R.id.contest_title3)).setText(jsArray.getJSONObject(2).getString("heading"));
                                ((TextView)findViewById(R.id.contest_subtitle1)).setText(jsArray.getJSONObject(0).getString("subheading"));
                                ((TextView)findViewById(R.id.contest_subtitle2)).setText(jsArray.getJSONObject(1).getString("subheading"));
                                ((TextView)findViewById(R.id.contest_subtitle3)).setText(jsArray.getJSONObject(2).getString("subheading"));
                                ((TextView)findViewById(R.id.contest_amount1)).setText(Html.fromHtml(jsArray.getJSONObject(0).getString("amount")));
                                ((TextView)findViewById(R.id.contest_amount2)).setText(Html.fromHtml(jsArray.getJSONObject(1).getString("amount")));
                                ((TextView)findViewById(R.id.contest_amount3)).setText(Html.fromHtml(jsArray.getJSONObject(2).getString("amount")));

                                ((TextView)findViewById(R.id.contest_rate_text)).setText(jsObj.getString("rate_text"));

                                // Builds a bold header row from the same row layout and adds it
                                // before the entries so it sits on top. It is inflated without a
                                // parent and then added to the winners layout.
                                View view = LayoutInflater.from(ContestFragment.this).inflate(R.layout.layout_winner, null);
                                ((TextView)view.findViewById(R.id.winner_name)).setText(Html.fromHtml("<b>User Name</b>"));
                                ((TextView)view.findViewById(R.id.winner_mobile)).setText(Html.fromHtml("<b>Mobile Number</b>"));
                                ((TextView)view.findViewById(R.id.winner_amount)).setText(Html.fromHtml("<b>Amount</b>"));
                                ((LinearLayout)findViewById(R.id.winners_layout)).addView(view);

                                // Adds one row per winner in array order; an empty array leaves
                                // only the header row.
                                for(int j=0;j<winners.length();j++){
                                    view = LayoutInflater.from(ContestFragment.this).inflate(R.layout.layout_winner, null);
                                    ((TextView)view.findViewById(R.id.winner_name)).setText(winners.getJSONObject(j).getString("name"));
                                    ((TextView)view.findViewById(R.id.winner_mobile)).setText(winners.getJSONObject(j).getString("phone"));
                                    ((TextView)view.findViewById(R.id.winner_amount)).setText(winners.getJSONObject(j).getString("price"));
                                    ((LinearLayout)findViewById(R.id.winners_layout)).addView(view);
                                }



                                // The empty view appears only when all five flags are false. The
                                // check uses the raw flags, so if only "rate" is true but canRate
                                // is false, the root is shown while every panel is hidden.
                                if(!jsObj.getBoolean("share") && !jsObj.getBoolean("install") && !jsObj.getBoolean("like") && !jsObj.getBoolean("rate") && !jsObj.getBoolean("winner")){
                                    findViewById(R.id.contest_progressbar).setVisibility(View.GONE);
                                    findViewById(R.id.contest_empty_view).setVisibility(View.VISIBLE);
                                }else{
                                    // Revealing the root and hiding the spinner happen only on
                                    // success; a failed request leaves the spinner up.
                                    findViewById(R.id.root).setVisibility(View.VISIBLE);
                                    findViewById(R.id.contest_progressbar).setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        }
                    });

                    // Install only reports the task and does not navigate. It has no guard flag,
                    // so every tap sends another post.
                    findViewById(R.id.contest_btn2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AuthUtils authUtils = new AuthUtils(ContestFragment.this);
                            AsyncHttpClient client1 = authUtils.getAuthHeaderClient(new AsyncHttpClient());
                            RequestParams params = new RequestParams();
                            // The id comes from the default preferences, falling back to an empty
                            // string.
                            params.put("id", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", ""));
                            params.put("type","install");
                            client1.post(WebUrls.CONTEST_UPDATE, authUtils.setExtraAuth(params), new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                }

                            });


                        }
                    });

                    // Share reports the task and then shows ReferActivity as a fragment over the
                    // content. It is added to the back stack, so back pops it before closing the
                    // screen.
                    findViewById(R.id.contest_btn1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AuthUtils authUtils = new AuthUtils(ContestFragment.this);
                            AsyncHttpClient client1 = authUtils.getAuthHeaderClient(new AsyncHttpClient());
                            RequestParams params = new RequestParams();
                            params.put("id",PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", ""));
                            params.put("type","share");
                            client1.post(WebUrls.CONTEST_UPDATE, authUtils.setExtraAuth(params), new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                }

                            });

                            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ReferActivity()).addToBackStack(null).commit();

                        }
                    });

                    findViewById(R.id.contest_btn3).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The flag is cleared before the request, so double taps send one
                            // report and open one page even if the request fails.
                            if(canLike) {
                                canLike = false;
                                AuthUtils authUtils = new AuthUtils(ContestFragment.this);
                                AsyncHttpClient client1 = authUtils.getAuthHeaderClient(new AsyncHttpClient());

                                RequestParams params = new RequestParams();
                                params.put("id", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", ""));
                                params.put("type","like");
                                client1.post(WebUrls.CONTEST_UPDATE, authUtils.setExtraAuth(params), new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    }
                                });

                                // getPackageInfo throws NameNotFoundException when
                                // com.facebook.katana is absent. The catch then switches from the
                                // app-scheme page URI to the web URL of the same page.
                                Intent like_intent;
                                try{
                                    getPackageManager().getPackageInfo("com.facebook.katana", 0);
                                    like_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));

                                }catch(Exception e){
                                    like_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/000000000000000"));
                                }
                                startActivity(like_intent);
                            }
                        }
                    });

                    findViewById(R.id.contest_btn4).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The same one-shot guard as like: cleared on the first tap whatever
                            // the result.
                            if(canRate) {
                                canRate = false;
                                AuthUtils authUtils = new AuthUtils(ContestFragment.this);
                                AsyncHttpClient client1 = authUtils.getAuthHeaderClient(new AsyncHttpClient());
                                RequestParams params = new RequestParams();
                                params.put("id", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", ""));
                                params.put("type", "rate");
                                client1.post(WebUrls.CONTEST_UPDATE, authUtils.setExtraAuth(params), new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                        // Hides the rate panel once the server accepts the report;
                                        // on failure the panel stays but the cleared flag keeps
                                        // taps inert.
                                        findViewById(R.id.layout4).setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    }
                                });

                                // Points at this app's own store listing through the market
                                // scheme.
                                Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + getPackageName()));
                                boolean marketFound = false;
                                // Lists every activity that can handle the market URI, so the
                                // store can be picked by package name.
                                final List<ResolveInfo> otherApps = getPackageManager().queryIntentActivities(rateIntent, 0);

                                // Open the Play Store app directly when it is installed
                                for (ResolveInfo otherApp : otherApps) {
                                    if (otherApp.activityInfo.applicationInfo.packageName
                                            .equals("com.android.vending")) {

                                        ActivityInfo otherAppActivity = otherApp.activityInfo;
                                        ComponentName componentName = new ComponentName(
                                                otherAppActivity.applicationInfo.packageName,
                                                otherAppActivity.name
                                        );
                                        // Setting the component targets the store activity
                                        // directly, so no chooser appears. NEW_TASK with
                                        // RESET_TASK_IF_NEEDED opens the store in its own task.
                                        rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                        rateIntent.setComponent(componentName);
                                        startActivity(rateIntent);
                                        marketFound = true;
                                        break;

                                    }
                                }

                                // Falls back to the web listing when no resolved activity belongs
                                // to com.android.vending.
                                if (!marketFound) {
                                    Intent webRateIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                                    startActivity(webRateIntent);
                                }
                            }
                        }
                    });
                }catch(Exception e){

                }
            }
        },500);


    }
}
