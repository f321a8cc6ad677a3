/*
 * Drives SettingsActivity for a signed-in asha. It covers the notification toggles, which load
 * from and save to the backend's settings map, and the profile tab with its date picker and
 * spinners. It also tears the screen down while its requests are still pending. The toggles and
 * profile views appear only after the tabs are set up and the backend answers, so each test waits
 * for a view to exist and hold loaded data before touching it.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import co.raldalin.backend.Backend;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.login("asha@example.com", "asha123");
    }

    /**
     * asha's stored daily_credits is 1, so a present, checked toggle shows the backend's settings
     * have been applied.
     */
    private static Activity notifications() {
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestSupport.await("toggles", () -> a.findViewById(R.id.toggle_daily_credits) != null
                && ((CompoundButton) a.findViewById(R.id.toggle_daily_credits)).isChecked());
        return a;
    }

    /** The toggles load from the backend, a change is saved there and loaded again next time. */
    @Test
    public void notificationTogglesLoadAndSave() {
        Activity a = notifications();
        assertTrue(((CompoundButton) a.findViewById(R.id.toggle_new_offers)).isChecked());
        assertTrue(((CompoundButton) a.findViewById(R.id.toggle_offers_credits)).isChecked());
        assertTrue(((CompoundButton) a.findViewById(R.id.toggle_referal_credits)).isChecked());
        // One click turns new_offers off. The save is asynchronous, so the test waits for the
        // backend map to read 0 and checks that daily_credits stayed 1. A fresh screen then reads
        // the saved state back.
        a.findViewById(R.id.toggle_new_offers).performClick();
        Map<String, Integer> settings = Backend.user("asha@example.com").settings;
        TestSupport.await("save", () -> settings.get("new_offers") == 0);
        assertEquals(1, (int) settings.get("daily_credits"));
        Activity again = notifications();
        assertFalse(((CompoundButton) again.findViewById(R.id.toggle_new_offers)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.toggle_referal_credits)).isChecked());
    }

    /** Leaving Settings before its tabs have set up, or before the toggles request fails, crashes nothing. */
    @Test
    public void leavingSettingsEarly() {
        // Pass 0 destroys the screen as soon as the tabs exist. Pass 1 makes notifications.php
        // answer 500 and first advances the main looper 420 ms. The last wait lets a second of
        // wall time pass after destroy, so late callbacks land afterwards. There is no assertion;
        // the test fails only if something throws.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) Backend.breakScript("notifications.php", 500, "");
            ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
            TestSupport.await("tabs", () -> c.get().findViewById(R.id.toggle_daily_credits) != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pass == 0 ? 0 : 420));
            c.pause().stop().destroy();
            long end = System.currentTimeMillis() + 1000;
            TestSupport.await("late callbacks", () -> System.currentTimeMillis() > end);
        }
    }

    /** The DOB picker sets the date; Update saves DOB, occupation, income and city to the backend. */
    @Test
    public void profilePickerAndUpdate() {
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The city spinner gets its adapter only once the profile data has loaded.
        TestSupport.await("profile", () -> a.findViewById(R.id.settings_city) != null
                && ((Spinner) a.findViewById(R.id.settings_city)).getAdapter() != null);
        assertEquals("Asha Verified", ((TextView) a.findViewById(R.id.settings_uname)).getText().toString());
        TextView dob = a.findViewById(R.id.settings_dob);
        dob.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May, and the label reads "May 05, 1990".
        picker.updateDate(1990, 4, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await("date set", () -> dob.getText().length() > 0);
        assertEquals("May 05, 1990", dob.getText().toString());
        ((Spinner) a.findViewById(R.id.settings_occ)).setSelection(1);
        ((Spinner) a.findViewById(R.id.settings_inc)).setSelection(2);
        ((Spinner) a.findViewById(R.id.settings_city)).setSelection(3);
        // Positions 1, 2 and 3 give Student, Less than 6 Lac PA and Bengaluru in the lists this
        // backend supplies. Update sends all four fields, and the wait ends when the backend
        // profile map holds four entries; the city is also kept in prefs.
        a.findViewById(R.id.update_btn).performClick();
        Map<String, String> profile = Backend.user("asha@example.com").profile;
        TestSupport.await("profile saved", () -> profile.size() == 4);
        assertEquals("May 05, 1990", profile.get("dob"));
        assertEquals("Student", profile.get("occupation"));
        assertEquals("Less than 6 Lac PA", profile.get("income"));
        assertEquals("Bengaluru", profile.get("city"));
        assertEquals("Bengaluru", TestSupport.prefs().getString("city", ""));
    }
}
