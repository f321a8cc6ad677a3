/*
 * Shows a three-page pager (offers, video, invite) under a sliding tab strip, with a wallet
 * balance label and a menu button in the header. In onCreate, two activity-level receivers are
 * registered, and onDestroy unregisters them: "wallet" rewrites the balance label and
 * "offers-home" returns to the first page. All view lookups and wiring happen in a Runnable posted
 * 500 ms after onActivityCreated. Until it runs, pager, tabs, walletText and sharedPreferences are
 * null. At the end of that setup, the one-shot "to_show_popup" and "daily_popup" preference flags
 * each launch PopUpActivity once and are then cleared.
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

public class HomeFragment extends Fragment{
    ViewPager pager;
    SlidingTabStrip tabs;
    View rootView;
    ImageView homeMenuIcon;
    TextView walletText;
    private TextView actionbarTitle;
    private SharedPreferences sharedPreferences;
    private RelativeLayout walletLayout;
    /**
     * Shows the balance as the stored "amount_type" prefix followed by the float extra
     * "wallet_balance", for example "Rs " and 12.5f give "Rs 12.5". If the broadcast arrives
     * before the delayed setup, walletText and sharedPreferences are still null, so the exception
     * is caught and printed and that update is lost.
     */
    private BroadcastReceiver walletReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                Bundle bundle=intent.getExtras();
                walletText.setText(sharedPreferences.getString("amount_type","")+String.valueOf(bundle.getFloat("wallet_balance")));
            }catch (Exception e){e.printStackTrace();}
        }
    };
    /**
     * Jumps back to the first ("Offers") tab when an "offers-home" broadcast arrives. Before the
     * delayed setup has assigned pager and tabs it does nothing, since that setup opens tab 0.
     */
    private BroadcastReceiver offerHomeReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(pager==null)
                return;
            pager.setCurrentItem(0);
            tabs.selectTab(0);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering on the activity in onCreate means broadcasts are delivered even before the
        // view exists. The receivers have to be unregistered in onDestroy on the same activity.
        getActivity().registerReceiver(walletReceiver,new IntentFilter("wallet"));
        getActivity().registerReceiver(offerHomeReceiver,new IntentFilter("offers-home"));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(walletReceiver);
        getActivity().unregisterReceiver(offerHomeReceiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the delayed setup in onActivityCreated finds every view through
        // rootView.
        rootView=inflater.inflate(R.layout.fragment_home, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Handler handler=new Handler();
        // The 500 ms delay runs all view setup after the activity is created. The empty catch
        // means that if any step throws, every step after it is silently skipped.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    walletLayout=(RelativeLayout) rootView.findViewById(R.id.header_wallet_layout);
                    walletLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity(),BalanceActivity.class));
                            getActivity().overridePendingTransition(R.anim.pull_in_top,0);
                        }
                    });
                    tabs = (SlidingTabStrip) rootView.findViewById(R.id.home_tab_strip);
                    pager = (ViewPager) rootView.findViewById(R.id.home_viewpager);
                    // The child fragment manager makes the three pages children of this fragment
                    // rather than of the activity.
                    pager.setAdapter(new HomePagerAdapter(getChildFragmentManager()));
                    tabs.setIndicatorHeight(5);
                    tabs.setIndicatorColor(getActivity().getResources().getColor(R.color.actionbar));
                    // The three icons are given in the same order as the adapter's three titles.
                    tabs.setPageIcons(new int[]{R.drawable.offer_focus,R.drawable.video_normal,R.drawable.invite_normal});
                    tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            tabs.selectTab(position);
                            if(position==0){
                                //reload the ad in AllOffersFragment at index 0
                                try {
                                    // For a position that already has a page, instantiateItem on a
                                    // FragmentStatePagerAdapter returns that page. Otherwise it
                                    // builds one through getItem. The cast holds because
                                    // getItem(0) returns an AllOffersFragment, and any failure is
                                    // ignored.
                                    AllOffersFragment allOffersFragment = (AllOffersFragment) pager.getAdapter().instantiateItem(pager, 0);
                                    allOffersFragment.refreshAd();
                                }catch (Exception e){}
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });
                    tabs.setViewPager(pager);
                    pager.setCurrentItem(0);
                    tabs.selectTab(0);
                    sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    homeMenuIcon=(ImageView) rootView.findViewById(R.id.actionbar_menu);
                    walletText=(TextView)rootView.findViewById(R.id.wallet_balance);
                    // The balance is stored as a string and parsed to a float, so "5" displays as
                    // "5.0" and the default "0.00" as "0.0". A non-numeric value throws and skips
                    // the rest of the setup, including the title, the menu button, the visibility
                    // changes and the popups.
                    walletText.setText(sharedPreferences.getString("amount_type","")+ Float.parseFloat(sharedPreferences.getString("balance","0.00")));
                    actionbarTitle=(TextView)rootView.findViewById(R.id.actionbar_text);
                    actionbarTitle.setText("Offers");
                    homeMenuIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((BaseActivity)getActivity()).openDrawer();
                        }
                    });
                    // The tabs and pager are made visible only after every earlier step has
                    // succeeded.
                    tabs.setVisibility(View.VISIBLE);
                    pager.setVisibility(View.VISIBLE);
                    // The flag is cleared with commit before the popup starts, so it shows once.
                    // If both flags are set, both popups are launched in this same run.
                    if(sharedPreferences.getBoolean("to_show_popup",false)){
                        sharedPreferences.edit().putBoolean("to_show_popup",false).commit();
                        // Only the country code "91" selects the first icon.
                        boolean isIndian = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("country_code","").equals("91");
                        startActivity(new Intent(getActivity(), PopUpActivity.class).putExtra("text",sharedPreferences.getString("reg_popup_txt","")).putExtra("icon", isIndian?R.drawable.dialy_credits:R.drawable.dialy_credits2));
                    }
                    // InProgressFragment also reads and clears "daily_popup", so whichever screen
                    // handles it first shows the popup.
                    if(sharedPreferences.getBoolean("daily_popup",false)){
                        sharedPreferences.edit().putBoolean("daily_popup",false).commit();
                        boolean isIndian = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("country_code","").equals("91");
                        startActivity(new Intent(getActivity(), PopUpActivity.class).putExtra("text",sharedPreferences.getString("popup_text","")).putExtra("icon", isIndian?R.drawable.dialy_credits:R.drawable.dialy_credits2));
                    }
                }catch (Exception e){}
            }
        },500);
    }

    public class HomePagerAdapter extends FragmentStatePagerAdapter {
        private final String[] TITLES = { "Offers", "Video" , "Invite"};

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 to 2 produce a page, which matches getCount returning TITLES.length
            // (3). Any other position returns null.
            Fragment f=null;
            switch (position){
                case 0:
                    f=new AllOffersFragment();
                    break;
                case 1:
                    f=new VideoFragment();
                    break;
                case 2:
                    f=new ReferActivity();
                    break;
            }
            return f;
        }
    }
}
