package com.EvmeVan.ui;

import android.content.Intent;
import android.widget.TextView;

import com.EvmeVan.AppTest;
import com.EvmeVan.PracticeDriver;
import com.EvmeVan.R;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.onboarding.OnBoardingAnalyticsActivity;
import com.EvmeVan.ui.onboarding.OnBoardingInitialTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J8-J12: onboarding hub, questionnaire, initial-test welcome, initial test and its score. */
public class OnboardingTest extends AppTest {

    @Test
    public void initialTestSavesAttemptsAndShowsTheScore() throws Exception {
        seedContent();
        logIn("dana@prep.example");
        User.singleton.get().first_name.set("Dana");
        User.singleton.get().target_test_score.set(700);
        User.singleton.get().is_done_onboarding.set(true);
        User.singleton.save();

        final OnBoardingInitialTest test = Robolectric.buildActivity(OnBoardingInitialTest.class).setup().get();
        ArrayList<Question> questions = Question.table.getBy(Question.table.getFields().source_type, Question.SourceType.InitialTest.ordinal());
        PracticeDriver.waitForCountdown(test);
        for (int i = 0; i < questions.size(); i++) {
            PracticeDriver.load(test, i);
            // the first question right, the rest wrong (choice 1 is right in the initial test)
            PracticeDriver.answer(test, i, i == 0 ? 1 : 3);
            if (i < questions.size() - 1) PracticeDriver.next(test);
        }
        test.findViewById(R.id.finish_practice_button).performClick();
        PracticeDriver.confirmFinishTest(test);
        Intent next = nextStarted();
        assertEquals(OnBoardingAnalyticsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(User.singleton.get().is_done_initial_test.getValue());
        assertEquals(questions.size(), Attempt.table.getSize());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.objects("attempt").size() == 6;
            }
        });

        OnBoardingAnalyticsActivity score = Robolectric.buildActivity(OnBoardingAnalyticsActivity.class, next).setup().get();
        settle(3000);
        String title = ((TextView) score.findViewById(R.id.onboarding_analytics_text)).getText().toString();
        // nothing skipped; two of the three sections low: title 3 with the name and the desired score
        assertEquals(score.getResources().getStringArray(R.array.onboarding_analytics_titles)[3].replace("%1$s", "Dana").replace("%2$d", "700"), title);
    }

    @Test
    public void initialTestWithEveryQuestionSkippedGetsTheNotStartedTitle() throws Exception {
        seedContent();
        logIn("dana@prep.example");
        User.singleton.get().target_test_score.set(650);
        User.singleton.save();
        OnBoardingInitialTest test = Robolectric.buildActivity(OnBoardingInitialTest.class).setup().get();
        PracticeDriver.waitForCountdown(test);
        test.finishPractice(null);
        PracticeDriver.confirmFinishTest(test);
        Intent next = nextStarted();
        OnBoardingAnalyticsActivity score = Robolectric.buildActivity(OnBoardingAnalyticsActivity.class, next).setup().get();
        settle(3000);
        assertEquals(score.getResources().getStringArray(R.array.onboarding_analytics_titles)[0].replace("%1$d", "650"),
                ((TextView) score.findViewById(R.id.onboarding_analytics_text)).getText().toString());
    }
}
