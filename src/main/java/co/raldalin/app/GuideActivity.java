/*
 * Steps through five full-screen guide images, choosing one of two image sets by whether the saved
 * country_code contains "91". Each Next tap advances a counter that picks the following image.
 * Finishing, either from the last image or from Skip, stores first_launch as true and returns
 * RESULT_OK to the caller.
 */
package co.raldalin.app;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class GuideActivity extends Activity {
    ImageView guideImage;
    /**
     * Number of Next taps so far: tap 1 sees 0 and shows image 2, tap 4 sees 3 and shows image 5,
     * and tap 5 sees 4 and finishes.
     */
    int count = 0;
    TextView nextButton;
    private boolean isIndian;

    // Back navigation is disabled while the guide is shown.
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        guideImage = (ImageView) findViewById(R.id.guide_viewpager);
        nextButton = (TextView) findViewById(R.id.guide_next);
        // A substring test on the saved code, so "+91" also counts; it is read once, so every
        // image in this run comes from the same set.
        isIndian = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                getString("country_code", "").contains("91");
        guideImage.setImageDrawable(getResources().getDrawable(
                isIndian ? R.drawable.guide1 : R.drawable.guide6));
        findViewById(R.id.guide_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so first_launch is stored before the result is
                // delivered.
                PreferenceManager.getDefaultSharedPreferences(GuideActivity.this).edit().
                        putBoolean("first_launch", true).commit();
                setResult(RESULT_OK);
                finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (count) {
                    case 0:
                        guideImage.setImageDrawable(getResources().getDrawable(
                                isIndian ? R.drawable.guide2 : R.drawable.guide7));
                        break;
                    case 1:
                        guideImage.setImageDrawable(getResources().getDrawable(
                                isIndian ? R.drawable.guide3 : R.drawable.guide8));
                        break;
                    case 2:
                        guideImage.setImageDrawable(getResources().getDrawable(
                                isIndian ? R.drawable.guide4 : R.drawable.guide9));
                        break;
                    case 3:
                        guideImage.setImageDrawable(getResources().getDrawable(
                                isIndian ? R.drawable.guide5 : R.drawable.guide10));
                        // The last image relabels the button, since the next tap ends the guide.
                        nextButton.setText("GOT IT");
                        break;
                    case 4:
                        PreferenceManager.getDefaultSharedPreferences(GuideActivity.this).edit().
                                putBoolean("first_launch", true).commit();
                        setResult(RESULT_OK);
                        finish();
                        break;
                }
                // Incremented after the switch, so each case sees the count from before this tap;
                // values past 4 match no case.
                count++;
            }
        });
    }
}
