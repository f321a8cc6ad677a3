/*
 * Shows one offer whose title, subtext, description, value, numbered steps, image, link and type
 * arrive as intent extras, and sets up one action button whose behaviour depends on the offer
 * type. Install, click and register offers show a progress dialog and load the offer link in a
 * WebView. That WebView follows redirects, and when a page that is not a redirect finishes, its
 * final URL goes to the browser and the activity closes. Install and click offers also report the
 * click to the server, and share offers fetch share progress and draw one icon per share. A
 * broadcast receiver registered in onCreate and removed in onDestroy keeps the header wallet
 * balance current.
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
import android.preference.PreferenceManager;
import android.support.v4.widget.ViewDragHelper;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.raldalin.app.customviews.MaterialishProgressWheel;
import co.raldalin.app.datamodels.Enums;
import co.raldalin.app.swipebackutils.SwipeBackActivity;
import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferDetailActivity extends
		 SwipeBackActivity {
	TextView taglineTV;
	TextView valueTV;
	TextView descriptionTV;
	TextView stepsTV;
	TextView titleTV;
	TextView actionbarTitle;
	ImageView thumbnail;
	ImageLoader imgLoader;
	Bundle extras;
	/**
	 * Created by the button handlers and dismissed by the WebViewClient once the final page loads,
	 * so both sides share this field.
	 */
	ProgressDialog dialog;
	ScrollView mainLayout;
	Button btn;
	private ImageView homeImage;
	MaterialishProgressWheel progressBar;
	WebView mWebView;
	/**
	 * Offer URL, read from the extras at the end of onCreate; the click handlers read the field
	 * only when clicked, so by then it is set.
	 */
	String link;
	/**
	 * Together with redirect, tracks the WebView's load state across shouldOverrideUrlLoading,
	 * onPageStarted and onPageFinished, so only the last page of a redirect chain triggers the
	 * browser hand-off.
	 */
	protected boolean loadingFinished;
	protected boolean redirect;
	protected SharedPreferences sharedPreferences;
	protected TextView walletText;
	private RelativeLayout walletLayout;
	private LinearLayout imagesLayout;
	private TextView shareImagesText;
	
	@Override
	public void onDestroy() {
		// Pairs with the registerReceiver call in onCreate; the receiver must be removed before
		// the activity goes away.
		unregisterReceiver(walletReceiver);
		super.onDestroy();
	}

	/**
	 * Listens for the "wallet" action and shows the amount_type prefix followed by the float
	 * wallet_balance extra. Any failure, such as missing extras, is only printed, so the header
	 * keeps its old text.
	 */
	private BroadcastReceiver walletReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle b = intent.getExtras();
				walletText.setText(sharedPreferences.getString("amount_type", "")
						+String.valueOf(b.getFloat("wallet_balance")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		// Uses the same slide-out animation as the header home icon, so back and home leave the
		// screen the same way.
		finish();
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered with the "wallet" action, so any broadcast with that action updates the
		// header while this activity exists.
		registerReceiver(walletReceiver, new IntentFilter("wallet"));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offer_detail);
		// swipe back from the left edge
		getSwipeBackLayout().setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
		try {
			getActionBar().hide();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		imgLoader = ImageLoader.getInstance();
		homeImage = (ImageView) findViewById(R.id.actionbar_menu);
		homeImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
			}
		});
		walletText = (TextView) findViewById(R.id.wallet_balance);
		// The balance is stored as a string and parsed to float before it is joined to the prefix.
		// For example, "12" shows as "12.0" after the prefix, and a non-numeric value throws here.
		walletText.setText(sharedPreferences.getString(
				"amount_type", "")
				+ Float.parseFloat(sharedPreferences.getString(
						"balance", "0.00")));
		walletLayout = (RelativeLayout) findViewById(R.id.header_wallet_layout);	
		thumbnail = (ImageView) findViewById(R.id.offer_single_icon);
		actionbarTitle = (TextView) findViewById(R.id.actionbar_text);
		titleTV = (TextView) findViewById(R.id.offer_single_title);
		actionbarTitle.setText("Offers");
		taglineTV = (TextView) findViewById(R.id.offer_single_cation);
		valueTV = (TextView) findViewById(R.id.offer_single_text);
		descriptionTV = (TextView) findViewById(R.id.act_offer_desc);
		stepsTV = (TextView) findViewById(R.id.offer_single_text3);
		progressBar = (MaterialishProgressWheel) findViewById(R.id.act_offer_progressbar);
		btn = (Button) findViewById(R.id.detail_offer_install);
		mainLayout = (ScrollView) findViewById(R.id.offer_detail_main);
		extras = getIntent().getExtras();
		mWebView = (WebView) findViewById(R.id.web_view);
		descriptionTV.setText(Html.fromHtml(extras.getString("desc")));
		// The value extra is a float, so 5 shows as "5.0" after the amount_type prefix.
		valueTV.setText(sharedPreferences.getString("amount_type", "")+extras.getFloat("value"));
		walletLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(OfferDetailActivity.this, BalanceActivity.class));
				overridePendingTransition(R.anim.pull_in_top, 0);
			}
		});
		titleTV.setText(extras.getString("title"));
		taglineTV.setText(extras.getString("subtext"));
		String[] steps = extras.getStringArray("steps");
		// Numbers the steps and puts a blank line between them; ["A","B"] becomes "1. A\n\n2. B".
		// An empty array gives an empty string.
		String stepsString = "";
		for (int i = 0; i < steps.length; i++) {
			if (i != 0) {
				stepsString += "\n\n";
			}
			stepsString += (i + 1) + ". " + steps[i];
		}
		stepsTV.setText(stepsString);
		// Follows redirects inside the WebView and opens the final URL in the browser
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
				// A URL change that arrives while the previous page is still loading is treated as
				// a redirect. The new URL is loaded in this same WebView instead of being passed
				// elsewhere.
				if (!loadingFinished) {
					redirect = true;
				}
				loadingFinished = false;
				view.loadUrl(urlNewString);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loadingFinished = false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Trace for link → redirect → final page. The first page's finish still sees
				// redirect true, so the else branch only clears the flag. The final page then
				// finishes with redirect false and is opened in the browser.
				if (!redirect) {
					loadingFinished = true;
				}

				if (loadingFinished && !redirect) {
					try{
						// Stops the WebView, closes the loading dialog, hands the final URL to the
						// browser and closes this screen. Any exception in these steps, such as a
						// dialog that was never created, is only printed.
						view.stopLoading();
						dialog.dismiss();
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(browserIntent);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					redirect = false;
				}
			}
		});
		// The type extra must hold an Enums.offerTypes value. Any other enum constant falls to
		// default, which leaves the button with its layout text and no listener.
		switch ((Enums.offerTypes)extras.get("type")) {
		case INSTALL:
			btn.setText("INSTALL");
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A new dialog is created on every tap, and the link starts loading in the
					// WebView while the click report is sent in parallel.
					dialog = new ProgressDialog(new ContextThemeWrapper(
							OfferDetailActivity.this,
							android.R.style.Theme_Holo_Light_Dialog));
					dialog.setTitle("Loading...");
					dialog.setMessage("Please wait");
					dialog.show();
					mWebView.loadUrl(link);
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					// Reports the click with the user id and mobile from preferences, the offer
					// id, and the package name from the extra_val extra. AuthUtils adds its auth
					// header and extra auth params to the request.
					params.put("id", sharedPreferences.getString("id", ""));
					params.put("mobile",
							sharedPreferences.getString("mobile", ""));
					params.put("off_id", getIntent().getExtras().getInt(
							"off_id"));
					params.put("package", getIntent().getExtras().getString(
								"extra_val"));
					new AuthUtils(OfferDetailActivity.this).getAuthHeaderClient(client).post(
							WebUrls.APP_CLICK,
							new AuthUtils(OfferDetailActivity.this).setExtraAuth(params),
							new AsyncHttpResponseHandler() {
								
								@Override
								public void onSuccess(int statusCode, Header [] headers, byte[] responseBody) {
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers,
										byte[] responseBody,
										Throwable error) {
									// A 401 goes to AuthUtils.on401Error; every other failure,
									// including server errors, shows the no-internet toast.
									if (statusCode == 401) {
										new AuthUtils(
												OfferDetailActivity.this)
												.on401Error();
									} else {
										new ToastUtils(OfferDetailActivity.this)
												.showNoInternetToast();
									}
								}
							});
				}
			});
			SharedPreferences.Editor installEditor = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.edit();
			// Each offer type clears to_show_popup. commit writes synchronously, so the change is
			// on disk before the switch continues.
			installEditor.putBoolean("to_show_popup", false)
					.commit();
			break;
		case CLICK:
			btn.setText("CLICK");
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog = new ProgressDialog(new ContextThemeWrapper(
							OfferDetailActivity.this,
							android.R.style.Theme_Holo_Light_Dialog));
					dialog.setTitle("Loading...");
					dialog.setMessage("Please wait");
					// Unlike the install flow, the click flow blocks cancelling the dialog and
					// disables the button, so a click offer is reported only once per visit.
					dialog.setCancelable(false);
					dialog.show();
					mWebView.loadUrl(link);
					btn.setClickable(false);
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					params.put("id", sharedPreferences.getString("id", ""));
					params.put("mobile",
							sharedPreferences.getString("mobile", ""));
					params.put("off_id", getIntent().getExtras().getInt(
							"off_id"));
					// Click offers have no package to report, so an empty string is sent in its
					// place.
					params.put("package", "");
					new AuthUtils(OfferDetailActivity.this).getAuthHeaderClient(client).post(
							WebUrls.APP_CLICK,
							new AuthUtils(OfferDetailActivity.this).setExtraAuth(params),
							new AsyncHttpResponseHandler() {
								
								@Override
								public void onSuccess(int statusCode, Header [] headers, byte[] responseBody) {
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers,
										byte[] responseBody,
										Throwable error) {
									if (statusCode == 401) {
										new AuthUtils(
												OfferDetailActivity.this)
												.on401Error();
									} else {
										new ToastUtils(OfferDetailActivity.this)
												.showNoInternetToast();
									}
								}
							});
				}
			});
			SharedPreferences.Editor clickEditor = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.edit();
			clickEditor.putBoolean("to_show_popup", false)
					.commit();
			break;
		case REGISTER:
			btn.setText("REGISTER");
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Register offers only open the link through the WebView redirect flow; no
					// click is reported to the server.
					dialog = new ProgressDialog(new ContextThemeWrapper(
							OfferDetailActivity.this,
							android.R.style.Theme_Holo_Light_Dialog));
					dialog.setTitle("Loading...");
					dialog.setMessage("Please wait");
					dialog.show();
					mWebView.loadUrl(link);
				}
			});
			SharedPreferences.Editor registerEditor = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.edit();
			registerEditor.putBoolean("to_show_popup", false)
					.commit();
			break;
		case SHARE:
			((TextView)findViewById(R.id.warn_text)).setVisibility(View.GONE);
			shareImagesText = (TextView)findViewById(R.id.share_images_text);
			shareImagesText.setVisibility(View.VISIBLE);
			imagesLayout = (LinearLayout)findViewById(R.id.share_images_layout);
			getShareData();
			btn.setText("SHARE");
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Sends the offer link as plain text through ACTION_SEND, so the system lets
					// the user pick the app to share with.
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, link);
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Try this new app!");
					sendIntent.setType("text/plain");
					startActivity(sendIntent);
				}
			});
			SharedPreferences.Editor shareEditor = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.edit();
			shareEditor.putBoolean("to_show_popup", false)
					.commit();
			break;

		default:
			break;
		}
		// Common to all types: the image loads asynchronously, and the content replaces the
		// progress wheel right away, without waiting for the image or for share data.
		imgLoader.displayImage(extras.getString("image"), thumbnail);
		mainLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		link = extras.getString("link");
	}
	
	/**
	 * Holds one icon per share slot, sized to the share_count returned by the server.
	 */
	ImageView [] imgs;
	private void getShareData(){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("id",
				sharedPreferences.getString("id", ""));
		params.put("mobile",
				sharedPreferences.getString("mobile", ""));
		params.put("off_id",
				getIntent().getExtras().getInt("off_id"));
		
		new AuthUtils(OfferDetailActivity.this).getAuthHeaderClient(client).post(WebUrls.SHARE_AND_EARN, new AuthUtils(
				OfferDetailActivity.this).setExtraAuth(params),
				new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header [] headers, byte[] responseBody) {
				// The body is decoded as UTF-8 and run through ResponseHelper.getJSON. content
				// stays null only if decoding throws, and then nothing is drawn.
				String content = null;
				try {
					content = new ResponseHelper(OfferDetailActivity.this).getJSON(
							new String(responseBody,"UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				if (content != null) {
					try {
						JSONObject response = new JSONObject(content);
						if (response.getInt("success") == 1) {
							int total = response.getInt("share_count");
							int installs = response.getInt("install_count");
							// For share_count 5 and install_count 2, this shows "2 friends took
							// offer. 3 more to go." and then adds two share_focus icons followed
							// by three share_normal icons.
							shareImagesText.setText(installs + " friends took offer. "
									+ (total-installs) + " more to go.");
							imgs = new ImageView[total];
							// Installed slots come first, so filled icons always appear to the
							// left of empty ones in the row.
							for(int i=0; i<installs;i++){
								imgs[i] = new ImageView(OfferDetailActivity.this);
								imgs[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.share_focus));
								addImageToLayout(imgs[i], imagesLayout);
							}
							for(int j=installs;j<total;j++){
								imgs[j] = new ImageView(OfferDetailActivity.this);
								imgs[j].setBackgroundDrawable(getResources().getDrawable(R.drawable.share_normal));
								addImageToLayout(imgs[j], imagesLayout);
							}
					        
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header [] headers, byte[] responseBody, Throwable error) {
				
			}
		});
	}
	
	  private void addImageToLayout(ImageView imageView,LinearLayout imagesLayout) {

          // With wrap_content, each icon takes the size of its background drawable, and addView
          // appends it after the icons already in the row.
          LinearLayout.LayoutParams imParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                          LinearLayout.LayoutParams.WRAP_CONTENT);

          imagesLayout.addView(imageView, imParams);
  }
}
