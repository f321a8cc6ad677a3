/*
 * Hosts a two-page settings pager under a header that shows the wallet balance. onCreate registers
 * a receiver for "wallet" broadcasts that refresh the balance, and onDestroy unregisters it. The
 * pager, header text and click handlers are set up one second later on the main thread, and a
 * progress wheel stays visible until then. The balance text is the "amount_type" preference
 * followed by a number, taken either from the broadcast's wallet_balance extra or from the
 * "balance" preference.
 */
package co.raldalin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.raldalin.app.customviews.MaterialishProgressWheel;

public class SettingsActivity extends FragmentActivity {

	MaterialishProgressWheel progressBar;
	RelativeLayout settingsMain;
	private SharedPreferences sharedPreferences;
	ViewPager viewPager;
	private int currentColor = 0xFF33B5E5;
	PagerTitleStrip tabs;
	SettingsPagerAdapter pagerAdapter;
	ImageView homeMenuIcon;
	TextView actionbarTitle;
	TextView walletText;
	private RelativeLayout walletLayout;

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}

	/**
	 * Reads the float extra "wallet_balance". A broadcast with no extras, or one arriving before
	 * walletText is bound, throws into the catch and leaves the text unchanged.
	 */
	private BroadcastReceiver walletReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();
				walletText.setText(sharedPreferences.getString("amount_type", "")
						+ String.valueOf(bundle.getFloat("wallet_balance")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate. Unregistering a receiver that was never
		// registered throws, so the two calls must stay matched.
		unregisterReceiver(walletReceiver);

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate, so balance updates can arrive from the very start of
		// this activity's life.
		registerReceiver(walletReceiver,
				new IntentFilter("wallet"));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_settings);

		try {
			getActionBar().hide();
		} catch (Exception e) {
			e.printStackTrace();
		}

		actionbarTitle = (TextView) findViewById(R.id.actionbar_text);
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		walletText = (TextView) findViewById(R.id.wallet_balance);
		walletLayout = (RelativeLayout) findViewById(R.id.header_wallet_layout);
		
		homeMenuIcon = (ImageView) findViewById(R.id.actionbar_menu);
		settingsMain = (RelativeLayout) findViewById(R.id.settings_main);
		progressBar = (MaterialishProgressWheel) findViewById(R.id.settings_progressbar);
		viewPager = (ViewPager) findViewById(R.id.settings_viewpager);
		tabs = (PagerTitleStrip) findViewById(R.id.tab_strip);
		tabs.setGravity(Gravity.CENTER);
		Handler handler = new Handler();
		// All pager and header setup waits 1000 ms. settingsMain is revealed and progressBar
		// hidden only at the end of this block.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				pagerAdapter = new SettingsPagerAdapter(
						getSupportFragmentManager());
				viewPager.setCurrentItem(0);
				viewPager.setAdapter(pagerAdapter);
				int pageMargin = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
								.getDisplayMetrics());
				viewPager.setPageMargin(pageMargin);
				pagerAdapter.notifyDataSetChanged();
				actionbarTitle.setText("Settings");
				// The stored balance string goes through Float.parseFloat, so "10" is shown as
				// "10.0", and a non-numeric stored value throws here.
				walletText
				.setText(sharedPreferences.getString("amount_type", "")
						+ Float.parseFloat(sharedPreferences
								.getString("balance", "0.00")));

				walletLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(SettingsActivity.this,
								BalanceActivity.class));
						overridePendingTransition(R.anim.pull_in_top, 0);
					}
				});
				settingsMain.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);

				homeMenuIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						overridePendingTransition(R.anim.pull_in_left,
								R.anim.push_out_right);
					}
				});
			}
		}, 1000);

	}

	/**
	 * getCount comes from TITLES, so each title index needs a matching case in getItem, which
	 * otherwise returns null.
	 */
	public static class SettingsPagerAdapter extends FragmentPagerAdapter {
		private final String TITLES[] = { "NOTIFICATIONS", "PROFILE" };

		public SettingsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			switch (position) {
			case 0:
				f = new NotificationsFragment();
				break;
			case 1:
				f = new ProfileFragment();
				break;
			}
			return f;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}
	}

}
