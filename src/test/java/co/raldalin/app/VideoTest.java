/*
 * Tests Home's Video tab: a watched ad is credited once the app reports it to the server, the
 * videos left are counted down in preferences under videos, and the daily limit hides the button.
 * Before each test, the static listener lists of the AdColony and VunglePub classes are emptied so
 * only the current screen reacts to a finished ad. The tests move the main looper clock on so
 * timed steps run, then wait on preferences or Backend user fields for the effect.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.raldalin.backend.Backend;

import com.jirbo.adcolony.AdColony;
import com.vungle.publisher.VunglePub;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /** Drops earlier tests' video screens (Robolectric never destroys them) from the SDK stand-ins' static listener lists. */
    @Before
    public void setUp() throws Exception {
        // Both lists are private, so reflection is the only way to reach them; AdColony's is
        // static, while Vungle's belongs to its shared instance.
        Field adColony = AdColony.class.getDeclaredField("v4vcListeners");
        Field vungle = VunglePub.class.getDeclaredField("listeners");
        adColony.setAccessible(true);
        vungle.setAccessible(true);
        ((List<?>) adColony.get(null)).clear();
        ((List<?>) vungle.get(VunglePub.getInstance())).clear();
        TestSupport.backend();
        TestSupport.login("asha@example.com", "asha123");
    }

    private View videoTab(BaseActivity base) {
        View root = TestSupport.homeTab(base, "Video", VideoFragment.class).getView();
        // Six seconds on the looper clock lets the tab's delayed setup run before polling for the
        // play button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TestSupport.await("play button", () -> root.findViewById(R.id.play_video_btn).getVisibility() == View.VISIBLE);
        return root;
    }

    /** Back on Home after another drawer entry, a watched ad (AdColony, then Vungle) credits a video each and counts down. */
    @Test
    public void watchedVideoIsCredited() {
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        videoTab(base);
        // The second videoTab call reads the Video tab of the Home reached again through the
        // drawer, so the credit must reach that screen's listener.
        TestSupport.drawerEntry(base, "Quiz");
        TestSupport.drawerEntry(base, "Offers");
        View root = videoTab(base);
        assertEquals("Watch a video and earn ₹0.10. 5 videos a day.", ((TextView) root.findViewById(R.id.text_info)).getText().toString());
        root.findViewById(R.id.play_video_btn).performClick();
        // Each credit adds 0.10 to the starting 50 and lowers videos from 5: one credit gives 4
        // videos and a balance of 50.1, two give 3 and 50.2.
        TestSupport.await("first credit", () -> TestSupport.prefs().getInt("videos", 0) == 4);
        assertEquals(50.1, Backend.user("asha@example.com").balance, 0.001);
        root.findViewById(R.id.play_video_btn).performClick();
        TestSupport.await("second credit", () -> TestSupport.prefs().getInt("videos", 0) == 3);
        assertEquals(50.2, Backend.user("asha@example.com").balance, 0.001);
        assertEquals(2, Backend.user("asha@example.com").videosWatched);
        assertEquals(View.VISIBLE, root.findViewById(R.id.play_video_btn).getVisibility());
    }

    /** A credit the server cannot be reached for is tried again a few times, seconds apart, then given up. */
    @Test
    public void unreachablePostbackGivesUp() {
        View root = videoTab(Robolectric.buildActivity(BaseActivity.class).setup().get());
        // Until the reset in round 6, the credit script answers with status -1 and an empty body,
        // so every attempt before then fails.
        Backend.breakScript("return_response_videos4.php", -1, "");
        root.findViewById(R.id.play_video_btn).performClick();
        // Each round gives half a second of real time and four seconds of looper clock. Round 6
        // restores the script, so any retry still pending after it would be credited;
        // videosWatched staying 0 shows the retries had already stopped.
        for (int round = 0; round < 8; round++) {
            if (round == 6) TestSupport.backend();
            long end = System.currentTimeMillis() + 500;
            // Real time has to pass so that replies from the server thread can arrive, and await
            // pumps the looper meanwhile.
            TestSupport.await("replies", () -> System.currentTimeMillis() > end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        }
        assertEquals(0, Backend.user("asha@example.com").videosWatched);
    }

    /** The last video of the day hides the button with the come-back-tomorrow message. */
    @Test
    public void dailyVideosRunOut() {
        View root = videoTab(Robolectric.buildActivity(BaseActivity.class).setup().get());
        // Five plays count videos down 4, 3, 2, 1, 0 and take the balance from 50 to 50.5.
        // expected is a copy of left because the lambda needs an effectively final value.
        for (int left = 4; left >= 0; left--) {
            int expected = left;
            root.findViewById(R.id.play_video_btn).performClick();
            TestSupport.await("credit", () -> TestSupport.prefs().getInt("videos", -1) == expected);
        }
        assertEquals(50.5, Backend.user("asha@example.com").balance, 0.001);
        assertEquals(View.GONE, root.findViewById(R.id.play_video_btn).getVisibility());
        assertEquals("Oops! No more videos available for today. Please come back tomorrow",
                ((TextView) root.findViewById(R.id.coming_soon)).getText().toString().trim());
    }
}
