/*
 * Shows four toggles for notification preferences, loads their state from a server, and sends each
 * change back. onCreateView binds the toggles and preferences. 400 ms later, loadNotifToggles
 * posts "id" and "mobile" to VIEW_NOTIFICATIONS, and the toggle listeners are attached. Each
 * toggle change then posts its type name and 1 or 0 to SAVE_NOTIFICATIONS. Both requests are
 * replaced by a no-internet toast when the stored "network_state" is false. A 401 reply is handed
 * to AuthUtils.on401Error.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    View rootView;
    /**
     * Each toggle's view id selects the "type" name that sendToServer sends, and the JSON key that
     * loadNotifToggles reads.
     */
    ToggleButton referralCredits, newOffers, dailyCredits, offerCredits;
    /**
     * Set in onCreateView; both request methods read it, so neither may run before onCreateView.
     */
    private SharedPreferences sharedPreferences;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs 400 ms later on this thread, after onCreateView has set the toggle fields, unless
        // the screen is gone by then. Listeners are attached once the load request has been started.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                loadNotifToggles();
                dailyCredits.setOnCheckedChangeListener(NotificationsFragment.this);
                newOffers.setOnCheckedChangeListener(NotificationsFragment.this);
                referralCredits.setOnCheckedChangeListener(NotificationsFragment.this);
                offerCredits.setOnCheckedChangeListener(NotificationsFragment.this);
            }
        }, 400);
    }

    protected void loadNotifToggles() {
        // A false or missing "network_state" skips the request entirely.
        if (sharedPreferences.getBoolean("network_state", false)) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("id", sharedPreferences.getString("id", ""));
            params.put("mobile", sharedPreferences.getString("mobile", ""));

            // The client gets auth headers and the params get extra auth fields; the request is
            // sent with both.
            client = new AuthUtils(getActivity()).getAuthHeaderClient(client);
            RequestParams authReqParams = new AuthUtils(getActivity()).setExtraAuth(params);
            client.post(WebUrls.VIEW_NOTIFICATIONS, authReqParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = null;
                    try {
                        // The body is decoded as UTF-8 and passed through ResponseHelper.getJSON;
                        // a null result leaves the toggles unchanged.
                        response = new ResponseHelper(getActivity()).getJSON(new String(responseBody, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (response != null) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // Only success == 1 updates the toggles; otherwise they keep their
                            // layout state. A missing "success" key throws and is caught below.
                            if (json.getInt("success") == 1) {
                                try {
                                    // Each field equal to 1 checks its toggle and any other value
                                    // unchecks it. The listeners are attached before this response
                                    // arrives, so a call that changes a toggle's state fires
                                    // onCheckedChanged and posts that value to SAVE_NOTIFICATIONS.
                                    // A missing key stops the remaining toggles, while those
                                    // already set keep their new state.
                                    dailyCredits.setChecked(json.getInt("daily_credits") == 1);
                                    offerCredits.setChecked(json.getInt("offers_credit") == 1);
                                    newOffers.setChecked(json.getInt("new_offers") == 1);
                                    referralCredits.setChecked(json.getInt("referal_credits") == 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Once the screen is gone nothing is shown. A 401 goes to on401Error. Any other
                    // failure, whatever the cause, shows the no-internet toast.
                    if (getActivity() == null) return;
                    if (statusCode == 401) {
                        new AuthUtils(getActivity().getApplicationContext()).on401Error();
                    } else {
                        new ToastUtils(getActivity()).showNoInternetToast();
                    }
                }
            });
        } else {
            // Without a network, the toggles keep their layout defaults.
            new ToastUtils(getActivity()).showNoInternetToast();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Loaded here, before the delayed load reads it.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        dailyCredits = (ToggleButton) rootView.findViewById(R.id.toggle_daily_credits);
        newOffers = (ToggleButton) rootView.findViewById(R.id.toggle_new_offers);
        offerCredits = (ToggleButton) rootView.findViewById(R.id.toggle_offers_credits);
        referralCredits = (ToggleButton) rootView.findViewById(R.id.toggle_referal_credits);
        return rootView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Called both for user taps and for programmatic setChecked calls that change the state.
        sendToServer(buttonView.getId(), isChecked);
    }

    /**
     * Sends one preference change: the user's "id" and "mobile", "value" 1 when checked or 0 when
     * not, and the "type" chosen from the toggle's view id.
     */
    private void sendToServer(int id, boolean isChecked) {
        if (sharedPreferences.getBoolean("network_state", false)) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("id", sharedPreferences.getString("id", ""));
            params.put("mobile", sharedPreferences.getString("mobile", ""));
            params.put("value", isChecked ? 1 : 0);
            // Only these four toggles register this listener; any other id would send no "type".
            switch (id) {
                case R.id.toggle_daily_credits:
                    params.put("type", "daily_credits");
                    break;
                case R.id.toggle_new_offers:
                    params.put("type", "new_offers");
                    break;
                case R.id.toggle_offers_credits:
                    params.put("type", "offers_credit");
                    break;
                case R.id.toggle_referal_credits:
                    params.put("type", "referal_credits");
                    break;
            }

            client = new AuthUtils(getActivity()).getAuthHeaderClient(client);
            RequestParams authReqParams = new AuthUtils(getActivity()).setExtraAuth(params);
            // The success body is not read; the toggle already shows the new state.
            client.post(WebUrls.SAVE_NOTIFICATIONS, authReqParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Handles failure the same way as the load request: nothing if the screen is
                    // gone, on401Error for a 401, and the toast otherwise.
                    if (getActivity() == null) return;
                    if (statusCode == 401) {
                        new AuthUtils(getActivity().getApplicationContext()).on401Error();
                    } else {
                        new ToastUtils(getActivity()).showNoInternetToast();
                    }
                }
            });
        } else {
            // Without a network, the change is not sent, and the toggle keeps the state the user
            // gave it.
            new ToastUtils(getActivity()).showNoInternetToast();
        }
    }
}
