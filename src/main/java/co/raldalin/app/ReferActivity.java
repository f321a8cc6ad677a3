/*
 * Shows the user's referral link and referral stats, and offers ways to share or copy the link.
 * onCreateView inflates the layout, fills in the stored refer text and builds the link from the
 * stored id. onActivityCreated then waits 200 ms on the main thread before attaching the share and
 * copy listeners and calling getReferData. getReferData posts an authenticated request. On a reply
 * with success equal to 1, it fills in the friend count and earned amount, shows the content and
 * hides the progress wheel.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.raldalin.app.customviews.MaterialishProgressWheel;
import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.facebook.FacebookSdk;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refer & Earn fragment
 */
public class ReferActivity extends Fragment{
	
		RelativeLayout whatsappRefer, fbRefer, otherAppsRefer;
		private SharedPreferences sharedPreferences;
		private TextView referText,referText2;
        /**
         * Kept in a field so getReferData's callbacks can find the stat views and a context after
         * onCreateView has returned.
         */
        private View rootView;
		/**
		 * Built once in onCreateView and reused by every share and copy action.
		 */
		private String referLink;
		private Button copyBtn;
		ScrollView referMain;
		MaterialishProgressWheel progressBar;

		@Override
		public void onDestroy(){
			super.onDestroy();
		}

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    		rootView = inflater.inflate(R.layout.fragment_refer, container, false);
    		
    		// Preferences come from the application context held by the Facebook SDK, not from the
    		// fragment's activity.
    		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
    		referText  = (TextView)rootView.findViewById(R.id.wrongans_line1);
    		// An absent refer_text key shows an empty string.
    		referText.setText(sharedPreferences.getString("refer_text", ""));
    		referMain = (ScrollView)rootView.findViewById(R.id.refer_main);
    		progressBar = (MaterialishProgressWheel)rootView.findViewById(R.id.refer_progressbar);
    		referText2 = (TextView) rootView.findViewById(R.id.referlink_text);
	        whatsappRefer = (RelativeLayout) rootView.findViewById(R.id.invite_whtsapp_refer);
	        fbRefer = (RelativeLayout) rootView.findViewById(R.id.invite_fb_refer);
	        otherAppsRefer = (RelativeLayout) rootView.findViewById(R.id.invite_app_refer);
	        copyBtn = (Button)rootView.findViewById(R.id.refer_copy_link);
	        
	        // The stored id is appended after a fixed prefix ending in CN, so id 42 gives a link
	        // ending in CN42. With no stored id, the link ends in CN.
	        referLink = "http://www.site.example/invite/CN"+sharedPreferences.getString("id","");
	        referText2.setText(referLink);

            return rootView;
        }
        
        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState)
        {
                super.onActivityCreated(savedInstanceState);

                Handler handler = new Handler();
        		// All four listeners and the data request wait for this 200 ms delay, so this code
        		// gives the buttons no listeners until it fires.
        		handler.postDelayed(new Runnable(){
        			@Override
        			public void run() {
        				whatsappRefer.setOnClickListener(new View.OnClickListener() {
        		            @Override
        		            public void onClick(View v) {
        		            	
        		            	//Opening Whatsapp to share
        						Intent intent = new Intent(Intent.ACTION_SEND);
 		                        intent.setType("text/plain");
 		                        // setPackage limits the send to one app. When that app is absent,
 		                        // startActivity throws ActivityNotFoundException, which is caught
 		                        // below to show a toast.
 		                        intent.setPackage("com.whatsapp");
 		                        // The shared text is invite_text, a space and then the link. With
 		                        // no invite_text stored, it starts with the space.
 		                        intent.putExtra(Intent.EXTRA_TEXT, sharedPreferences.getString("invite_text", "")+" "+referLink);

 		                        try
 		                        {
 		                                // Started through the fragment here, while the other two
 		                                // share actions start through getActivity().
 		                                startActivity(intent);
 		                        } 
 		                        catch (ActivityNotFoundException ex) 
 		                        {
 		                                Toast.makeText(getActivity(), "Whatsapp not installed", Toast.LENGTH_LONG).show();
 		                        }

        		            }
        		        });

        		        fbRefer.setOnClickListener(new View.OnClickListener() {
        		            @Override
        		            public void onClick(View v) {
        		            	
        		            	//Opening Facebook to share
        						Intent intent = new Intent(Intent.ACTION_SEND);
 		                        intent.setType("text/plain");
 		                        // Also limited to one package, with the same catch-and-toast
 		                        // handling when that app is absent.
 		                        intent.setPackage("com.facebook.katana");
 		                        // Only the link is sent here, without invite_text.
 		                        intent.putExtra(Intent.EXTRA_TEXT, referLink);
 		                        
 		                        try
 		                        {
 		                                getActivity().startActivity(intent);
 		                        } 
 		                        catch (ActivityNotFoundException ex) 
 		                        {
 		                                Toast.makeText(getActivity(), "Facebook not installed", Toast.LENGTH_LONG).show();
 		                        }
        		            }
        		        });

        		        otherAppsRefer.setOnClickListener(new View.OnClickListener() {
        		            @Override
        		            public void onClick(View v) {
        		            	
        		            	//Other Apps list to share
        						Intent intent = new Intent(Intent.ACTION_SEND);
 		                        // No package is set, so the system resolves the intent to an app
 		                        // that accepts text/plain.
 		                        intent.setType("text/plain");
 		                        intent.putExtra(Intent.EXTRA_TEXT, sharedPreferences.getString("invite_text", "")+" "+referLink);
 		                        getActivity().startActivity(intent);
        		            }
        		        });
        		        
        		        copyBtn.setOnClickListener(new View.OnClickListener() {
        		            @Override
        		            public void onClick(View v) {
        		            	// The clipboard service returns android.content.ClipboardManager,
        		            	// which extends the android.text.ClipboardManager imported here.
        		            	// So the cast holds, and setText replaces the clip with the link.
        		            	ClipboardManager clipBoard =	(ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        		            	clipBoard.setText(referLink);
        		            	Toast.makeText(getActivity(), "Referrer Link copied to clipboard", Toast.LENGTH_LONG).show();
        		            }
        		        });

                        getReferData();
        			}          			
        		}, 200);
        }
    		
        protected void getReferData() {
    		AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params =  new RequestParams();
			// Posts only the stored id. AuthUtils adds its auth header to the client and its extra
			// parameters to params.
			params.put("id", sharedPreferences.getString("id",""));
			
			new AuthUtils(getActivity()).getAuthHeaderClient(client).post(WebUrls.GET_REFER_DATA, new AuthUtils(getActivity()).setExtraAuth(params), new AsyncHttpResponseHandler() {
                   @Override
                   public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                	   
                	   // Stays null if UTF-8 decoding throws, which leads to the else branch
                	   // below.
                	   String payload = null;

                	try {
						payload = new ResponseHelper(getActivity()).getJSON(new String(responseBody, "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
                	
                	if(payload != null){
	                	try {
							JSONObject payloadJson = new JSONObject(payload);
							// A success value other than 1 changes nothing: no toast, the wheel
							// keeps spinning and the content keeps its visibility. On success,
							// count is shown as sent and amount gets the stored amount_type
							// prefix, so "$" and "20" show "$20".
							if(payloadJson.getInt("success") == 1){
								
								((TextView)rootView.findViewById(R.id.friends_count)).setText(payloadJson.getString("count"));
								((TextView)rootView.findViewById(R.id.amount_added)).setText(sharedPreferences.getString("amount_type","")+payloadJson.getString("amount"));
								
								referMain.setVisibility(View.VISIBLE);
								progressBar.setVisibility(View.GONE);
							}
							
						} catch (JSONException e) {
							// A malformed reply hides the wheel and shows the no-internet toast,
							// but the content stays as it was.
							e.printStackTrace();
							progressBar.setVisibility(View.GONE);
							new ToastUtils(rootView.getContext()).showNoInternetToast();
						}
                	} else {
                		// A body that could not be decoded gets the same outcome as a JSON error.
                		progressBar.setVisibility(View.GONE);
                		new ToastUtils(rootView.getContext()).showNoInternetToast();
                	}
				}
					
					// On failure the progress wheel stops and the content stays hidden; a 401
					// goes to the shared auth handler, anything else shows the no-internet toast.
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,	Throwable error) {
						progressBar.setVisibility(View.GONE);
						if (statusCode == 401) {
							new AuthUtils(rootView.getContext()).on401Error();
						} else {
							new ToastUtils(rootView.getContext()).showNoInternetToast();
						}
					}
				});
        }
        
}
