/*
 * Shows where the user is in a three-step onboarding track of circles joined by lines, and routes
 * its buttons to the user-info, account, initial-test and dashboard screens. On each resume the
 * step is worked out from stored user flags and passed to setStep. setStep swaps the visible
 * views, sends a stage event and, 500 ms later, starts a chain of frame animations. Each animation
 * helper swaps in one numbered drawable every 25 ms, looked up by name through reflection, and
 * runs its callback after the last frame so the next stage can follow.
 */
package com.EvmeVan.ui.onboarding;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.account.UserAccountActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.util.LtgUtilities;

import java.lang.reflect.Field;

public class OnBoardingMainActivity extends LtgActivity {

    public static final String EVENT_ONBOARDING_PROCESS_CATEGORY = "On-boarding process";

    /**
     * Frame counts of the drawable sequences. A circle's outline paints over frames 1–33 and its
     * centre fills over 34–44 of the same series, so frame 44 is its finished image. The 33 + 11
     * frames at 25 ms each take 1100 ms, the length of the step-1 text colour change.
     */
    private final int CIRCLE_PAINTING_ANIMATION_FRAMES = 33;
    private final int CENTER_CIRCLE_ANIMATION_FRAMES = 11;
    private final int LINE_PAINTING_ANIMATION_FRAMES = 15;
    private final int CIRCLE_CHECKED_ANIMATION_FRAMES = 21;
    private final int COURSE_LOADING_ANIMATION_FRAMES = 90;

    /**
     * Starts at 0, so the first setStep call, which gets at least 1 from onResume, always runs.
     */
    private int currentStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_on_boarding_main);
    }

    private void setStep(final int step){
        // onResume calls this on each return to the screen; the guard keeps an unchanged step from
        // resending its event and replaying the animations.
        if(step == currentStep) return;

        currentStep = step;

        if(step == 1) new AnalyticsEvent(EVENT_ONBOARDING_PROCESS_CATEGORY, "Stage 1").send();

        if(step == 2) {
            new AnalyticsEvent(EVENT_ONBOARDING_PROCESS_CATEGORY, "Stage 2").send();

            ((TextView) findViewById(R.id.center_text)).setText(getResources().getString(R.string.onboarding_center_text_2));
            findViewById(R.id.center_text_2).setVisibility(View.VISIBLE);

            //Prepare page view
            findViewById(R.id.step1_buttons).setVisibility(View.GONE);
            findViewById(R.id.next_button).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.circle1)).setImageResource(R.drawable.steps_circle_outline0044);
            ((TextView) findViewById(R.id.circle_text1)).setTextColor(getResources().getColor(R.color.highlight1));
        }

        if(step==3) {
            new AnalyticsEvent(EVENT_ONBOARDING_PROCESS_CATEGORY, "Stage 3").send();

            findViewById(R.id.center_text).setVisibility(View.GONE);
            findViewById(R.id.center_text_2).setVisibility(View.GONE);
            findViewById(R.id.next_button).setVisibility(View.GONE);
            findViewById(R.id.step1_buttons).setVisibility(View.GONE);

            findViewById(R.id.course_loading).setVisibility(View.VISIBLE);

            //Prepare page view
            ((ImageView) findViewById(R.id.circle1)).setImageResource(R.drawable.steps_circle_on0021);
            ((ImageView) findViewById(R.id.circle2)).setImageResource(R.drawable.steps_circle_outline0044);
            ((TextView) findViewById(R.id.circle_text2)).setTextColor(getResources().getColor(R.color.highlight1));

            findViewById(R.id.go_to_course).setVisibility(View.VISIBLE);
        }

        // The views above change at once; the animations start 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                //Circle images
                final ImageView circle = (ImageView) ((step == 1)? findViewById(R.id.circle1):
                        (step==2)? findViewById(R.id.circle2): findViewById(R.id.circle3) );
                // Only the step-1 branch reads this; steps 2 and 3 pick their own labels below.
                final TextView circleText = (TextView) findViewById(R.id.circle_text1);

                if(step==1) {
                    //Painting animation
                    showCirclePaintingAnimation(circle, 1, 1, CIRCLE_PAINTING_ANIMATION_FRAMES, new Runnable() {
                        @Override public void run() {
                            showCirclePaintingAnimation(circle, CIRCLE_PAINTING_ANIMATION_FRAMES + 1,
                                    CIRCLE_PAINTING_ANIMATION_FRAMES + 1, CIRCLE_PAINTING_ANIMATION_FRAMES + CENTER_CIRCLE_ANIMATION_FRAMES, null);
                        }
                    });

                    //Text color filling animation
                    LtgUtilities.changeTextColor(circleText, Color.WHITE, getResources().getColor(R.color.highlight1), 1100);
                }
                //Step 2 or 3
                else {
                    // The previous label fades from the highlight colour to white and the current
                    // one from white to it, both over 1475 ms.
                    int prevCircleTextColorFrom = getResources().getColor(R.color.highlight1);
                    int prevCircleTextColorTo = Color.WHITE;
                    int circleTextColorTo = getResources().getColor(R.color.highlight1);

                    final ImageView line = (ImageView) ((step < 3)? findViewById(R.id.line1): findViewById(R.id.line2));
                    TextView prevCircleText = (TextView) ((step < 3)? findViewById(R.id.circle_text1): findViewById(R.id.circle_text2));
                    TextView currentCircleText = (TextView) ((step < 3)? findViewById(R.id.circle_text2): findViewById(R.id.circle_text3));

                    //Animate text colors
                    LtgUtilities.changeTextColor(prevCircleText, prevCircleTextColorFrom, prevCircleTextColorTo, 1475);
                    LtgUtilities.changeTextColor(currentCircleText, Color.WHITE, circleTextColorTo, 1475);

                    //Drawing line animation
                    showLinePaintingAnimation(line, 1, 1, LINE_PAINTING_ANIMATION_FRAMES, new Runnable() {
                        @Override public void run() {
                            final ImageView prevCircle = (ImageView) ((step == 2) ? findViewById(R.id.circle1) : findViewById(R.id.circle2));

                            //Drawing circle animation
                            showCirclePaintingAnimation(circle, 1, 1, CIRCLE_PAINTING_ANIMATION_FRAMES, new Runnable() {
                                @Override public void run() {
                                    //Filling center animation
                                    showCirclePaintingAnimation(circle, CIRCLE_PAINTING_ANIMATION_FRAMES + 1,
                                            CIRCLE_PAINTING_ANIMATION_FRAMES + 1, CIRCLE_PAINTING_ANIMATION_FRAMES + CENTER_CIRCLE_ANIMATION_FRAMES, null);

                                    //Checked previous circle animation
                                    showCircleCheckedAnimation(prevCircle, 1, 1, CIRCLE_CHECKED_ANIMATION_FRAMES, null);

                                }
                            });
                        }
                    });
                }
            }
        }, 500);
    }

    /**
     * Recurses through posted runnables. Each call whose frameIndex is still within `to` waits 25
     * ms, shows that frame and calls itself with the next index; the first call past `to` runs the
     * callback directly. Any exception during a frame, such as a drawable name that does not
     * exist, ends the chain there and the callback never runs.
     */
    private void showCirclePaintingAnimation(final ImageView circle, final int frameIndex, final int from, final int to, final Runnable callback) {
        if(frameIndex <= to) {
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    try{
                        // The index is zero-padded to two digits, so frame 7 gives
                        // steps_circle_outline0007. The field is static, so the object passed to
                        // getInt is ignored.
                        Field field = R.drawable.class.getField("steps_circle_outline00" + String.format("%02d", frameIndex));
                        circle.setImageResource(field.getInt(field));

                        showCirclePaintingAnimation(circle, frameIndex + 1, from, to, callback);
                    }
                    catch(Exception e) { }
                }
            }, 25);
        }
        else {
            if(callback!=null) callback.run();
        }
    }

    /**
     * Same scheme as the painting helper, over the checked-circle frames.
     */
    private void showCircleCheckedAnimation(final ImageView circle, final int frameIndex, final int from, final int to, final Runnable callback) {
        if(frameIndex <= to) {
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    try{
                        Field field = R.drawable.class.getField("steps_circle_on00" + String.format("%02d", frameIndex));
                        circle.setImageResource(field.getInt(field));

                        showCircleCheckedAnimation(circle, frameIndex + 1, from, to, callback);
                    }
                    catch(Exception e) { }
                }
            }, 25);
        }
        else {
            if(callback!=null) callback.run();
        }
    }

    /**
     * Same scheme again, over the line frames, named line00 plus the two-digit index.
     */
    private void showLinePaintingAnimation(final ImageView line, final int frameIndex, final int from, final int to, final Runnable callback) {
        if(frameIndex <= to) {
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    try{
                        Field field = R.drawable.class.getField("line00" + String.format("%02d", frameIndex));
                        line.setImageResource(field.getInt(field));

                        showLinePaintingAnimation(line, frameIndex + 1, from, to, callback);
                    }
                    catch(Exception e) { }
                }
            }, 25);
        }
        else {
            if(callback!=null) callback.run();
        }
    }

    public void startTest(View view) {
        Intent intent = new Intent(this, OnBoardingInitialTest.class);

        // Users who are not logged in are sent to the account screen instead of the test.
        if(!getUserInfo().isUserLoggedIn())
            intent = new Intent(this, UserAccountActivity.class);

        startActivity(intent);
    }

    public void goToSignIn(View view) {
        Intent intent = new Intent(this, UserAccountActivity.class);
        // Opens the same account screen as the fallback in startTest, with the login-tab extra set
        // to true.
        intent.putExtra("extra_is_login_tab", true);
        startActivity(intent);
    }

    public void goToCourse(View view) {
        new AnalyticsEvent(EVENT_ONBOARDING_PROCESS_CATEGORY, "Snake screen").send();

        LtgApp.getInstance().initBeforeGoDashboard(true);

        Intent intent = new Intent(this, DashboardActivity.class);
        startActivity(intent);
        // Finishing removes the onboarding screen, so going back from the dashboard does not
        // return here.
        finish();
    }

    public void startOnboarding(View view) {
        Intent intent = new Intent(this, OnBoardingUserInfoActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Set current step according to db info
        User user = User.singleton.get();

        // A local value that shadows the field, because setStep must still see the old field value
        // to compare against it. For example, onboarding done and logged in but test not taken
        // gives 2; a logged-out user stays at 2 even after taking the test.
        int currentStep = 1;

        if(user.is_done_onboarding.getValue()) {
            currentStep++;

            if(getUserInfo().isUserLoggedIn() && user.is_done_initial_test.getValue())
                currentStep++;
        }

        setStep(currentStep);
    }

}
