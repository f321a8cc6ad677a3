/*
 * Runs a rewarded-video screen that shows a play button only while the stored daily video count is
 * positive and at least one of two ad networks, AdColony or Vungle, has an ad ready. After the
 * view exists, a task delayed by 100 ms fills the prompt, registers a Vungle listener, configures
 * AdColony when "videos" is above zero, and 5 s later starts polling availability through
 * tryForAds. A completed view from either network calls postBackToServer, which reports it, stores
 * the server's new "video_count" under "videos" and redraws the button or a message. The flags
 * adColonyAvailable and vungleAvailable are shared by the SDK listeners, the polling and the click
 * handler.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ResponseHelper;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import org.apache.http.Header;
import org.json.JSONObject;

public class VideoFragment extends Fragment implements AdColonyAdAvailabilityListener, AdColonyV4VCListener, AdColonyAdListener {

    private final String APP_ID = "YOUR_ADCOLONY_APP_ID";
    private final String ZONE_ID = "YOUR_ADCOLONY_ZONE_ID";
    View rootView;
    final VunglePub vunglePub = VunglePub.getInstance();
    private ProgressDialog dialog;
    private SharedPreferences sharedPreferences;
    /**
     * Counts failed availability polls in tryForAds; once it reaches 10 the screen gives up and
     * shows the unavailable message.
     */
    private int retry = 0;
    /**
     * Counts postback attempts that got no HTTP response (status 0); at most 3 are retried, and it
     * returns to 0 only after a successful response.
     */
    private int postBackRetry = 0;
    /**
     * Set from the zone status in onActivityCreated and then overwritten by
     * onAdColonyAdAvailabilityChange.
     */
    private boolean adColonyAvailable;
    /**
     * Refreshed from vunglePub.isAdPlayable() on every poll in tryForAds.
     */
    private boolean vungleAvailable;


    @Override
    public void onResume() {
        // Both ad SDKs are resumed and paused together with the fragment so playback state follows
        // the screen.
        super.onResume();
        AdColony.resume(getActivity());
        vunglePub.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        AdColony.pause();
        vunglePub.onPause();
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd adColonyAd) {

    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd) {

    }


    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward adColonyV4VCReward) {

        // Only a successful reward reports the view. The play button, made unclickable when the ad
        // was shown, becomes clickable again inside postBackToServer.
        if (adColonyV4VCReward.success()) {
            // post back to server
            postBackToServer();
        }


    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Handler handler = new Handler();

        // The whole setup runs inside one try, so any exception, for example from getActivity()
        // after the fragment is detached or from getVersion, hides the play button and shows the
        // generic "No videos available" message. rootView is already set, because onCreateView
        // runs before onActivityCreated.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    String videoPromptText = sharedPreferences.getString("video_text", "");
                    ((TextView) rootView.findViewById(R.id.text_info)).setText(videoPromptText);

                    vunglePub.addEventListeners(new EventListener() {
                        @Override
                        public void onAdStart() {

                        }

                        @Override
                        public void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked) {
                            ((TextView) rootView.findViewById(R.id.coming_soon)).setText("Please wait...");
                            // Only a fully watched ad reported while the fragment is still
                            // attached counts. runOnUiThread keeps postBackToServer and its view
                            // changes on the UI thread.
                            if (wasSuccessfulView && isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        postBackToServer();
                                    }
                                });

                            }
                        }


                        @Override
                        public void onAdUnavailable(String reason) {

                        }

                        @Override
                        public void onAdPlayableChanged(boolean isAdPlayable) {

                        }

                        @Override
                        public void onVideoView(boolean b, int i, int i1) {

                        }


                    });


                    // A missing count defaults to 0, so without a stored value the "no more
                    // videos" message is shown and AdColony is never configured.
                    int dailyVideos = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getInt("videos", 0);
                    if (dailyVideos > 0) {

                        //register ads
                        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        // The client options string reads like "version:1.2,store:google", with
                        // the version name taken from getVersion.
                        AdColony.configure(getActivity(), "version:" + getVersion() + ",store:google", APP_ID, ZONE_ID);
                        AdColony.addAdAvailabilityListener(VideoFragment.this);
                        AdColony.addV4VCListener(VideoFragment.this);

                        // try for ads
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tryForAds();
                            }
                        }, 5000);

                    } else {
                        rootView.findViewById(R.id.play_video_btn).setVisibility(View.GONE);
                        rootView.findViewById(R.id.coming_soon).setVisibility(View.VISIBLE);
                        ((TextView) rootView.findViewById(R.id.coming_soon)).setText("Oops! No more videos available for today. Please come back tomorrow");

                    }

                    // Seeds the AdColony flag from the zone's current status. This runs even when
                    // the daily count is zero.
                    adColonyAvailable = AdColony.statusForZone(ZONE_ID).equals("active");


                } catch (Exception e) {
                    rootView.findViewById(R.id.play_video_btn).setVisibility(View.GONE);
                    rootView.findViewById(R.id.coming_soon).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.coming_soon)).setText("No videos available. Please try again later.");
                }

            }
        }, 100);


    }

    /**
     * Polls until either network has an ad or 10 checks have failed. Trace: the first call comes
     * at 5 s with retry 0, and each failure adds 1 and reschedules after 3 s. The call with retry
     * 9 fails at 32 s, so the call at 35 s finds retry 10 and shows the message.
     */
    private void tryForAds() {
        if (retry < 10) {
            vungleAvailable = vunglePub.isAdPlayable();
            // enable play button only when ads available
            if (adColonyAvailable || vungleAvailable) {

                rootView.findViewById(R.id.play_video_btn).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.coming_soon).setVisibility(View.GONE);

                // The listener is attached again on each successful poll, replacing the previous
                // one.
                rootView.findViewById(R.id.play_video_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

                        // Chooses which network goes first by the parity of the stored count, with
                        // 1 as the default. For example, videos = 4 gives 0, so Vungle is tried
                        // first; videos = 3 gives 1, so AdColony is tried first. The preference
                        // therefore changes whenever the stored count changes.
                        switch (sharedPreferences.getInt("videos", 1) % 2) {
                            case 0:
                                if (vungleAvailable) {
                                    vunglePub.playAd();

                                } else if (adColonyAvailable) {
                                    AdColonyV4VCAd ad = new AdColonyV4VCAd(ZONE_ID).withListener(VideoFragment.this);
                                    ad.show();
                                    // Blocks repeated taps while the ad plays; postBackToServer
                                    // makes the button clickable again.
                                    rootView.findViewById(R.id.play_video_btn).setClickable(false);

                                }
                                break;
                            case 1:
                                if (adColonyAvailable) {
                                    AdColonyV4VCAd ad = new AdColonyV4VCAd(ZONE_ID).withListener(VideoFragment.this);
                                    ad.show();
                                    rootView.findViewById(R.id.play_video_btn).setClickable(false);
                                } else if (vungleAvailable) {
                                    vunglePub.playAd();
                                    rootView.findViewById(R.id.play_video_btn).setClickable(false);
                                }
                                break;
                        }

                    }
                });


            } else {
                retry++;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tryForAds();
                    }
                }, 3000);
            }
        } else {
            rootView.findViewById(R.id.play_video_btn).setVisibility(View.GONE);
            rootView.findViewById(R.id.coming_soon).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.coming_soon)).setText("No videos available. Please try again later.");
        }
    }


    /**
     * Returns the installed versionName for AdColony.configure. A missing package becomes a
     * RuntimeException, which the try in onActivityCreated catches.
     */
    private String getVersion() {
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The zone argument is ignored, so any zone's change updates the single flag. The flag is
     * written on the UI thread, and failures, such as a null activity after detach, are swallowed.
     */
    @Override
    public void onAdColonyAdAvailabilityChange(final boolean available, String zone_id) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        adColonyAvailable = available;


                    } catch (Exception e) {

                    }

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Sends the view report only when "network_state" is true; otherwise nothing is sent and no
     * view changes.
     */
    private void postBackToServer() {
        try {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            if (sharedPreferences.getBoolean("network_state", false)) {

                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                // The id comes from the field preferences set in onCreateView, not from the local
                // copy above.
                params.put("id", this.sharedPreferences.getString("id", ""));
                params.put("version", Build.VERSION.SDK_INT);

                // Re-enabled before the request is sent, so a failed request does not leave the
                // button locked.
                rootView.findViewById(R.id.play_video_btn).setClickable(true);
                // AuthUtils adds auth headers to the client and extra auth fields to the params
                // before the POST to VIDEO_POSTBACK.
                new AuthUtils(getActivity()).getAuthHeaderClient(client).post(WebUrls.VIDEO_POSTBACK, new AuthUtils(getActivity()).setExtraAuth(params), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        JSONObject jsonObject;


                        try {
                            // The body is decoded as UTF-8 and passed through
                            // ResponseHelper.getJSON before parsing.
                            jsonObject = new JSONObject(new ResponseHelper(getActivity()).getJSON(new String(responseBody, "UTF-8")));
                            // Any value other than 1 leaves the stored count and the screen
                            // unchanged.
                            if (jsonObject.getInt("success") == 1) {
                                postBackRetry = 0;
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                                SharedPreferences.Editor editor = sharedPreferences.edit();

                                int dailyVideos = jsonObject.getInt("video_count");

                                // The server's count replaces the local one. It decides both the
                                // check in onActivityCreated and the network parity in the click
                                // handler.
                                editor.putInt("videos", dailyVideos);
                                editor.commit();

                                // show layout
                                if (jsonObject.getInt("video_count") > 0) {
                                    // For example, video_count 2 with Vungle ready shows the
                                    // button, and video_count 0 shows the "come back tomorrow"
                                    // message.
                                    if (adColonyAvailable || vungleAvailable) {
                                        rootView.findViewById(R.id.play_video_btn).setVisibility(View.VISIBLE);
                                        rootView.findViewById(R.id.coming_soon).setVisibility(View.GONE);

                                    } else {

                                        rootView.findViewById(R.id.play_video_btn).setVisibility(View.GONE);
                                        rootView.findViewById(R.id.coming_soon).setVisibility(View.VISIBLE);
                                        ((TextView) rootView.findViewById(R.id.coming_soon)).setText("No videos available. Please try again later.");
                                    }
                                } else {

                                    rootView.findViewById(R.id.play_video_btn).setVisibility(View.GONE);
                                    rootView.findViewById(R.id.coming_soon).setVisibility(View.VISIBLE);
                                    ((TextView) rootView.findViewById(R.id.coming_soon)).setText(" Oops! No more videos available for today. Please come back tomorrow");

                                }


                            }

                        } catch (Exception e) {
                            // Parse errors and missing keys are only logged.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Only status 0, meaning no HTTP response, is retried, 3 s apart; other
                        // failure codes are dropped.
                        if (statusCode == 0 && postBackRetry < 3) {
                            postBackRetry++;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    postBackToServer();
                                }
                            }, 3000);
                        }
                    }

                });
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Caches the inflated view that every later findViewById call in this class goes through.
        rootView = inflater.inflate(R.layout.fragment_video, container, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return rootView;
    }


}
