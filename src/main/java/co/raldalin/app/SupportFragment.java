/*
 * Shows a support screen with a wallet balance in its header and a tabbed pager of four child
 * pages below it. The wallet receiver is registered on the host activity in onCreate and removed
 * in onDestroy, so it lives exactly as long as the fragment. onActivityCreated binds the views
 * half a second later on the main thread. Until then walletText and sharedPreferences are null, so
 * a "wallet" broadcast that arrives first throws inside onReceive and is only logged. The inner
 * adapter maps tab positions 0 to 3 to their page fragments and titles.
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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rey.material.widget.TabPageIndicator;

public class SupportFragment extends Fragment {
	ViewPager pager;
	TabPageIndicator tabs;
	ImageView homeMenuIcon;
	private SharedPreferences sharedPreferences;
	private RelativeLayout walletLayout;
	TextView walletText;
	private TextView actionbarTitle;
	View rootView;

	// Broadcast Receiver for wallet balance updates.
	private BroadcastReceiver walletReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle b = intent.getExtras();
				walletText.setText(sharedPreferences.getString("amount_type", "") + String.valueOf(b.getFloat("wallet_balance")));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered through the host activity, so onDestroy has to unregister through the same
		// activity or the receiver outlives the fragment.
		getActivity().registerReceiver(walletReceiver, new IntentFilter("wallet"));
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(walletReceiver);
		super.onDestroy();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.support_fragment,container,false);
		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Everything below runs 500 ms after onActivityCreated. Any exception, such as a missing
		// view or a non-numeric saved balance, is swallowed, and setup stops at that step with the
		// tabs and pager still hidden.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					walletLayout = (RelativeLayout) rootView.findViewById(R.id.header_wallet_layout);
					walletLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivity(new Intent(getActivity(), BalanceActivity.class));
							getActivity().overridePendingTransition(R.anim.pull_in_top, 0);

						}
					});



					tabs = (TabPageIndicator) rootView.findViewById(R.id.support_tab_strip);
					pager = (ViewPager) rootView.findViewById(R.id.support_viewpager);


					// The child fragment manager is used because the pages are nested inside this
					// fragment rather than in the activity.
					pager.setAdapter(new SupportPagerAdapter(getChildFragmentManager()));

					tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

						}

						@Override
						public void onPageSelected(int position) {

						}

						@Override
						public void onPageScrollStateChanged(int state) {

						}
					});
					// The indicator is bound only after the adapter is set, because it reads the
					// page count and titles from that adapter.
					tabs.setViewPager(pager);
					pager.setCurrentItem(0);
					sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
					homeMenuIcon = (ImageView) rootView.findViewById(R.id.actionbar_menu);
					walletText = (TextView) rootView.findViewById(R.id.wallet_balance);
					// The saved balance string is parsed to float before concatenation, so the
					// default "0.00" shows as "0.0". A non-numeric value throws
					// NumberFormatException, which ends the rest of this setup.
					walletText.setText(sharedPreferences.getString("amount_type", "") + Float.parseFloat(sharedPreferences.getString("balance", "0.00")));
					actionbarTitle=(TextView)rootView.findViewById(R.id.actionbar_text);
					actionbarTitle.setText("Support");
					homeMenuIcon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							((BaseActivity) getActivity()).openDrawer();
						}
					});

					// Made visible last, so both views appear only when every earlier step
					// succeeded.
					tabs.setVisibility(View.VISIBLE);
					pager.setVisibility(View.VISIBLE);
				} catch (Exception e) {

				}

			}
		}, 500);
	}

	/**
	 * Builds a fresh page fragment whenever the pager needs one and may destroy off-screen pages,
	 * keeping only their saved state.
	 */
	public class SupportPagerAdapter extends FragmentStatePagerAdapter{
		/**
		 * The length of this array sets the page count as well as the tab labels, so a new page
		 * needs a title here and a matching case in getItem.
		 */
		private final String[] TITLES = { "Feedback", "FAQ", "T&C", "About" };
		
		public SupportPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// Positions outside 0 to 3 return null; getCount keeps the pager inside that range.
			Fragment fragment = null;
			switch (position) {
				case 0:
					fragment = new FeedbackFragment();
					break;
				case 1:
					fragment = new FAQFragment();
					break;
				case 2:
					fragment = new TermsNConditionsFragment();
					break;
				case 3:
					fragment = new AboutFragment();
					break;
			}
			return fragment;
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
