/*
 * Robolectric tests for the contest screen, reached through the drawer of BaseActivity the way a
 * user reaches it. setUp captures the intent that drawer entry starts. open() builds the screen
 * from that intent, waits for the backend data and drains activities started while loading, so
 * each getNextStartedActivity check sees only what a click started. Backend.user(...).contestTasks
 * is the backend's record of completed tasks.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.raldalin.backend.Backend;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContestTest {

    private Intent start;

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.login("asha@example.com", "asha123");
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        TestSupport.drawerEntry(base, "Contest");
        // Drains started activities until one targets ContestFragment; if none does, start becomes
        // null and the loop throws.
        do start = shadowOf(base).getNextStartedActivity(); while (!start.getComponent().getClassName().equals(ContestFragment.class.getName()));
    }

    private ContestFragment open() {
        ContestFragment contest = Robolectric.buildActivity(ContestFragment.class, start).setup().get();
        // root becomes visible only once the contest data has loaded.
        TestSupport.await("contest", () -> contest.findViewById(R.id.root).getVisibility() == View.VISIBLE);
        while (shadowOf(contest).getNextStartedActivity() != null) ;
        return contest;
    }

    /**
     * Reads the text of the TextView with the given id under the given parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Tasks and winners from the backend; like and rate are recorded and open their pages, once. */
    @Test
    public void contestShowsTasksAndRecordsLikeAndRate() {
        ContestFragment contest = open();
        assertEquals("Share the app", text(contest.getWindow().getDecorView(), R.id.contest_title1));
        assertEquals("Install our partner app", text(contest.getWindow().getDecorView(), R.id.contest_title2));
        assertEquals("One like per user", text(contest.getWindow().getDecorView(), R.id.contest_subtitle3));
        assertEquals("₹50 prize", text(contest.getWindow().getDecorView(), R.id.contest_amount1));
        assertEquals("Rate us 5 stars on the store", text(contest.getWindow().getDecorView(), R.id.contest_rate_text));
        assertEquals(View.VISIBLE, contest.findViewById(R.id.note).getVisibility());
        // The wallet balance is shown with one decimal place.
        assertEquals("₹50.0", text(contest.getWindow().getDecorView(), R.id.wallet_balance));
        // Children 1 and 2 are winner rows; child 0 is not checked.
        ViewGroup winners = contest.findViewById(R.id.winners_layout);
        assertEquals(3, winners.getChildCount());
        assertEquals("Meera K", text(winners.getChildAt(1), R.id.winner_name));
        assertEquals("₹30", text(winners.getChildAt(2), R.id.winner_amount));

        // A live reference to the backend's set, so the later awaits see updates as they happen.
        Set<String> done = Backend.user("asha@example.com").contestTasks;
        contest.findViewById(R.id.contest_btn3).performClick();
        assertEquals("https://www.facebook.com/000000000000000", shadowOf(contest).getNextStartedActivity().getDataString());
        // A second like click starts nothing.
        contest.findViewById(R.id.contest_btn3).performClick();
        assertNull(shadowOf(contest).getNextStartedActivity());
        contest.findViewById(R.id.contest_btn4).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=co.raldalin.app", shadowOf(contest).getNextStartedActivity().getDataString());
        // The rating is recorded asynchronously; layout4 hides once it is.
        TestSupport.await("rate recorded", () -> contest.findViewById(R.id.layout4).getVisibility() == View.GONE);
        TestSupport.await("like recorded", () -> done.contains("like") && done.contains("rate"));

        // A fresh screen reads the recorded tasks: rate stays hidden and like still starts
        // nothing.
        ContestFragment again = open();
        assertEquals(View.GONE, again.findViewById(R.id.layout4).getVisibility());
        again.findViewById(R.id.contest_btn3).performClick();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** Install is recorded; share is recorded and opens Refer over the contest, Back returns to it. */
    @Test
    public void shareOpensReferOverContest() {
        ContestFragment contest = open();
        Set<String> done = Backend.user("asha@example.com").contestTasks;
        contest.findViewById(R.id.contest_btn2).performClick();
        // Install has no page check here; only the backend record is awaited.
        TestSupport.await("install recorded", () -> done.contains("install"));

        contest.findViewById(R.id.contest_btn1).performClick();
        // Refer is a fragment placed over the contest in android.R.id.content, not a separate
        // activity.
        TestSupport.await("refer shown", () -> contest.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ReferActivity);
        Fragment refer = contest.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("http://www.site.example/invite/CN1", text(refer.getView(), R.id.referlink_text));
        TestSupport.await("share recorded", () -> done.contains("share"));

        // The first Back pops the Refer fragment and keeps the contest open; the second finishes
        // it.
        contest.onBackPressed();
        assertNull(contest.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertFalse(contest.isFinishing());
        contest.onBackPressed();
        assertTrue(contest.isFinishing());
    }
}
