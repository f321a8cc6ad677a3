/*
 * Checks DailyCreditsListAdapter's rows directly, without an activity. The test builds three
 * credits with different statuses, renders rows through getView and verifies the texts and the
 * taken mark. It also covers a TAKEN row's view being reused for a NOT_TAKEN credit.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.raldalin.app.adapters.DailyCreditsListAdapter;
import co.raldalin.app.datamodels.DailyCredit;
import co.raldalin.app.datamodels.Enums;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DailyCreditsTest {

    /**
     * DailyCredit has no setters, so the helper fills its public fields.
     */
    static DailyCredit credit(String duration, String value, Enums.dailyCreditTypes status) {
        DailyCredit c = new DailyCredit();
        c.duration = duration;
        c.value = value;
        c.status = status;
        return c;
    }

    /** Each row shows duration and amount; only a TAKEN credit shows the taken mark, also on a recycled row. */
    @Test
    public void rowsForEachStatus() {
        Context app = RuntimeEnvironment.getApplication();
        // The amount_type preference is the prefix the adapter puts before each value, giving
        // "₹0.5" for the first credit.
        TestSupport.prefs().edit().putString("amount_type", "₹").commit();
        ArrayList<DailyCredit> list = new ArrayList<>();
        list.add(credit("Day 1", "0.5", Enums.dailyCreditTypes.TAKEN));
        list.add(credit("Day 2", "1", Enums.dailyCreditTypes.RUNNING));
        list.add(credit("Day 3", "2", Enums.dailyCreditTypes.NOT_TAKEN));
        DailyCreditsListAdapter adapter = new DailyCreditsListAdapter(app, list);
        ListView parent = new ListView(app);
        // A null convertView makes the adapter inflate a fresh row.
        View row = adapter.getView(0, null, parent);
        assertEquals("Day 1", ((TextView) row.findViewById(R.id.daily_list_item_duration)).getText().toString());
        assertEquals("₹0.5", ((TextView) row.findViewById(R.id.dailycredits_amnt1)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.dailycredits_status).getVisibility());
        // RUNNING hides the mark as well, so only TAKEN shows it.
        assertEquals(View.GONE, adapter.getView(1, null, parent).findViewById(R.id.dailycredits_status).getVisibility());
        // Passing the first row as convertView tests reuse: a view that showed the mark must have
        // it hidden again for a NOT_TAKEN credit.
        View recycled = adapter.getView(2, row, parent);
        assertEquals("Day 3", ((TextView) recycled.findViewById(R.id.daily_list_item_duration)).getText().toString());
        assertEquals("₹2", ((TextView) recycled.findViewById(R.id.dailycredits_amnt1)).getText().toString());
        assertEquals(View.GONE, recycled.findViewById(R.id.dailycredits_status).getVisibility());
    }
}
