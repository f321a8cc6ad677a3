/*
 * Runs a daily quiz screen: onCreateView binds the views and picks intro text from the stored
 * country_code, and onActivityCreated posts a delayed task that creates the interstitial, wires
 * every click to this fragment and calls loadQuestions. loadQuestions posts to WebUrls.QUIZ,
 * parses the reply into list, shows the first question, and reveals either the intro layout or the
 * quiz. Option clicks set selectedAnswer and highlight one option. Submitting checks the choice
 * against the question at currentQ - 1. A correct answer calls submit(), whose success callback
 * stores the balance, broadcasts "wallet" and calls nextQuestion; a wrong answer only shows a
 * popup and an ad, so the same question stays on screen.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.raldalin.app.customviews.MaterialishProgressWheel;
import co.raldalin.app.datamodels.Enums;
import co.raldalin.app.datamodels.QuizQuestion;
import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ResponseHelper;
import co.raldalin.app.utils.ToastUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizFragment extends Fragment implements View.OnClickListener {

    /**
     * Created in the delayed task in onActivityCreated before any click listener is set, so it is
     * non-null whenever onClick can run.
     */
    private InterstitialAd interstitial;

    /**
     * 1-based position of the question on screen, so that question is list.get(currentQ - 1);
     * loadQuestions sets it to 1 and nextQuestion increments it.
     */
    protected int currentQ;

    /**
     * Equals list.size() after a successful load; nextQuestion compares currentQ against it to
     * decide between advancing and finishing.
     */
    protected int totalQs;

    /**
     * Replaced on every wrong answer, and the previous instance is destroyed first; it stays null
     * until the first wrong answer.
     */
    private com.facebook.ads.InterstitialAd interstitialAd;

    private View rootView;

    private TextView questionTv;

    private TextView optionATv;

    private TextView optionBTv;

    private TextView optionCTv;

    private TextView optionDTv;

    private Button submitBtn;

    /**
     * Null means no option is chosen, and a submit click is then ignored; it is reset to null
     * after every evaluated submit.
     */
    private Enums.quizAnswers selectedAnswer = null;

    private SharedPreferences sharedPreferences;

    MaterialishProgressWheel progressBar;

    /**
     * Null until a successful QUIZ response; a JSON error partway through parsing can leave it
     * partly filled.
     */
    ArrayList<QuizQuestion> list;

    RelativeLayout noQuizLayout;

    /**
     * Looked up with the same id as errorTitle, so both fields point to one view.
     */
    private TextView quizText;

    protected  TextView errorText;

    RelativeLayout quizIntroLayout;

    private ImageView oopsIcon;

    private ImageView lockIcon;

    private TextView errorTitle;

    ScrollView quizMain;

    /**
     * Taken as a raw string from the QUIZ response and inserted only into the completion message
     * for country_code "91".
     */
    private String quizAmount;

    Button takeQuizButton;

    /**
     * Setting a background can replace a view's padding with the drawable's own padding, so the
     * four current paddings are read first and put back after the swap; the option highlight
     * therefore never shifts the text.
     */
    public static void setBackgroundAndKeepPadding(View view, Drawable drawable) {
        Rect padding = new Rect();
        drawable.getPadding(padding);
        int paddingTop = view.getPaddingTop(), paddingLeft = view.getPaddingLeft(), paddingRight = view.getPaddingRight(), paddingBottom = view.getPaddingBottom();
        // setBackground exists from API 16; older devices use the deprecated setBackgroundDrawable
        // with the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The Handler binds to the calling thread's looper, which is the main thread here, so the
        // runnable may touch the views.
        Handler handler = new Handler();

        // Set up the ad and click listeners shortly after creation, then fetch the questions
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Any exception thrown in this block is swallowed; if it happens before
                // loadQuestions, no questions are requested.
                try {
                    interstitial = new InterstitialAd(getActivity());
                    interstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");

                    // All six views share this fragment as their listener, and onClick tells them
                    // apart by view id.
                    optionATv.setOnClickListener(QuizFragment.this);
                    optionBTv.setOnClickListener(QuizFragment.this);
                    optionCTv.setOnClickListener(QuizFragment.this);
                    optionDTv.setOnClickListener(QuizFragment.this);
                    submitBtn.setOnClickListener(QuizFragment.this);
                    takeQuizButton.setOnClickListener(QuizFragment.this);

                    loadQuestions();
                } catch (Exception ignored) {

                }
            }
        }, 500);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_quiz, container, false);
        
        // These default preferences supply network_state, id, mobile and country_code, and receive
        // the updated balance in submit().
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        quizMain = (ScrollView) rootView.findViewById(R.id.quiz_main);

        progressBar = (MaterialishProgressWheel) rootView.findViewById(R.id.quiz_progressbar);

        questionTv = (TextView) rootView.findViewById(R.id.questions);
        optionATv = (TextView) rootView.findViewById(R.id.optiona);
        optionBTv = (TextView) rootView.findViewById(R.id.optionb);
        optionCTv = (TextView) rootView.findViewById(R.id.optionc);
        optionDTv = (TextView) rootView.findViewById(R.id.optiond);
        submitBtn = (Button) rootView.findViewById(R.id.submit_ans);

        noQuizLayout = (RelativeLayout) rootView.findViewById(R.id.noquiz_app);
        quizText = (TextView) rootView.findViewById(R.id.noquiz_single_text3);
        errorText = (TextView) rootView.findViewById(R.id.nooffer_text3);
        errorTitle = (TextView) rootView.findViewById(R.id.noquiz_single_text3);
        lockIcon = (ImageView) rootView.findViewById(R.id.noquiz_single_icon);

        quizIntroLayout = (RelativeLayout) rootView.findViewById(R.id.quiz_intro_layout);
        oopsIcon = (ImageView) rootView.findViewById(R.id.oops_ic);
        takeQuizButton = (Button) rootView.findViewById(R.id.take_quiz_btn);

        // The "" default makes a missing country_code take the else branch.
        if (sharedPreferences.getString("country_code", "").equals("91")) {
            TextView quizTv = (TextView) rootView.findViewById(R.id.quiz_intro_text);
            quizTv.setText("Get Free Mobile Recharge while you test your general knowledge. Answer 4 questions and get Rs 1 talktime.");
        } else {
            TextView quizTv = (TextView) rootView.findViewById(R.id.quiz_intro_text);
            quizTv.setText("Get Free cash while you test your general knowledge. Earn 10 points for each question.");
        }

        return rootView;
    }

    protected void loadQuestions() {
        // When network_state is false or missing, only a toast is shown and no request is sent.
        if (sharedPreferences.getBoolean("network_state", false)) {
            AsyncHttpClient client = new AsyncHttpClient();

            RequestParams params = new RequestParams();
            // Missing id or mobile values are sent as empty strings.
            params.put("id", sharedPreferences.getString("id", ""));
            params.put("mobile", sharedPreferences.getString("mobile", ""));

            // AuthUtils adds auth headers to the client, and setExtraAuth adds extra auth fields
            // to the params before the post.
            client = new AuthUtils(getActivity()).getAuthHeaderClient(client);

            client.post(WebUrls.QUIZ, new AuthUtils(getActivity()).setExtraAuth(params), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The reply can arrive after the fragment has detached; getActivity() is then
                    // null, and returning early avoids touching a context or views.
                    if (getActivity() == null) return;
                    String content = null;
                    try {
                        // UTF-8 is always supported on Java, so the catch below is not reached in
                        // practice; a null result from getJSON falls through to the no-internet
                        // toast.
                        content = new ResponseHelper(getActivity()).getJSON(new String(responseBody, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (content != null) {
                        JSONObject inner;
                        try {
                            inner = new JSONObject(content);
                            // Only success == 1 builds the quiz; any other value shows the lock
                            // icon and the server's msg text.
                            if (inner.getInt("success") == 1) {

                                quizAmount = inner.getString("quiz_amount");
                                JSONArray arr = inner.getJSONArray("response");

                                list = new ArrayList<QuizQuestion>();

                                for (int i = 0; i < arr.length(); ++i) {

                                    JSONObject onejson = arr.getJSONObject(i);
                                    QuizQuestion question = new QuizQuestion();
                                    question.setQuestionId(onejson.getInt("quiz_id"));
                                    question.setQuestion(onejson.getString("question"));
                                    question.setOptionA(onejson.getString("option1"));
                                    question.setOptionB(onejson.getString("option2"));
                                    question.setOptionC(onejson.getString("option3"));
                                    question.setOptionD(onejson.getString("option4"));

                                    // The answer is matched by text against the four options in
                                    // order A to D. If two options have the same text, the earlier
                                    // letter wins. If nothing matches, setCorrectAnswer is never
                                    // called for that question.
                                    if (onejson.getString("answer").equals(question.getOptionA())) {
                                        question.setCorrectAnswer(Enums.quizAnswers.A);
                                    } else if (onejson.getString("answer").equals(question.getOptionB())) {
                                        question.setCorrectAnswer(Enums.quizAnswers.B);
                                    } else if (onejson.getString("answer").equals(question.getOptionC())) {
                                        question.setCorrectAnswer(Enums.quizAnswers.C);
                                    } else if (onejson.getString("answer").equals(question.getOptionD())) {
                                        question.setCorrectAnswer(Enums.quizAnswers.D);
                                    }

                                    list.add(question);
                                }

                                // A non-empty list shows question one at once, while the empty
                                // case below shows the no-quiz layout.
                                if (list.size() != 0) {
                                    questionTv.setText(list.get(0).getQuestion());
                                    optionATv.setText(list.get(0).getOptionA());
                                    optionBTv.setText(list.get(0).getOptionB());
                                    optionCTv.setText(list.get(0).getOptionC());
                                    optionDTv.setText(list.get(0).getOptionD());

                                    // Setting currentQ to 1 means list.get(0) is on screen, and
                                    // nextQuestion will read list.get(1) next.
                                    currentQ = 1;
                                    totalQs = list.size();
                                    progressBar.setVisibility(View.GONE);

                                    // Exactly four questions opens the intro layout first, and
                                    // take_quiz_btn then reveals quizMain; any other non-zero
                                    // count, such as 3, goes straight to the questions.
                                    if(list.size() == 4) {
                                        quizIntroLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        quizMain.setVisibility(View.VISIBLE);
                                    }

                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    noQuizLayout.setVisibility(View.VISIBLE);
                                    quizText.setText("Oops!");
                                    errorText.setText("More quiz will be awaiting for you tommorow! Invite friends to get more free recharge");
                                }

                            } else {
                                // Failure reported by the server: oopsIcon is hidden and lockIcon
                                // is shown instead.
                                progressBar.setVisibility(View.GONE);

                                noQuizLayout.setVisibility(View.VISIBLE);
                                oopsIcon.setVisibility(View.GONE);
                                lockIcon.setVisibility(View.VISIBLE);

                                errorText.setText(inner.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            new ToastUtils(getActivity()).showNoInternetToast();
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        new ToastUtils(getActivity()).showNoInternetToast();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (getActivity() == null) return;
                    // A 401 status goes to AuthUtils.on401Error; every other failure shows the
                    // same no-internet toast.
                    if(statusCode == 401) {
                        new AuthUtils(getActivity()).on401Error();
                    } else {
                        new ToastUtils(getActivity()).showNoInternetToast();
                    }
                }
            });
        } else {
            new ToastUtils(getActivity()).showNoInternetToast();
        }
    }

    /**
     * Because currentQ is 1-based and list is 0-based, list.get(currentQ) is the next question.
     * With totalQs 4: after load currentQ is 1 and list[0] is shown; each call shows the next item
     * and increments currentQ; when a call finds currentQ == 4, it shows the completion screen
     * instead.
     */
    public void nextQuestion() {
        if (currentQ < totalQs) {
            questionTv.setText(list.get(currentQ).getQuestion());
            optionATv.setText(list.get(currentQ).getOptionA());
            optionBTv.setText(list.get(currentQ).getOptionB());
            optionCTv.setText(list.get(currentQ).getOptionC());
            optionDTv.setText(list.get(currentQ).getOptionD());

            currentQ++;
        } else {

            // Completion replaces quizMain with noQuizLayout, reusing its text views for the
            // success message.
            quizMain.setVisibility(View.GONE);
            noQuizLayout.setVisibility(View.VISIBLE);
            // Country code "91" gets the escaped character followed by the server's quizAmount;
            // others get the fixed points text.
            if (sharedPreferences.getString("country_code", "").equals("91")) {
                errorText.setText("\u20B9" +quizAmount+" added to your Wallet. Come back tomorrow for more quiz.");
            } else {
                errorText.setText("40 points added to your Wallet. Come back tomorrow for more quiz.");
            }
            errorTitle.setText("Congrats!");
        }

    }

    /**
     * Compares the enum against the question on screen at index currentQ - 1. This requires a
     * loaded list, which holds once the submit path is reachable.
     */
    public boolean isAnswerCorrect(Enums.quizAnswers selectedAnswer) {
        if (list.get(currentQ - 1).getCorrectAnswer() == selectedAnswer) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The chosen option gets grey_bg_focus and the other three are reset to options_bg, so exactly
     * one option is highlighted after each call.
     */
    public void toggleButtons(Enums.quizAnswers selectedAnswer) {
        switch (selectedAnswer) {
            case A:
                setBackgroundAndKeepPadding(optionATv, getResources().getDrawable(R.drawable.grey_bg_focus));
                setBackgroundAndKeepPadding(optionBTv, getResources().getDrawable(R.drawable.options_bg));
                setBackgroundAndKeepPadding(optionCTv, getResources().getDrawable(R.drawable.options_bg));
                setBackgroundAndKeepPadding(optionDTv, getResources().getDrawable(R.drawable.options_bg));
                break;
            case B:
                setBackgroundAndKeepPadding(optionBTv, getResources().getDrawable(R.drawable.grey_bg_focus));
                setBackgroundAndKeepPadding(optionATv, getResources().getDrawable(R.drawable.options_bg));
                setBackgroundAndKeepPadding(optionCTv, getResources().getDrawable(R.drawable.options_bg));
                setBackgroundAndKeepPadding(optionDTv, getResources().getDrawable(R.drawable.options_bg));
                break;
            case C:
                setBackgroundAndKeepPadding(optionCTv, getResources().getDrawable(R.drawable.grey_bg_focus));
                setBackgroundAndKeepPadding(optionBTv, getResources().getDrawable(R.drawable.options_bg));
                setBackgroundAndKeepPadding(optionATv, getResources().getDrawable(R.drawable.options_bg));
                setBackgroundAndKeepPadding(optionDTv, getResources().getDrawable(R.drawable.options_bg));
                break;
            case D:
                setBackgroundAndKeepPadding(optionDTv, getResources().getDrawable(R.drawable.grey_bg_focus));
                setBackgroundAndKeepPadding(optionBTv, getResources().getDrawable(R.drawable.options_bg));
                setBackgroundAndKeepPadding(optionCTv, getResources().getDrawable(R.drawable.options_bg));
                setBackgroundAndKeepPadding(optionATv, getResources().getDrawable(R.drawable.options_bg));
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // Option clicks only record and highlight the choice; nothing is evaluated until
        // submit_ans is clicked.
        switch (v.getId()) {
            case R.id.optiona:
                toggleButtons(Enums.quizAnswers.A);
                selectedAnswer = Enums.quizAnswers.A;
                break;
            case R.id.optionb:
                toggleButtons(Enums.quizAnswers.B);
                selectedAnswer = Enums.quizAnswers.B;
                break;
            case R.id.optionc:
                toggleButtons(Enums.quizAnswers.C);
                selectedAnswer = Enums.quizAnswers.C;
                break;
            case R.id.optiond:
                toggleButtons(Enums.quizAnswers.D);
                selectedAnswer = Enums.quizAnswers.D;
                break;
            case R.id.submit_ans:
                if (selectedAnswer != null) {
                    if (isAnswerCorrect(selectedAnswer)) {

                        // submit() is asynchronous, so the question advances later in its success
                        // callback, not here; the request captures currentQ at the moment it is
                        // built.
                        submit();

                        AdRequest adRequest = new AdRequest.Builder().build();
                        // loadAd is asynchronous, and the listener attached right after it shows
                        // the ad through displayInterstitial once it has loaded.
                        interstitial.loadAd(adRequest);

                        interstitial.setAdListener(new AdListener() {
                            public void onAdLoaded() {
                                displayInterstitial();
                            }
                        });

                        // The preferences are read again here rather than through the field, only
                        // to choose the popup icon.
                        boolean isIndian = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("country_code", "").equals("91");

                        startActivity(new Intent(getActivity(), PopUpActivity.class).putExtra("text", "Congrats! your answer is correct.").putExtra("icon", isIndian ? R.drawable.dialy_credits : R.drawable.dialy_credits2));
                    } else {
                        // destroy() on the first wrong answer runs on a null field, and the
                        // exception is swallowed so a fresh ad can still be created.
                        try {
                            interstitialAd.destroy();
                        } catch (Exception e) {

                        }
                        interstitialAd = new com.facebook.ads.InterstitialAd(getActivity(), "YOUR_FACEBOOK_PLACEMENT_ID");
                        interstitialAd.setAdListener(new InterstitialAdListener() {
                            @Override
                            public void onInterstitialDisplayed(Ad ad) {

                            }

                            @Override
                            public void onInterstitialDismissed(Ad ad) {

                            }

                            @Override
                            public void onError(Ad ad, AdError adError) {

                            }

                            // The ad is shown as soon as it loads; the other callbacks
                            // intentionally do nothing.
                            @Override
                            public void onAdLoaded(Ad ad) {
                                interstitialAd.show();
                            }

                            @Override
                            public void onAdClicked(Ad ad) {

                            }

                            @Override
                            public void onLoggingImpression(Ad ad) {

                            }
                        });
                        interstitialAd.loadAd();

                        // currentQ is not changed on this path, so the same question stays up for
                        // another attempt.
                        startActivity(new Intent(getActivity(), PopUpActivity.class).putExtra("text", "Oops! Wrong Answer").putExtra("icon", R.drawable.popup_oops));
                    }
                    // After either outcome the selection is cleared and all four options go back
                    // to options_bg, so the next submit needs a new click.
                    selectedAnswer = null;

                    setBackgroundAndKeepPadding(optionATv, getResources().getDrawable(R.drawable.options_bg));
                    setBackgroundAndKeepPadding(optionBTv, getResources().getDrawable(R.drawable.options_bg));
                    setBackgroundAndKeepPadding(optionCTv, getResources().getDrawable(R.drawable.options_bg));
                    setBackgroundAndKeepPadding(optionDTv, getResources().getDrawable(R.drawable.options_bg));
                }
                break;
            // Reachable only when the intro layout was shown, which happens for a four-question
            // load.
            case R.id.take_quiz_btn:
                quizIntroLayout.setVisibility(View.GONE);
                quizMain.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Reports a correct answer for the question on screen and advances only if the server accepts
     * it.
     */
    private void submit() {
        if (sharedPreferences.getBoolean("network_state", false)) {
            AsyncHttpClient client = new AsyncHttpClient();

            RequestParams params = new RequestParams();
            params.put("id", sharedPreferences.getString("id", ""));
            params.put("mobile", sharedPreferences.getString("mobile", ""));
            params.put("question_id", list.get(currentQ - 1).getQuestionId());
            // This is the number of questions left including the current one. With totalQs 4,
            // currentQ 1 sends 4 and currentQ 4 sends 1.
            params.put("question_count", totalQs - currentQ + 1);

            client = new AuthUtils(getActivity()).getAuthHeaderClient(client);

            client.post(WebUrls.QUIZ_SUBMIT, new AuthUtils(getActivity()).setExtraAuth(params), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String content = null;
                    try {
                        content = new ResponseHelper(getActivity()).getJSON(new String(responseBody, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (content != null) {
                        JSONObject inner;
                        try {
                            inner = new JSONObject(content);
                            if (inner.getInt("success") == 1) {

                                // commit() writes synchronously, so the stored balance is already
                                // updated when the wallet broadcast goes out.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("balance", inner.getString("amount"));
                                editor.commit();

                                // The balance is saved even if the fragment has detached, but the
                                // broadcast and nextQuestion are skipped in that case.
                                if (getActivity() == null) return;
                                // Receivers of the "wallet" action get the new amount as a float
                                // extra named wallet_balance.
                                getActivity().sendBroadcast(new Intent("wallet").putExtra("wallet_balance", Float.parseFloat(inner.getString("amount"))));

                                // Advances only when success is 1; any other reply leaves the same
                                // question on screen with no message.
                                nextQuestion();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (getActivity() == null) return;
                    if (statusCode == 401) {
                        new AuthUtils(getActivity()).on401Error();
                    } else {
                        new ToastUtils(getActivity()).showNoInternetToast();
                    }
                }
            });
        } else {
            new ToastUtils(getActivity()).showNoInternetToast();
        }
    }

    /**
     * Called from the interstitial's onAdLoaded; the isLoaded check keeps show() from running on
     * an ad that is not ready.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
}
