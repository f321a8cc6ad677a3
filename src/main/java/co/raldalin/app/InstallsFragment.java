/*
 * Displays a list of offers handed in through the fragment arguments, and swaps in an empty-state
 * panel when that list has no items. The panel's button posts a subscription to new-offer
 * notifications for the user whose id and mobile are kept in default shared preferences. That
 * request only goes out when the stored network flag is set. Pulling to refresh reloads nothing
 * here; it sends a broadcast with action "refresh" and leaves the reload to whoever receives it.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import co.raldalin.app.adapters.OffersAdapter;
import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;

public class InstallsFragment extends Fragment {

    ListView mListView;

    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Shown instead of the refresh layout when the adapter starts with no items.
     */
    RelativeLayout emptyView;
    Button notifyBtn;

    View rootView;
    /**
     * Default preferences, read only when the button is tapped: the network flag first, then the
     * user id and mobile.
     */
    protected SharedPreferences sharedPreferences;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container itself.
        rootView = inflater.inflate(R.layout.fragment_installs, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        mListView = (ListView) rootView.findViewById(R.id.offers_listview);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.empty_view);
        notifyBtn = (Button) rootView.findViewById(R.id.get_notified);

        // The "offers" argument must be present and must be a serialized ArrayList. It is cast raw
        // and passed straight to the adapter, so the list shows exactly what the creator put in
        // the bundle and never fetches offers itself.
        mListView.setAdapter(new OffersAdapter(getActivity(), (ArrayList) getArguments().getSerializable("offers")));
        // The empty check runs once, at view creation. The adapter is not observed afterwards, so
        // later changes to its data will not switch the empty view back on or off.
        if (mListView.getAdapter().getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }

        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity()
                        .getApplicationContext());

        notifyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // When "network_state" is false or absent, no request is built and only the
                // no-internet toast appears.
                if (sharedPreferences.getBoolean("network_state", false)) {
                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams params = new RequestParams();
                    // A missing id or mobile is sent as an empty string rather than blocking the
                    // request.
                    params.put("id", sharedPreferences.getString("id", ""));
                    params.put("mobile",
                            sharedPreferences.getString("mobile", ""));
                    // The value 1 and the type "new_offers" are fixed, so every tap sends the same
                    // payload.
                    params.put("value", 1);
                    params.put("type", "new_offers");
                    // Both the client and the params pass through AuthUtils before the post, using
                    // two separate AuthUtils instances.
                    new AuthUtils(getActivity()).getAuthHeaderClient(client).post(
                            WebUrls.SAVE_NOTIFICATIONS,
                            new AuthUtils(getActivity()).setExtraAuth(params),
                            new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers,
                                                      byte[] responseBody) {
                                    // The button is hidden before the activity check, so once the
                                    // server has answered the subscription cannot be sent again
                                    // from this view.
                                    notifyBtn.setVisibility(View.GONE);
                                    // The reply can arrive after the fragment has detached.
                                    // getActivity() is then null and a Toast could not be built.
                                    if (getActivity() == null)
                                        return;
                                    Toast.makeText(
                                            getActivity(),
                                            "Thank you! You will be notified when new offers are added.",
                                            Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers,
                                                      byte[] responseBody, Throwable error) {
                                    // When Http response code is '401'

                                    if (getActivity() == null)
                                        return;
                                    // A 401 is handed to AuthUtils.on401Error. Any other failing
                                    // status shows the no-internet toast.
                                    if (statusCode == 401)
                                        new AuthUtils(getActivity())
                                                .on401Error();
                                    else
                                        new ToastUtils(getActivity())
                                                .showNoInternetToast();

                                }
                            });
                } else
                    new ToastUtils(getActivity()).showNoInternetToast();
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only the broadcast is sent. The refresh spinner is not stopped anywhere in this
                // class.
                getActivity().sendBroadcast(new Intent("refresh"));
            }
        });

        return rootView;

    }


}
