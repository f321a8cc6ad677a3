/*
 * Drives the Quiz fragment inside BaseActivity against the stub backend, reading
 * stubs/backend/data/quiz.json to learn each shown question's answer so a right or wrong choice
 * can be made on purpose. openQuiz logs in, opens the Quiz drawer entry and waits for loading to
 * end; answer submits one choice and returns the popup's text. The fields base and root hold the
 * current activity and fragment view, and root must be reassigned whenever the fragment is
 * reopened.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import co.raldalin.backend.Backend;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    private BaseActivity base;
    private View root;

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    private void openQuiz(String user, String password) {
        TestSupport.login(user, password);
        base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        TestSupport.drawerEntry(base, "Quiz");
        // root is the Quiz fragment's view; it goes stale once the fragment is replaced.
        root = base.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // After loading ends, the loop that follows drains every activity started so far, so
        // getNextStartedActivity in answer sees only the popup.
        TestSupport.await("quiz", () -> root.findViewById(R.id.quiz_progressbar).getVisibility() == View.GONE);
        while (shadowOf(base).getNextStartedActivity() != null) ;
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String answer(boolean right) throws Exception {
        // The file is read on every call, by a path relative to the tests' working directory.
        JSONArray quiz = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/backend/data/quiz.json")), "UTF-8"));
        String correct = null;
        // If no entry matches the shown question, correct stays null and no option equals it: with
        // right false the first option is clicked, with right true none is.
        for (int i = 0; i < quiz.length(); i++)
            if (quiz.getJSONObject(i).getString("question").equals(text(R.id.questions))) correct = quiz.getJSONObject(i).getString("answer");
        // Clicks the first option whose match with the answer equals right, e.g. the first wrong
        // option when right is false.
        for (int id : new int[]{R.id.optiona, R.id.optionb, R.id.optionc, R.id.optiond})
            if (text(id).equals(correct) == right) {
                root.findViewById(id).performClick();
                break;
            }
        root.findViewById(R.id.submit_ans).performClick();
        // Every submit, right or wrong, must start a PopUpActivity; its "text" extra is the
        // verdict the tests compare.
        Intent popup = shadowOf(base).getNextStartedActivity();
        assertEquals(PopUpActivity.class.getName(), popup.getComponent().getClassName());
        return popup.getStringExtra("text");
    }

    /** A wrong answer pops up and credits nothing; right answers credit the day's amount; then the no-quiz message. */
    @Test
    public void dailyQuizCreditsRightAnswers() throws Exception {
        openQuiz("asha@example.com", "asha123");
        assertEquals(View.VISIBLE, root.findViewById(R.id.quiz_intro_layout).getVisibility());
        root.findViewById(R.id.take_quiz_btn).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.quiz_main).getVisibility());
        String first = text(R.id.questions);

        assertEquals("Oops! Wrong Answer", answer(false));
        // A wrong answer keeps the same question up and leaves the balance at 50.0.
        assertEquals(first, text(R.id.questions));
        assertEquals(50.0, Backend.user("asha@example.com").balance, 0.001);

        assertEquals("Congrats! your answer is correct.", answer(true));
        // A right answer adds 0.25, so 50.00 becomes 50.25.
        TestSupport.await("credit", () -> TestSupport.prefs().getString("balance", "").equals("50.25"));
        assertTrue(!first.equals(text(R.id.questions)));
        // reduce keeps the last "wallet" broadcast, the one sent for this credit.
        Intent wallet = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "wallet".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(50.25f, wallet.getFloatExtra("wallet_balance", 0), 0.001f);

        // Three more right answers make four in all, at 0.25 each giving the ₹1.00 total and the
        // 51.00 balance; each wait ends when the question changes or, after the last, the Congrats
        // screen shows.
        for (int i = 0; i < 3; i++) {
            String shown = text(R.id.questions);
            answer(true);
            TestSupport.await("next question", () -> !shown.equals(text(R.id.questions)) || text(R.id.noquiz_single_text3).equals("Congrats!"));
        }
        assertEquals("₹1.00 added to your Wallet. Come back tomorrow for more quiz.", text(R.id.nooffer_text3));
        assertEquals("51.00", TestSupport.prefs().getString("balance", ""));
        assertEquals(51.0, Backend.user("asha@example.com").balance, 0.001);

        // Reopening Quiz the same day shows the already-answered message instead of questions.
        TestSupport.drawerEntry(base, "Quiz");
        root = base.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        TestSupport.await("no quiz", () -> root.findViewById(R.id.noquiz_app).getVisibility() == View.VISIBLE);
        assertEquals("You have answered today's quiz. Come back tomorrow for more.", text(R.id.nooffer_text3));
    }

    /** Outside India each right answer earns points, not balance. */
    @Test
    public void quizEarnsPointsOutsideIndia() throws Exception {
        // Four right answers give john 40 points, 10 each, while his balance is asserted at 20.0.
        openQuiz("john@example.com", "john123");
        root.findViewById(R.id.take_quiz_btn).performClick();
        for (int i = 0; i < 4; i++) {
            String shown = text(R.id.questions);
            answer(true);
            TestSupport.await("next question", () -> !shown.equals(text(R.id.questions)) || text(R.id.noquiz_single_text3).equals("Congrats!"));
        }
        assertEquals("40 points added to your Wallet. Come back tomorrow for more quiz.", text(R.id.nooffer_text3));
        assertEquals(40, Backend.user("john@example.com").points);
        assertEquals(20.0, Backend.user("john@example.com").balance, 0.001);
    }

    /** A failed submit says so and keeps the question; a reply that comes after the user left still saves the balance. */
    @Test
    public void failedOrLateSubmit() throws Exception {
        openQuiz("asha@example.com", "asha123");
        root.findViewById(R.id.take_quiz_btn).performClick();
        String first = text(R.id.questions);
        // The submit script fails with 500 and an empty body, so the right answer draws the
        // no-internet toast and the question stays.
        Backend.breakScript("quiz_submitv1.php", 500, "");
        answer(true);
        TestSupport.await("toast", () -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(first, text(R.id.questions));
        // Restarting the stub backend restores the script; the next submit's reply arrives after
        // the user has moved to Offers and must still store 50.25.
        TestSupport.backend();
        answer(true);
        TestSupport.drawerEntry(base, "Offers");
        TestSupport.await("credit", () -> TestSupport.prefs().getString("balance", "").equals("50.25"));
    }

    /** A 401 from the questions script logs out to Login. */
    @Test
    public void rejectedCredentialsLogOut() {
        TestSupport.login("asha@example.com", "asha123");
        // The changed password makes the questions request get a 401.
        Backend.user("asha@example.com").password = "changed";
        base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        TestSupport.drawerEntry(base, "Quiz");
        TestSupport.await("logout", () -> TestSupport.prefs().getString("id", "").isEmpty());
        assertEquals("Session expired, please log in again", ShadowToast.getTextOfLatestToast());
        Intent next;
        // Steps through the started activities until Login; if Login never started, next turns
        // null and the loop throws, failing the test.
        do next = shadowOf(base).getNextStartedActivity(); while (!next.getComponent().getClassName().equals(LoginActivity.class.getName()));
    }
}
