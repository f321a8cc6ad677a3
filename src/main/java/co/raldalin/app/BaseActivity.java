/*
 * Builds the drawer list from fixed entries plus an optional "Contest" entry gated by the
 * "contest" preference, and sends every tap through openEntry. openEntry is the one router: a name
 * maps either to a fragment placed in content_frame or to a started activity. On a fresh start
 * only, the "screen" extra picks the first entry. After that come an optional congrats dialog, a
 * one-time free-spin popup and, on first launch, the guide. State shared with other screens lives
 * in the default SharedPreferences.
 */
package co.raldalin.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import co.raldalin.app.materialdialogs.MaterialDialog;

import java.util.ArrayList;

/**
 * Home: a drawer whose entries either replace the fragment in the content frame or start a
 * screen. The fragments' header menu icons open the drawer through openDrawer().
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Request code matched in onActivityResult so that only the guide's result clears
     * first_launch.
     */
    private static final int GUIDE_REQUEST = 1;

    private SharedPreferences sharedPreferences;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    // The first four entries are fragments shown in the content frame; the rest are screens.
    private ArrayList<String> entries = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer_list);

        entries.add("Offers");
        entries.add("In Progress");
        entries.add("Quiz");
        entries.add("Support");
        // Contest is inserted after Support, so indices 0 to 3 stay the fragment entries that the
        // indexOf(first) > 3 check relies on.
        if (sharedPreferences.getBoolean("contest", false)) {
            entries.add("Contest");
        }
        entries.add("Balance");
        entries.add("Settings");

        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        // The click position indexes entries directly because the adapter was built over the same
        // list; the drawer is closed before routing.
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(drawerList);
                openEntry(entries.get(position));
            }
        });

        // Skipped when state is restored, as after a rotation: the fragment manager restores the
        // content fragment itself, and rerunning this block would show the dialog, popups and
        // guide again.
        if (savedInstanceState == null) {
            // "screen" (from the push notification) picks the entry opened first; a screen entry
            // opens over Offers.
            String first = "Offers";
            // Case-insensitive, so "settings" selects "Settings"; a missing or unknown extra
            // leaves "Offers", and "contest" matches only when that entry was added. Example:
            // screen="settings" without Contest gives index 5, so Offers is placed in the frame
            // first and Settings is then started over it.
            for (String entry : entries) {
                if (entry.equalsIgnoreCase(getIntent().getStringExtra("screen"))) {
                    first = entry;
                }
            }
            if (entries.indexOf(first) > 3) {
                openEntry("Offers");
            }
            openEntry(first);

            String congratsTitle = getIntent().getStringExtra("congrats_title");
            // The dialog needs a non-empty title; the value, text and description extras are
            // joined one per line as the content.
            if (congratsTitle != null && !congratsTitle.equals("")) {
                new MaterialDialog.Builder(this)
                        .title(congratsTitle)
                        .content(getIntent().getStringExtra("congrats_value") + "\n" + getIntent().getStringExtra("congrats_text") + "\n" + getIntent().getStringExtra("congrats_desc"))
                        .positiveText("OK")
                        .build()
                        .show();
            }

            if (sharedPreferences.getBoolean("spinner_show", false)) {
                // The flag is cleared before the popup starts, so the free spin is offered once
                // each time something sets spin_show back to true.
                sharedPreferences.edit().putBoolean("spinner_show", false).commit();
                // The icon depends on whether the stored country code contains "91"; the empty
                // default picks dialy_credits2.
                boolean isIndian = sharedPreferences.getString("country_code", "").contains("91");
                startActivity(new Intent(this, PopUpActivity.class).putExtra("spin", true).putExtra("text", "You have got a free spin! Spin the wheel to win rewards.").putExtra("icon", isIndian ? R.drawable.dialy_credits : R.drawable.dialy_credits2));
            }

            if (sharedPreferences.getBoolean("first_launch", false)) {
                // Started for a result: first_launch is cleared only when GuideActivity returns
                // RESULT_OK, so leaving the guide any other way shows it again on the next fresh
                // start.
                startActivityForResult(new Intent(this, GuideActivity.class), GUIDE_REQUEST);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GUIDE_REQUEST && resultCode == RESULT_OK) {
            sharedPreferences.edit().putBoolean("first_launch", false).commit();
        }
    }

    public void openDrawer() {
        drawerLayout.openDrawer(drawerList);
    }

    /**
     * Names not listed here do nothing. Activity entries leave the current fragment in place;
     * fragment entries replace the frame's content.
     */
    private void openEntry(String entry) {
        Fragment fragment = null;
        if (entry.equals("Offers")) {
            fragment = new HomeFragment();
        } else if (entry.equals("In Progress")) {
            fragment = new InProgressFragment();
        } else if (entry.equals("Quiz")) {
            fragment = new QuizFragment();
        } else if (entry.equals("Support")) {
            fragment = new SupportFragment();
        } else if (entry.equals("Contest")) {
            startActivity(new Intent(this, ContestFragment.class));
        } else if (entry.equals("Balance")) {
            startActivity(new Intent(this, BalanceActivity.class));
        } else if (entry.equals("Settings")) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        if (fragment != null) {
            // No back stack is added, so Back leaves this activity instead of returning to the
            // previous tab.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }
}
