/*
 * Shows a message whose icon and text come from the "icon" and "text" extras, then routes the OK
 * tap by which extra is present. "play" opens this app's store listing, "mobile" opens
 * BaseActivity and "spin" opens SpinRewardsActivity. The popup finishes after every tap.
 */
package co.raldalin.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class PopUpActivity extends Activity{

	ImageView icon;
	TextView text;
	Button btn;
	
	/**
	 * Back is swallowed, so the OK button is the only way out.
	 */
	@Override
	public void onBackPressed(){
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_custom);
		
		icon = (ImageView) findViewById(R.id.popup_icon);
		text = (TextView) findViewById(R.id.popup_msg);
		btn = (Button) findViewById(R.id.popup_ok);
		
		// The "icon" extra must be a drawable resource id; without extras this line throws.
		icon.setImageDrawable(getResources().getDrawable(getIntent().getExtras().getInt("icon")));
		text.setText(getIntent().getExtras().getString("text"));
		
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the presence of each extra matters, not its value. They are tested in this
				// order and the first one found wins.
				if(getIntent().hasExtra("play")){
					Intent rateIntent = new Intent(Intent.ACTION_VIEW,
			                Uri.parse("market://details?id=" + getPackageName()));
			        boolean marketFound = false;
			
			        final List<ResolveInfo> otherApps = getPackageManager()
			                .queryIntentActivities(rateIntent, 0);
			        // Among the activities that can open the market URI, only one from
			        // com.android.vending is used; it is targeted explicitly and started in a new
			        // task.
			        for (ResolveInfo otherApp: otherApps) {
			            if (otherApp.activityInfo.applicationInfo.packageName
			                    .equals("com.android.vending")) {
			
			                ActivityInfo otherAppActivity = otherApp.activityInfo;
			                ComponentName componentName = new ComponentName(
			                        otherAppActivity.applicationInfo.packageName,
			                        otherAppActivity.name
			                );
			                rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			                      | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			                rateIntent.setComponent(componentName);
			                startActivity(rateIntent);
			                marketFound = true;
			                break;
			
			            }
			        }
			
			        // Falls back to the web listing when no such store activity was found.
			        if (!marketFound) {
			            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri
			              .parse("https://play.google.com/store/apps/details?id="+getPackageName()));
			            startActivity(webIntent);
			        }
				}else if(getIntent().hasExtra("mobile")){
					// Each congrats key is sent as an empty string rather than left out.
					startActivity(new Intent(PopUpActivity.this, BaseActivity.class).putExtra("congrats_title", "").putExtra("congrats_text", "").putExtra("congrats_value", "").putExtra("added", "").putExtra("congrats_image", "").putExtra("screen", "").putExtra("congrats_desc", ""));
				}else if(getIntent().hasExtra("spin")){
					startActivity(new Intent(PopUpActivity.this, SpinRewardsActivity.class));
				}
				// Runs for every branch, including when no routing extra is present.
				finish();
			}
		});
	}
}
