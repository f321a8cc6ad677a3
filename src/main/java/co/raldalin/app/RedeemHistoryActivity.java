/*
 * Fetches the user's history entries from the server and lists them through
 * RechargeHistoryAdapter; swiping from the left edge closes the screen. onCreate binds the views
 * and creates an empty list. After a 500 ms delay on the main thread, it calls loadRechargeHistory
 * and attaches the back icon's listener. loadRechargeHistory sends a request only when the stored
 * network_state flag is true. A reply with success equal to 1 becomes RechargeHistoryItem objects,
 * which are appended to the list and shown before the progress wheel hides.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.ViewDragHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.raldalin.app.adapters.RechargeHistoryAdapter;
import co.raldalin.app.customviews.MaterialishProgressWheel;
import co.raldalin.app.datamodels.RechargeHistoryItem;
import co.raldalin.app.swipebackutils.SwipeBackActivity;
import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemHistoryActivity extends SwipeBackActivity {
		
		/**
		 * Created once in onCreate and only ever appended to. It is never cleared, so each
		 * successful load adds its entries after any already present.
		 */
		ArrayList<RechargeHistoryItem> list;
		RechargeHistoryAdapter adapter;
		TextView walletText,actionbarTitle;
		ImageView homeMenuIcon;
		private SharedPreferences sharedPreferences;
		ListView mListView;
        
        @Override
        public void onDestroy(){
    		// Only defers to the superclass; no request is cancelled here.
    		super.onDestroy();
    	}
        
        @Override
        public void onBackPressed() {
                finish();
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
        
        MaterialishProgressWheel progressBar;
        RelativeLayout rechargeHistoryMain;
     
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.fragment_recharge_history);
                
                // Swipe back from the left edge
                getSwipeBackLayout().setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        		
        		try{
        			getActionBar().hide();
        		}
        		catch(Exception e){
        			e.printStackTrace();
        		}
                
                actionbarTitle = (TextView)findViewById(R.id.act_actionbar_text);
                actionbarTitle.setText("Redeem History");
		        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		        homeMenuIcon = (ImageView)findViewById(R.id.act_actionbar_Back);
                rechargeHistoryMain = (RelativeLayout) findViewById(R.id.recharge_history_main);
                progressBar = (MaterialishProgressWheel)findViewById(R.id.recharge_history_progressbar);
                mListView = (ListView)findViewById(R.id.recharge_list);
                list = new ArrayList<RechargeHistoryItem>();
                
                Handler handler = new Handler();
        		// Both the load and the back icon's click listener wait for this 500 ms delay, so
        		// this code gives the icon no listener before it fires.
        		handler.postDelayed(new Runnable(){
        			@Override
        			public void run() {
        				loadRechargeHistory();

        				homeMenuIcon.setOnClickListener(new View.OnClickListener() { 
        	                    @Override 
        	                    public void onClick(View v) { 
        	                            finish(); //When home(action bar menu) icon is pressed. 
        	                            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        	                    } 
        	            });
        			}          			
        		}, 500);
        }
        
        protected void loadRechargeHistory() {
    		// network_state defaults to false, so a device where it was never stored takes the
    		// else branch. That branch shows only a toast and leaves the progress wheel and the
    		// list container as they are.
    		if(sharedPreferences.getBoolean("network_state", false)){
                	AsyncHttpClient client = new AsyncHttpClient();
	                RequestParams params = new RequestParams();
	                // Sends the stored id and mobile; each is an empty string when absent from
	                // preferences.
	                params.put("id",sharedPreferences.getString("id","") );
                    params.put("mobile",sharedPreferences.getString("mobile",""));
	                new AuthUtils(this).getAuthHeaderClient(client).post(WebUrls.RECHARGE_HISTORY, new AuthUtils(this).setExtraAuth(params), new AsyncHttpResponseHandler() {
	                   @Override
	                   public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
	                	   // Stays null when UTF-8 decoding throws; the reply is then dropped and
	                	   // the screen is not changed.
	                	   String payload = null;
                           
                		try {
							payload = new ResponseHelper(RedeemHistoryActivity.this).getJSON(new String(responseBody, "UTF-8"));
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
                		
	                	if(payload != null){
							try {
								JSONObject response = new JSONObject(payload);
								// A success value other than 1, or a JSONException, leaves the
								// progress wheel and container visibility unchanged. The exception
								// is only printed.
								if(response.getInt("success") == 1){
									
										JSONArray rechargeHistory = response.getJSONArray("response");
										
										for(int i=0;i<rechargeHistory.length();i++){
											RechargeHistoryItem item = new RechargeHistoryItem();
											JSONObject eachRecharge = rechargeHistory.getJSONObject(i);
											// amount arrives as a string and is parsed to a float,
											// so "25" becomes 25.0.
											item.setAmount(Float.parseFloat(eachRecharge.getString("amount")));
											item.setDate(eachRecharge.getString("today"));
											item.setId(eachRecharge.getString("txid"));
											// type and mobilenumber share one field as two lines:
											// type A and number 123 give "A:\n123".
											item.setMobile(eachRecharge.getString("type")+":\n"+eachRecharge.getString("mobilenumber"));
											item.setStatus(eachRecharge.getString("status"));
											list.add(item);
										}
										
										// The adapter is built once, after the loop, over the
										// whole list. Only then does the container appear and the
										// wheel hide.
										adapter = new RechargeHistoryAdapter(RedeemHistoryActivity.this,list);
										mListView.setAdapter(adapter);
										rechargeHistoryMain.setVisibility(View.VISIBLE);
										progressBar.setVisibility(View.GONE);

								}
						} catch (JSONException e) {
							e.printStackTrace();
						}
	                	}
	                }
	                	
	                @Override
	                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {
                     // Unlike the success path, a failure does not touch the progress wheel. A 401
                     // goes to AuthUtils.on401Error; any other status shows the no-internet toast.
                     if (statusCode == 401 ){
                                        new AuthUtils(RedeemHistoryActivity.this).on401Error();
                     }else{
		                new ToastUtils(RedeemHistoryActivity.this).showNoInternetToast();
		             }
	                }
	           });
    		}
    		else{
    			new ToastUtils(this).showNoInternetToast();
    		}
        }
}
