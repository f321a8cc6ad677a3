/*
 * Shows the terms text read from a bundled asset, an underlined link that opens the privacy policy
 * in a browser, and a wallet header updated by "wallet" broadcasts. onCreate does all of the work
 * synchronously. It registers the receiver, loads the layout, reads the asset into one string and
 * renders it as HTML with email links. Then, 500 ms later, it swaps the progress wheel for the
 * scroll view. The receiver is removed in onDestroy, and the back key closes the screen with a
 * slide animation.
 */
package co.raldalin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.ViewDragHelper;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.raldalin.app.customviews.MaterialishProgressWheel;
import co.raldalin.app.swipebackutils.SwipeBackActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class TermsNConditionsActivity extends SwipeBackActivity{

    TextView content,actionbarTitle;
    MaterialishProgressWheel progressBar;
    ScrollView tncMain;
    ImageView homeMenuIcon;
    private SharedPreferences sharedPreferences;
    private TextView privacyText;
    private RelativeLayout walletLayout;
    TextView walletText;

    // Broadcast Receiver for wallet balance updates.
    private BroadcastReceiver walletReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle b = intent.getExtras();
                // Here the prefix is a fixed literal, not the saved amount_type used elsewhere,
                // followed by the float as String.valueOf formats it, e.g. 12.5f gives "12.5".
                walletText.setText("\u20b9"+String.valueOf(b.getFloat("wallet_balance")));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Finishes directly so that the custom exit animation can be applied;
     * overridePendingTransition has to follow finish to take effect.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }
    @Override
    public void onDestroy(){
        unregisterReceiver(walletReceiver);
        super.onDestroy();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        	// Paired with unregisterReceiver in onDestroy; the receiver stays active for the whole
        	// life of the activity.
        	registerReceiver(walletReceiver, new IntentFilter("wallet"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tnc);
        // Swipe-to-dismiss starts only from the left edge.
        getSwipeBackLayout().setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        try {
            // getActionBar returns null when the theme has no action bar, and the resulting
            // exception is caught so the screen still loads.
            getActionBar().hide();
        } catch (Exception e1) {
            
            e1.printStackTrace();
        }
        actionbarTitle=(TextView)findViewById(R.id.actionbar_text);
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(TermsNConditionsActivity.this
                        .getApplicationContext());
        tncMain = (ScrollView) findViewById(R.id.tnc_main);
        content = (TextView) findViewById(R.id.tnc_content);
        privacyText=(TextView)findViewById(R.id.tnc_privacy_policy);
        // The HTML underline tag makes the label look like a link without adding a URL span.
        privacyText.setText(Html.fromHtml("<u>Privacy Policy</u>"));
        privacyText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.vendor.example/privacypolicy.php"));
            	startActivity(intent);
			}
		});
        // Lines are appended without separators because readLine strips line endings, so any line
        // breaks in the rendered text must come from HTML tags in the asset.
        StringBuilder buf = new StringBuilder();
        InputStream termsStream = null;
		try {
			// Opens the asset named "Terms" from the app's assets folder.
			termsStream = getAssets().open("Terms");
		} catch (IOException e2) {
			e2.printStackTrace();
		}
        BufferedReader in = null;
		try {
			in = new BufferedReader(
               new InputStreamReader(termsStream, "UTF-8"));
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
        String str;

        try {
			while ((str = in.readLine()) != null) {
			   buf.append(str);
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		try {
			in.close();
		} catch (IOException e2) {
			
			e2.printStackTrace();
		}
		// The text is parsed as HTML first, and then Linkify turns only email addresses into
		// tappable links.
		content.setText(Html.fromHtml(buf.toString()));
		Linkify.addLinks(content, Linkify.EMAIL_ADDRESSES);
        progressBar = (MaterialishProgressWheel) findViewById(R.id.tnc_progressbar);
        Handler handler = new Handler();

        // After 500 ms the content is shown and the progress wheel is removed from the layout.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tncMain.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }, 500);
        

    }

}
