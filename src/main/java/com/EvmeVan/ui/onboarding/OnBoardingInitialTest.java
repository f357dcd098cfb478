/*
 * Runs the onboarding's initial test on the shared test screen: it loads only questions whose
 * source type is the initial test, empties the bookmark, timer, swipe-popup, duration and
 * calculating-dialog hooks, and sends analytics events for start, submit, quit and each attempt.
 * When the base class moves on to the next page, the user is marked as done with the initial test,
 * stamped and saved, then the analytics screen replaces this one.
 */
package com.EvmeVan.ui.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.practice.TestActivity;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;

public class OnBoardingInitialTest extends TestActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.findItem(R.id.bookmark).setVisible(false);
        menu.findItem(R.id.unbookmark).setVisible(false);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AnalyticsEvent("Start Initial Test").send();
    }

    /**
     * Returning false means a time limit never ends this test.
     */
    @Override
    protected boolean isTimeEnd() { return false; }

    @Override
    protected void showCalculatingDialog() { }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed only if a loader was created; the state-loss variant lets it close even after
        // the activity's state has been saved.
        if(calculatingLoader !=null) calculatingLoader.dismissAllowingStateLoss();
    }

    @Override
    protected void showIfBookmarked() { }

    @Override
    protected void setShowSwipePopup() { }

    @Override
    protected void showTotalDuration(Menu menu) { }

    @Override
    public void finishPractice(View view) {
        new AnalyticsEvent("Initial Test Questions").set("Value", "Submit Practice").send();

        super.finishPractice(view);
    }

    @Override
    protected ArrayList<Question> loadQuestions() {
        //Get questions
        return Question.table.getBy(Question.table.getFields().source_type, Question.SourceType.InitialTest.ordinal());
    }

    @Override
    protected void sendQuestionEvents() {
        super.sendQuestionEvents();

        for(Attempt attempt : attempts) {
            // A null answer counts as skipped; each attempt sends one event and bumps the counter
            // named after its outcome.
            String solvedStr = (attempt.answer.getValue() != null)? "Solved":"Skipped";

            new AnalyticsEvent("Initial Test Questions")
                    .set("Value", solvedStr, false)
                    .increment("Initial Test Questions - " + solvedStr)
                    .send();
        }
    }

    @Override
    protected void goToNextPage() {
        //Prepare user info
        User user = User.singleton.get();
        user.is_done_initial_test.set(true);

        user.client_creation_date.set(LtgUtilities.getUtcDate());
        user.device_uuid.set(LtgApp.ANDROID_UID);

        //Save user
        User.singleton.save();
        // Saved through the singleton and flushed before navigating away.
        User.singleton.getTable().flush();

        //Navigate to analytics screen
        Intent intent = new Intent(this, OnBoardingAnalyticsActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void quitPractice() {
        new AnalyticsEvent("Initial Test Questions").set("Value", "Quit Practice").send();

        // Calls the base finish directly, skipping this class's override, so a quit is not also
        // logged as a submit.
        super.finishPractice(null);
    }
}
