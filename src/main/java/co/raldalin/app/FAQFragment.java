/*
 * Shows a static FAQ as HTML in a WebView, picking one of two built-in texts by the saved country
 * code. onCreateView inflates the layout and looks up the scroll container, progress wheel and
 * WebView. onActivityCreated then posts a delayed task that loads the chosen text, reveals the
 * scroll container and hides the wheel. The views must be found in onCreateView before that task
 * runs, because it uses the fields directly. No network request is made; all the content is built
 * into the fragment.
 */
package co.raldalin.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;

import co.raldalin.app.customviews.MaterialishProgressWheel;

/**
 * Extends the support-library Fragment, so it is hosted by a FragmentActivity through the support
 * fragment manager.
 */
public class FAQFragment extends Fragment {

    /**
     * Inflated once per onCreateView call and returned as the fragment's view.
     */
    private View rootView;
    /**
     * Filled in onCreateView; the delayed task reads preferences again itself rather than through
     * this field.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Holds the FAQ and is made visible only after the HTML is loaded; its visibility before that
     * comes from the layout.
     */
    ScrollView faqMain;
    /**
     * Set to GONE once the content is in place; its state before that comes from the layout.
     */
    MaterialishProgressWheel progressBar;
    /**
     * Renders whichever HTML string is chosen; the only links in either string are mailto links,
     * which need no base URL.
     */
    WebView faqContent;
    /**
     * FAQ text used when the saved country_code contains "91". It is one ordered list whose items
     * are questions, each followed by a nested unordered list of answers, with inline padding of 0
     * 15px and <br> spacers. Its redemption answer and account wording differ from rowHtmlString,
     * and the other answers are nearly identical, so a change to a shared answer has to be made in
     * both strings.
     */
    protected String indianHtmlString = "<ol style=\"padding: 0 15px;\"> <li>What is Raldalin?</li> <ul style=\"padding: 0 15px;\"> <li>Raldalin is an easy-to-use app that helps you earn free cash rewards for downloading fun apps/games, watching videos and completing simple tasks.</li> </ul><br> <li>How does Raldalin work?</li> <ul style=\"padding: 0 15px;\"> <li>Download Raldalin app from Google Play store onto your mobile device</li> <li>Open Raldalin app and Register.</li> <li>You can now download, install and play our free sponsored apps and games, watch videos to earn credits.</li> <li>Redeem credits for Free Mobile Recharge, Paytm Cash, Amazon credits..</li> </ul><br> <li>What should I do after downloading the offer apps?</li> <ul style=\"padding: 0 15px;\"> <li>In order to increase your chances to get the reward you must use the game/app for atleast 10-15 mins per day for 3 days. Always follow the details mentioned in the offers section. Failing to do so will bring down your chance of getting the credits.</li> </ul><br> <li>Can anybody use Raldalin app?</li> <ul style=\"padding: 0 15px;\"> <li>System requirements for using Raldalin app : Android OS 4.0 or higher.</li> </ul> <br><li>Can I earn credits on different devices using the same account?</li> <ul style=\"padding: 0 15px;\"> <li>Yes, make sure to sign in with the same account on the devices you use. However you are limited to 2 devices signed in with the same account at any given time. If we notice any fraudulent activity with your device your account will be banned. Also each device cannot have more than 2 accounts.</li> </ul><br> <li>I downloaded an app but  I didn’t get my credits!</li> <p>Here are Few different reasons for this:</p> <ul style=\"padding: 0 15px;\"> <li>You didn’t download the app  through Raldalin app.</li> <li>You didn’t spend enough time using the app after downloading it. Some offers require users to spend some time using the app.</li> <li>You have downloaded the app previously. You will not be rewarded again for reinstalling the same app you have downloaded before on the same device.</li> <li>Some offers may require you to register, reach a certain level or use the app for a certain amount of time. Make sure to read the offer description carefully.</li> <li>Sometimes credit payout can be delayed due to technical issues.</li> </ul> <br><p>If you still need help, feel free to send us an email with your registered mobile number at <a href=\"mailto:help@support.example\">help@support.example</a></p> <li>Some of the apps I downloaded cannot run on my device! How do I get my credits?</li> <ul style=\"padding: 0 15px;\"> <li>We are very sorry you are having difficulty! Some apps might not be compatible with all devices. If the app cannot run on your device, unfortunately you will not get the credits.</li> </ul><br> <li>How to redeem Raldalin credits?</li> <ul style=\"padding: 0 15px;\"> <li>Once you have enough credits, you can go to “Redeem” section in the Menu and choose the option you want to exchange your credits for. For security reasons, it can take up to 48 hours to process your redemption.</li> </ul><br> <li>How to invite friends in order to earn free credits?</li> <ul style=\"padding: 0 15px;\"> <li>- Share your referral link with your friends via Facebook/Twitter/Email/SMS. Your friends need to download the Raldalin app from your referral link. Make sure your friends sign in.Once the invitation process is completed, you will receive credits for each friend you invited. Please note all the installations must be first time, if your friend has previously installed Raldalin and tries to install it again, you will not be eligible for referral credits.</li> </ul><br> <li>I shared Raldalin app via Facebook/Twitter/SMS/Email but I didn't get my credits!</li> <ul style=\"padding: 0 15px;\"> <li>- Sharing is just the first step. Your friends must register on Raldalin app and verify their mobile numbers and complete the referral process by participating in at least one offer. Once it's completed, you should receive your free credits. If you experience any issues feel free to email us on <a href=\"mailto:help@support.example\">help@support.example.</a></li> </ul><br> <li>How to transfer my credits to a new device or if I upgrade my platform?</li> <ul style=\"padding: 0 15px;\"> <li>- Your credits will remain the same as long as you log in to your registered Raldalin account.</li> </ul> <br><li>When will you add new apps to Raldalin app? I want to earn more credits!</li> <ul style=\"padding: 0 15px;\"> <li>- We are adding new apps all the time. Follow us on Facebook to get the latest information about Raldalin offers, contests and updates.</li> </ul> <li>The page is loading very slowly.</li> <ul> <li>- We recommend using Raldalin over WiFi connection. There may be latency issues if you use it over a slower 3G or 4G connection.</li> </ul> <br><li>I saw a cool app with lots of credits but now I can't find it. Help!</li> <ul style=\"padding: 0 15px;\"> <li>- Some offers are available for a limited time, so when you see a great offer, don't wait until it's too late!</li> </ul> <p>For any other assistance feel free to email us on <a href=\"mailto:help@support.example\">help@support.example.</a></p> </ol>";
    /**
     * FAQ text for every other country_code, including an absent one, which reads as the empty
     * default. It has the same structure as indianHtmlString, with a different redemption list and
     * different sign-in wording in the account and referral answers. Some <br> spacers and padding
     * styles sit in different places from the other string, so the two do not render with
     * identical spacing.
     */
    protected String rowHtmlString = "<ol style=\"padding: 0 15px;\"> <li>What is Raldalin?</li> <ul style=\"padding: 0 15px;\"> <li>Raldalin is an easy-to-use app that helps you earn free cash rewards for downloading fun apps/games, watching videos and completing simple tasks.</li> </ul><br> <li>How does Raldalin work?</li> <ul style=\"padding: 0 15px;\"> <li>Download Raldalin app from Google Play store onto your mobile device</li> <li>Open Raldalin app and Register.</li> <li>You can now download, install and play our free sponsored apps and games, watch videos to earn credits.</li> <li>Redeem credits for Amazon and PayPal cash rewards.</li> </ul><br> <li>What should I do after downloading the offer apps?</li> <ul style=\"padding: 0 15px;\"> <li>In order to increase your chances to get the reward you must use the game/app for atleast 10-15 mins per day for 3 days. Always follow the details mentioned in the offers section. Failing to do so will bring down your chance of getting the credits.</li> </ul><br> <li>Can anybody use Raldalin app?</li> <ul style=\"padding: 0 15px;\"> <li>System requirements for using Raldalin app : Android OS 4.0 or higher.</li> </ul><br> <li>Can  I earn credits on different devices using the same Google + or Facebook sign -in?</li> <ul style=\"padding: 0 15px;\"> <li>Yes, make sure to sign in with the same Google+/Facebook account on the devices you use. However you are limited to 2 devices signed in with the same Google+/Facebook account at any given time. If we notice any fraudulent activity with your device your account will be banned. Also each device cannot have more than 2 accounts.</li> </ul><br> <li>I downloaded an app but  I didn’t get my credits!</li> <p>Here are Few different reasons for this:</p> <ul style=\"padding: 0 15px;\"> <li>You didn’t download the app  through Raldalin app.</li> <li>You didn’t spend enough time using the app after downloading it. Some offers require users to spend some time using the app.</li> <li>You have downloaded the app previously. You will not be rewarded again for reinstalling the same app you have downloaded before on the same device.</li> <li>Some offers may require you to register, reach a certain level or use the app for a certain amount of time. Make sure to read the offer description carefully.</li> <li>Sometimes credit payout can be delayed due to technical issues.</li> </ul><br> <p>If you still need help, feel free to send us an email with your registered mobile number at <a href=\"mailto:help@support.example\">help@support.example</a></p> <li>Some of the apps I downloaded cannot run on my device! How do I get my credits?</li> <ul style=\"padding: 0 15px;\"> <li>We are very sorry you are having difficulty! Some apps might not be compatible with all devices. If the app cannot run on your device, unfortunately you will not get the credits.</li> </ul><br> <li>How to redeem Raldalin credits?</li> <ul style=\"padding: 0 15px;\"> <li>Once you have enough credits, you can go to “Redeem” section in the Menu and choose the option you want to exchange your credits for. For security reasons, it can take up to 48 hours to process your redemption.</li> </ul><br> <li>How to invite friends in order to earn free credits?</li> <ul style=\"padding: 0 15px;\"> <li>- Share your referral link with your friends via Facebook/Twitter/Email/SMS. Your friends need to download the Raldalin app from your referral link. Make sure your friends sign in with their Facebook / Gmail accounts verified with their mobile numbers.Once the invitation process is completed, you will receive credits for each friend you invited. Please note all the installations must be first time, if your friend has previously installed Raldalin and tries to install it again, you will not be eligible for referral credits.</li> </ul><br> <li> I shared Raldalin app via Facebook/Twitter/SMS/Email but I didn't get my credits!</li> <ul style=\"padding: 0 15px;\"> <li>- Sharing is just the first step. Your friends must register on Raldalin app and verify their mobile numbers and complete the referral process by participating in at least one offer. Once it's completed, you should receive your free credits. If you experience any issues feel free to email us on <a href=\"mailto:help@support.example\">help@support.example.</a></li> </ul><br> <li>How to transfer my credits to a new device or if I upgrade my platform?</li> <ul style=\"padding: 0 15px;\"> <li>- Your credits will remain the same as long as you log in to your registered Raldalin account.</li> </ul> <li>When will you add new apps to Raldalin app? I want to earn more credits!</li> <ul style=\"padding: 0 15px;\"> <li>- We are adding new apps all the time. Follow us on Facebook to get the latest information about Raldalin offers, contests and updates.</li> </ul><br> <li>The page is loading very slowly.</li> <ul style=\"padding: 0 15px;\"> <li>- We recommend using Raldalin over WiFi connection. There may be latency issues if you use it over a slower 3G or 4G connection.</li> </ul><br> <li>I saw a cool app with lots of credits but now I can't find it. Help!</li> <ul style=\"padding: 0 15px;\"> <li>- Some offers are available for a limited time, so when you see a great offer, don't wait until it's too late!</li> </ul> <p>For any other assistance feel free to email us on <a href=\"mailto:help@support.example\">help@support.example.</a></p> </ol>";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_faq, container, false);
        // Uses the application context, so the preferences object holds no reference to the
        // activity.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        faqMain = (ScrollView) rootView.findViewById(R.id.faq_main);
        progressBar = (MaterialishProgressWheel) rootView.findViewById(R.id.faq_progressbar);
        // These lookups assume fragment_faq contains these ids with these view types; a wrong type
        // fails here with a ClassCastException.
        faqContent = (WebView) rootView.findViewById(R.id.faq_content);
        return rootView;
    }

    /**
     * onActivityCreated runs after onCreateView, so the view fields are already set when the task
     * below is posted.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created on the main thread, so the posted task also runs there and may safely touch the
        // views.
        Handler h = new Handler();
        // The load is deferred by 500 ms, so the progress wheel stays in view for at least that
        // long.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the fragment is detached during the delay, there is no activity to take a
                // context from, so the task stops before it touches preferences or views.
                if (getActivity() == null)
                    return;
                // A substring test, not an equality test: "91" and "+91" both select
                // indianHtmlString, while the empty default selects rowHtmlString.
                if(PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).
                        getString("country_code","").contains("91"))
                    faqContent.loadDataWithBaseURL(null, indianHtmlString, "text/html", "utf-8", null);
                else
                    faqContent.loadDataWithBaseURL(null, rowHtmlString, "text/html", "utf-8", null);
                // The content is revealed right after loadDataWithBaseURL is called; the WebView
                // may still be rendering at that point.
                faqMain.setVisibility(View.VISIBLE);
                // GONE rather than INVISIBLE, so the wheel no longer takes up layout space.
                progressBar.setVisibility(View.GONE);
            }
        }, 500);
    }
}
