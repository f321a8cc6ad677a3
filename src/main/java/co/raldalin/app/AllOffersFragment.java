/*
 * Shows a pull-to-refresh grid of offers fetched from the server, with a banner ad loaded beneath
 * it. Setup waits half a second after the activity is created. That delayed task wires the refresh
 * and scroll listeners, reads preferences and makes the first loadOffers call. loadOffers posts
 * the user id and SDK level, parses the JSON reply into Offer objects, drops offers that should
 * not be shown, and puts a fresh OffersAdapter on the grid. A broadcast with action "install"
 * stays registered for the fragment's whole lifetime; it clears the list and triggers another
 * load.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import co.raldalin.app.adapters.OffersAdapter;
import co.raldalin.app.datamodels.Enums;
import co.raldalin.app.datamodels.Offer;
import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.PackageManagerUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AllOffersFragment extends Fragment {

    GridView mGridView;
    private SharedPreferences sharedPreferences;
    View rootView;
    /**
     * Holds the offers shown in the grid. Each successful load replaces it with a new list instead
     * of filling the old one, and a new adapter is built from that list.
     */
    ArrayList<Offer> offersList;
    private AdView adView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Runs on any broadcast with action "install": it empties the grid, shows the spinner and
     * starts a reload. That reload leaves out install offers whose package is now present on the
     * device.
     */
    private BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                mSwipeRefreshLayout.setRefreshing(true);
                // Clearing first empties the adapter's backing list, so stale offers disappear at
                // once while the network request is still running.
                offersList.clear();
                loadOffers();
                ((OffersAdapter) mGridView.getAdapter()).notifyDataSetChanged();

            } catch (Exception e) {
            }
        }
    };

    @Override
    public void onDestroy() {

        // Pairs with the registration in onCreate. The receiver is registered on the activity, so
        // it has to be removed when the fragment is destroyed.
        getActivity().unregisterReceiver(installReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Registered in onCreate rather than onCreateView, so it stays active across view
        // recreation until onDestroy.
        getActivity().registerReceiver(installReceiver, new IntentFilter("install"));
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_all_offers, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        mGridView = (GridView) rootView.findViewById(R.id.offers_gridview);

        adView = (AdView) rootView.findViewById(R.id.adView);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Everything in this task runs 500 ms after the activity exists. loadOffers reads
        // sharedPreferences, which is only assigned here, so loads depend on this task having run
        // first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // A pull turns the spinner on explicitly, and every path through
                            // loadOffers turns it off again.
                            mSwipeRefreshLayout.setRefreshing(true);
                            loadOffers();
                        }
                    });

                    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

                    mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            // Image loading pauses only during a fling, so thumbnails are not
                            // fetched for rows that fly past. It resumes on idle or on touch
                            // scrolling.
                            if (scrollState == SCROLL_STATE_FLING) {
                                ImageLoader.getInstance().pause();
                            } else {
                                ImageLoader.getInstance().resume();
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        }
                    });
                    loadOffers();
                } catch (Exception e) {
                }
            }
        }, 500);
    }

    /**
     * Fetches offers only when the stored "network_state" flag is true; otherwise it takes the
     * offline branch. Success, failure and offline all hide the progress bar and stop the refresh
     * spinner.
     */
    private void loadOffers() {

        if (sharedPreferences.getBoolean("network_state", false)) {

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();

            // An empty id is sent when none has been stored. The SDK level goes along as
            // "version".
            params.put("id", sharedPreferences.getString("id", ""));
            params.put("version", Build.VERSION.SDK_INT);

            // AuthUtils adds auth headers to the client and extra auth fields to the parameters
            // before the post to WebUrls.OFFERS.
            new AuthUtils(getActivity()).getAuthHeaderClient(client).post(WebUrls.OFFERS,
                    new AuthUtils(getActivity()).setExtraAuth(params), new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            // A new banner ad is requested on every successful reply, before the
                            // body is parsed.
                            AdRequest adRequest = new AdRequest.Builder()

                                    .build();

                            adView.loadAd(adRequest);

                            String content = null;
                            try {
                                // The body is decoded as UTF-8 and passed through
                                // ResponseHelper.getJSON. A null result skips parsing but still
                                // clears the progress indicators below.
                                content = new ResponseHelper(getActivity()).getJSON(new String(responseBody, "UTF-8"));
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }

                            if (content != null) {
                                try {
                                    JSONObject response = new JSONObject(content);

                                    // Only a reply whose success field is 1 changes the grid. Any
                                    // other value leaves the previous adapter in place.
                                    if (response.getInt("success") == 1) {

                                        JSONArray offers = response.getJSONArray("response");
                                        String inviteText = response.getString("invite_text");

                                        // The invite and refer-and-earn texts are cached in
                                        // preferences as "invite_text" and "refer_text". commit
                                        // writes them synchronously.
                                        sharedPreferences.edit()
                                                .putString("refer_text", response.getString("refer_earn"))
                                                .putString("invite_text", inviteText)
                                                .commit();

                                        offersList = new ArrayList<Offer>();

                                        for (int i = 0; i < offers.length(); i++) {

                                            Offer offer = new Offer();
                                            JSONObject offerObject = offers.getJSONObject(i);

                                            offer.setOfferId(offerObject.getInt("off_id"));
                                            offer.setOfferName(offerObject.getString("sponsor_name"));

                                            // credits arrives as a string and is parsed to float,
                                            // so "2.5" becomes 2.5f. A non-numeric value throws;
                                            // the catch below then abandons the whole list and
                                            // keeps the old adapter.
                                            offer.setOfferValue(Float.parseFloat(offerObject.getString("credits")));

                                            offer.setOfferDescription(offerObject.getString("description1"));

                                            offer.setOfferDetailedDescription(offerObject.getString("description3"));

                                            offer.setOfferImageUrl(offerObject.getString("sponsors"));

                                            offer.setOfferSubtext(offerObject.getString("description"));

                                            offer.setOfferExtraVal(offerObject.getString("package_name"));

                                            offer.setOfferLink(offerObject.getString("link"));

                                            // Each step is stored through toString, so numbers or
                                            // nested objects in the steps array become their JSON
                                            // text.
                                            JSONArray offerSteps = offerObject.getJSONArray("steps");

                                            String[] steps = new String[offerSteps.length()];

                                            for (int j = 0; j < offerSteps.length(); j++) {
                                                steps[j] = offerSteps.get(j).toString();
                                            }

                                            offer.setOfferSteps(steps);

                                            // A type outside these five leaves the offer type
                                            // unset. "likenearn" is one such type, but it is never
                                            // added to the list.
                                            String type = offerObject.getString("type");
                                            if (type.equals("clicknearn")) {
                                                offer.setOfferType(Enums.offerTypes.CLICK);
                                            } else if (type.equals("install")) {
                                                offer.setOfferType(Enums.offerTypes.INSTALL);
                                            } else if (type.equals("shareearn")) {
                                                offer.setOfferType(Enums.offerTypes.SHARE);
                                            } else if (type.equals("register")) {
                                                offer.setOfferType(Enums.offerTypes.REGISTER);
                                            } else if (type.equals("appretain")) {
                                                offer.setOfferType(Enums.offerTypes.RETAIN);
                                            }

                                            // Skip "likenearn" offers and install offers whose app is already installed
                                            if ((!type.equals("likenearn") && !type.equals("install")) || (type.equals("install") &&
                                                    !new PackageManagerUtils(getActivity()).isAppInstalled(offerObject.getString("package_name")))) {
                                                // For example, an "install" offer whose package is
                                                // already present is skipped, an "install" offer
                                                // whose package is absent is added, and a "register"
                                                // offer is always added.
                                                offersList.add(offer);
                                            }
                                        }


                                        // Setting a new adapter on each successful load also
                                        // redraws the grid, so no separate notify call is needed.
                                        mGridView.setAdapter(new OffersAdapter(getActivity(), offersList));
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            rootView.findViewById(R.id.offer_progressbar).setVisibility(View.GONE);

                            mSwipeRefreshLayout.setRefreshing(false);

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                            // The reply can arrive after the fragment has been detached. Returning
                            // early avoids touching views and an activity that are gone.
                            if (getActivity() == null)
                                return;
                            rootView.findViewById(R.id.offer_progressbar).setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                            // HTTP 401 goes to AuthUtils.on401Error; every other failure shows the
                            // no-internet toast.
                            if (statusCode == 401) {
                                new AuthUtils(getActivity()).on401Error();
                            } else {
                                new ToastUtils(getActivity()).showNoInternetToast();
                            }
                        }
                    }
            );
        } else {
            rootView.findViewById(R.id.offer_progressbar).setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
            new ToastUtils(getActivity()).showNoInternetToast();
        }
    }

    /**
     * Public hook that reloads the banner. The request is posted to the UI thread, so callers on
     * any thread can use it.
     */
    public void refreshAd() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AdRequest adRequest = new AdRequest.Builder()

                        .build();

                adView.loadAd(adRequest);
            }
        });
    }
}
