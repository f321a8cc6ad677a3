/*
 * Lists the user's offers in progress in a pull-to-refresh ListView, with a special-offer button
 * as the list header. onCreateView inflates the layout and caches the header, swipe and wallet
 * views. onActivityCreated waits 500 ms, wires the listeners, reads preferences and calls
 * loadOffers. loadOffers posts the stored user id to WebUrls.IN_PROGRESS, turns the JSON response
 * into Offer objects and installs a fresh InProgressAdapter. Receivers registered in onCreate and
 * unregistered in onDestroy handle "wallet", which rewrites the balance label, and "install",
 * which reloads after two seconds. sharedPreferences must be assigned before loadOffers or any
 * receiver can use it.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import co.raldalin.app.adapters.InProgressAdapter;
import co.raldalin.app.customviews.MaterialishProgressWheel;
import co.raldalin.app.datamodels.Enums;
import co.raldalin.app.datamodels.Offer;
import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.PackageManagerUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class InProgressFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    MaterialishProgressWheel progressBar;
    TextView walletText, actionbarTitle;
    ImageView homeMenuIcon;
    ArrayList<Offer> offersList;
    InProgressAdapter adapter;
    private RelativeLayout walletLayout;
    protected RelativeLayout emptyView;
    SharedPreferences sharedPreferences;
    View rootView,specialOffersLayout;
    private Button splBtn;
    LayoutInflater inflater;
    /**
     * Set only from "spl_url" in a successful loadOffers response, and opened by the header
     * button.
     */
    String splOfferLink;
    SwipeRefreshLayout swipeContainer;
    ListView mListView;
    TabHost tabhost;
    /**
     * Shows the refresh spinner, then reloads the list after 2000 ms. If the broadcast arrives
     * before onCreateView, swipeContainer is null and the exception is swallowed, so no reload
     * happens.
     */
    private BroadcastReceiver installReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                swipeContainer.setRefreshing(true);
                swipeContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadOffers();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 2000);
            }catch (Exception e){}
        }
    };
    /**
     * Builds the label the same way as the balance text set in setup: the "amount_type" prefix
     * plus the float extra "wallet_balance". Before setup has assigned walletText and
     * sharedPreferences, the exception is caught and the update is lost.
     */
    private BroadcastReceiver walletReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                Bundle bundle=intent.getExtras();
                walletText.setText(sharedPreferences.getString("amount_type","")+String.valueOf(bundle.getFloat("wallet_balance")));
            }catch (Exception e){e.printStackTrace();}
        }
    };

    @Override
    public void onDestroy() {
        // These unregister calls pair with the registrations in onCreate on the same activity.
        getActivity().unregisterReceiver(walletReceiver);
        getActivity().unregisterReceiver(installReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getActivity().registerReceiver(walletReceiver,new IntentFilter("wallet"));
        getActivity().registerReceiver(installReceiver,new IntentFilter("install"));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    // splBtn was found in onCreateView. Its link is only known once a load has
                    // succeeded.
                    splBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(splOfferLink));
                            startActivity(browserIntent);
                        }
                    });
                    // This fragment is the refresh listener, so a pull-down gesture goes through
                    // onRefresh to loadOffers.
                    swipeContainer.setOnRefreshListener(InProgressFragment.this);
                    swipeContainer.setColorSchemeResources(R.color.actionbar);
                    mListView=(ListView)rootView.findViewById(R.id.offers_listview);
                    // The header is added here, before loadOffers later calls setAdapter on the
                    // list.
                    mListView.addHeaderView(specialOffersLayout);
                    emptyView=(RelativeLayout)rootView.findViewById(R.id.empty_view);
                    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {

                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                             int totalItemCount) {
                            // Get the item top
                            int topRowVerticalPosition = (mListView == null || mListView.getChildCount() == 0) ? 0 : mListView.getChildAt(0).getTop();
                            // Pull-to-refresh is enabled only when the list is at its very top.
                            // For example, firstVisibleItem 0 with a top of -12 disables it, so
                            // the gesture scrolls the list instead. Position 0 is the
                            // special-offer header row.
                            swipeContainer.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                        }
                    });
                    // This must come before the click handler and loadOffers below, because both
                    // read sharedPreferences.
                    sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    walletLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity(),BalanceActivity.class));
                            getActivity().overridePendingTransition(R.anim.pull_in_top,0);
                        }
                    });
                    // The request is asynchronous. Its response handler was created on this
                    // main-thread looper, so its callbacks run after this Runnable returns. By
                    // then progressBar, which is assigned below, is already set.
                    loadOffers();
                    actionbarTitle=(TextView)rootView.findViewById(R.id.actionbar_text);
                    actionbarTitle.setText("Offers in progress");
                    progressBar=(MaterialishProgressWheel)rootView.findViewById(R.id.offer_progressbar);
                    homeMenuIcon=(ImageView) rootView.findViewById(R.id.actionbar_menu);
                    walletText=(TextView)rootView.findViewById(R.id.wallet_balance);
                    // The string balance is parsed to a float, so "5" displays as "5.0". A
                    // non-numeric value throws and leaves the menu button unwired.
                    walletText.setText(sharedPreferences.getString("amount_type","")+ Float.parseFloat(sharedPreferences.getString("balance","0.00")));
                    homeMenuIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((BaseActivity)getActivity()).openDrawer();
                        }
                    });
                }catch (Exception e){e.printStackTrace();}
            }
        },500);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView=layoutInflater.inflate(R.layout.fragment_inprogress, container,false);
        // These views are cached as soon as the view exists, so the delayed setup and the install
        // receiver can use them.
        walletLayout=(RelativeLayout) rootView.findViewById(R.id.header_wallet_layout);
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        inflater = LayoutInflater.from(getActivity());
        // The header is inflated with no parent and kept in a field, so it can be added to the
        // list and later removed from it.
        specialOffersLayout = inflater.inflate(R.layout.spl_offer_layout, null, false);
        splBtn = (Button) specialOffersLayout.findViewById(R.id.spl_offers_btn);
        return rootView;
    }

    /**
     * Fetches in-progress offers for the stored user "id", but only when "network_state" is true.
     * Otherwise the refresh spinner is stopped and the no-internet toast is shown.
     */
    private void loadOffers(){
        try{
            // "network_state" is read from preferences and defaults to false, so no request is
            // made when it was never stored.
            if(sharedPreferences.getBoolean("network_state",false)) {
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                // If no id is stored, an empty "id" is posted.
                params.put("id", sharedPreferences.getString("id", ""));
                new AuthUtils(getActivity()).getAuthHeaderClient(client).post(WebUrls.IN_PROGRESS, new AuthUtils(getActivity()).setExtraAuth(params), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String responseString="";
                        try {
                            // ResponseHelper turns the decoded body into the JSON text that is
                            // parsed below. If decoding throws, responseString stays empty, JSON
                            // parsing then throws, and the outer catch logs it.
                            responseString=new ResponseHelper(getActivity()).getJSON(new String(responseBody, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            // The spinner is stopped before parsing, so it stops even when the
                            // response cannot be parsed.
                            swipeContainer.setRefreshing(false);
                            JSONObject obj = new JSONObject(responseString);
                            // Only success == 1 updates the list. Any other value skips straight
                            // to the daily-popup check, and a missing "success" key throws.
                            switch (obj.getInt("success")) {
                                case 1:
                                    splOfferLink = obj.getString("spl_url");
                                    // An empty "spl_url" removes the header. If removing it
                                    // throws, the header is hidden instead and a new load is
                                    // started.
                                    if (splOfferLink.equals("")) {
                                        try {
                                            mListView.removeHeaderView(specialOffersLayout);
                                        } catch (Exception e) {
                                            specialOffersLayout.setVisibility(View.GONE);
                                            loadOffers();
                                            e.printStackTrace();
                                        }
                                    }
                                    JSONArray arr = obj.getJSONArray("response");
                                    sharedPreferences.edit().putString("refer_text", obj.getString("refer_earn")).commit();
                                    // Each load builds a new list, and the adapter is replaced
                                    // below, not updated.
                                    offersList = new ArrayList<Offer>();
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject jsonObject = arr.getJSONObject(i);
                                        Offer offer = new Offer();
                                        offer.setOfferId(jsonObject.getInt("off_id"));
                                        offer.setOfferName(jsonObject.getString("sponsor_name"));
                                        // Credits arrive as a string, so "2.5" becomes 2.5f. A
                                        // non-numeric value throws and the whole response is
                                        // dropped without touching the list.
                                        offer.setOfferValue(Float.parseFloat(jsonObject.getString("credits")));
                                        offer.setOfferDescription(jsonObject.getString("description1"));
                                        offer.setOfferDetailedDescription(jsonObject.getString("description3"));
                                        offer.setOfferImageUrl(jsonObject.getString("sponsors"));
                                        offer.setOfferSubtext(jsonObject.getString("description"));
                                        offer.setOfferExtraVal(jsonObject.getString("package_name"));
                                        offer.setOfferLink(jsonObject.getString("link"));
                                        JSONArray stepsArr = jsonObject.getJSONArray("steps");
                                        String[] steps = new String[stepsArr.length()];
                                        for (int j = 0; j < stepsArr.length(); j++) {
                                            // Each step is converted with toString, so a numeric
                                            // step such as 3 is stored as "3".
                                            steps[j] = stepsArr.get(j).toString();
                                        }
                                        offer.setOfferSteps(steps);
                                        // A type not matched below, such as "likenearn", leaves
                                        // the offer type unset.
                                        String type = jsonObject.getString("type");
                                        if(type.equals("clicknearn")){
                                            offer.setOfferType(Enums.offerTypes.CLICK);
                                        }else if(type.equals("install")){
                                            offer.setOfferType(Enums.offerTypes.INSTALL);
                                        }else if(type.equals("shareearn")){
                                            offer.setOfferType(Enums.offerTypes.SHARE);
                                        }else if(type.equals("register")){
                                            offer.setOfferType(Enums.offerTypes.REGISTER);
                                        }else if(type.equals("appretain")){
                                            offer.setOfferType(Enums.offerTypes.RETAIN);
                                        }
                                        // Because && binds tighter than ||, this keeps an offer
                                        // unless it is "likenearn" or an "install" offer whose
                                        // package is already on the device. For example, an
                                        // install offer with its app present is dropped, one with
                                        // the app absent is kept, and a "clicknearn" offer is
                                        // always kept.
                                        if(!(type.equals("likenearn")||type.equals("install")&&new PackageManagerUtils(getActivity()).isAppInstalled(jsonObject.getString("package_name")))){
                                            offersList.add(offer);
                                        }
                                    }
                                    adapter = new InProgressAdapter(getActivity(), offersList);
                                    mListView.setAdapter(adapter);
                                    // The progress wheel is hidden after the first successful
                                    // parse and stays hidden on later loads.
                                    progressBar.setVisibility(View.GONE);
                                    // Either the empty view or the list is shown, never both.
                                    if (offersList.size() != 0) {
                                        emptyView.setVisibility(View.GONE);
                                        mListView.setVisibility(View.VISIBLE);
                                    } else {
                                        emptyView.setVisibility(View.VISIBLE);
                                        mListView.setVisibility(View.GONE);
                                    }
                                    break;
                            }
                            // This runs after any response that has a "success" key, whatever its
                            // value. The flag is cleared first, so the popup appears once, and it
                            // is shared with HomeFragment.
                            if(sharedPreferences.getBoolean("daily_popup",false)){
                                sharedPreferences.edit().putBoolean("daily_popup",false).commit();
                                boolean isIndian = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("country_code","").equals("91");
                                startActivity(new Intent(getActivity(), PopUpActivity.class).putExtra("text",sharedPreferences.getString("popup_text",""))
                                        .putExtra("icon", isIndian?R.drawable.dialy_credits:R.drawable.dialy_credits2));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A 401 is passed to AuthUtils. Every other HTTP or network failure shows
                        // the no-internet toast. Either way the refresh spinner is stopped.
                        if (getActivity() == null)
                            return;
                        swipeContainer.setRefreshing(false);
                        if (statusCode == 401) {
                            new AuthUtils(getActivity()).on401Error();
                        } else {
                            new ToastUtils(getActivity()).showNoInternetToast();
                        }
                    }
                });
            }else{
                // When "network_state" is false, no request is made, but the spinner started by a
                // swipe or an install broadcast is still stopped.
                swipeContainer.setRefreshing(false);
                new ToastUtils(getActivity()).showNoInternetToast();
            }
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void onRefresh() {
        // Runs the same load as setup and the install receiver. Each call sends a new request.
        loadOffers();
    }
}
