/*
 * Runs practice sessions, their recaps and reviews, question reports, bookmarked questions and the
 * timed test under Robolectric. It checks the Attempt, Elimination, Email, BookmarkedQuestion and
 * PointsAudit rows they write, and polls the server object for what gets uploaded. The play helper
 * answers a whole session from an array of choices and returns the intent of the screen started
 * next, which each test builds in turn. Reflection reads private fields of
 * PracticeQuestionsActivity (its attempts list, handler and remaining time) to observe clocks and
 * timers. TestActivity and BookmarkedQuestionsActivity are passed where a
 * PracticeQuestionsActivity is expected, so one helper drives all three.
 */
package com.EvmeVan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.EvmeVan.AppTest;
import com.EvmeVan.PracticeDriver;
import com.EvmeVan.R;
import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.db.user.Elimination;
import com.EvmeVan.db.user.Email;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.practice.BookmarkedQuestionsActivity;
import com.EvmeVan.ui.practice.BookmarkedQuestionsRecapActivity;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.PracticeRecapActivity;
import com.EvmeVan.ui.practice.PracticeReviewActivity;
import com.EvmeVan.ui.practice.TestActivity;
import com.EvmeVan.ui.practice.TestIntroActivity;
import com.EvmeVan.ui.practice.TestRecapActivity;
import com.EvmeVan.user.UserProgress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26-J31: practice, recap and points, review, report, bookmarks, the timed test. */
public class PracticeTest extends AppTest {

    private static Intent practiceIntent(QuestionSet set) {
        // The set travels as the question_set extra, so QuestionSet is a Parcelable or
        // Serializable type.
        return new Intent(RuntimeEnvironment.getApplication(), PracticeQuestionsActivity.class).putExtra("question_set", set);
    }

    /** Plays a session: the choices per question (-1 skips it), then finishes it. */
    private static Intent play(PracticeQuestionsActivity practice, int[] choices) throws Exception {
        PracticeDriver.waitForCountdown(practice);
        for (int i = 0; i < choices.length; i++) {
            PracticeDriver.load(practice, i);
            // A negative choice leaves the question unanswered.
            if (choices[i] >= 0) PracticeDriver.answer(practice, i, choices[i]);
            // The last question gets no next, and the finish button ends the session from it.
            if (i < choices.length - 1) PracticeDriver.next(practice);
        }
        practice.findViewById(R.id.finish_practice_button).performClick();
        // Only a timed test asks for confirmation before it finishes.
        if (practice instanceof TestActivity) PracticeDriver.confirmFinishTest(practice);
        return nextStarted();
    }

    private static String text(Activity activity, int id) {
        // Assumes the view with this id is a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void practiceSavesAttemptsEliminationsAndStatistics() throws Exception {
        returningUser();
        QuestionSet set = QuestionSet.table.getById("/api/v1/questionset/1");
        // The controller is kept so the activity can later be paused, stopped and destroyed, as
        // when the user leaves.
        org.robolectric.android.controller.ActivityController<PracticeQuestionsActivity> controller = Robolectric.buildActivity(PracticeQuestionsActivity.class, practiceIntent(set)).setup();
        final PracticeQuestionsActivity practice = controller.get();
        PracticeDriver.waitForCountdown(practice);
        PracticeDriver.load(practice, 0);
        // the clock runs on the question shown
        settle(2200);
        // After 2.2 seconds on the first question, its attempt's duration is at least 1.
        assertTrue(Attempt.class.cast(attempts(practice).get(0)).duration.getValue() >= 1);
        // away and back within a second: one clock still runs for the question
        int before = Attempt.class.cast(attempts(practice).get(0)).duration.getValue();
        com.EvmeVan.ui.view.LtgViewPager pager = (com.EvmeVan.ui.view.LtgViewPager) practice.findViewById(R.id.practice_questions_pager);
        // Moving to page 1 and straight back; if this started a second clock, the first question's
        // duration would grow about twice as fast.
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(0, false);
        settle(3000);
        // Over 3 seconds a single clock adds about 3, so a rise of at most 4 leaves room for
        // rounding while ruling out a doubled count.
        assertTrue(Attempt.class.cast(attempts(practice).get(0)).duration.getValue() - before <= 4);
        PracticeDriver.answer(practice, 0, 1);
        // Back opens the end dialog (the clock stops), a second Back... the user resumes instead
        practice.onBackPressed();
        PracticeDriver.next(practice);
        PracticeDriver.load(practice, 1);
        // Eliminating and then reinstating choice 0 of the second question writes two Elimination
        // rows, and the second is flagged isReinstate.
        PracticeDriver.call(PracticeDriver.page(practice, 1), "eliminateAnswer", 0);
        PracticeDriver.call(PracticeDriver.page(practice, 1), "reinstateAnswer", 0);
        // Choice 3 here is wrong, as the saved is_correct below shows.
        PracticeDriver.answer(practice, 1, 3);
        PracticeDriver.next(practice);
        PracticeDriver.load(practice, 2);
        // The third question is still unanswered when the session is finished.
        practice.findViewById(R.id.finish_practice_button).performClick();
        // the user leaves while the score is calculated
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Attempt.table.getSize() == 3;
            }
        });
        // The activity is torn down once the three attempts exist; the recap intent and the
        // uploads below must still come through.
        controller.pause().stop().destroy();

        Intent recap = nextStarted();
        assertEquals(PracticeRecapActivity.class.getName(), recap.getComponent().getClassName());
        // The session's attempts are found by the uuid the recap received.
        ArrayList<Attempt> saved = Attempt.table.getBy(Attempt.table.getFields().source_session_uuid, recap.getStringExtra("extra_session_uuid"));
        assertEquals(3, saved.size());
        assertTrue(saved.get(0).is_correct.getValue());
        assertTrue(!saved.get(1).is_correct.getValue());
        assertTrue(!saved.get(2).is_answered.getValue());
        assertEquals(2, Elimination.table.getSize());
        assertTrue(Elimination.table.getAll().get(1).isReinstate.getValue());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The server should end up with the three attempts and one usersectionstatistics
                // object.
                return server.objects("attempt").size() == 3 && server.objects("usersectionstatistics").size() == 1;
            }
        });
        // The user's saved score equals the score UserProgress computes.
        assertEquals(UserProgress.getInstance().getScore(), User.singleton.get().score.getValue());
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Object> attempts(PracticeQuestionsActivity practice) throws Exception {
        java.lang.reflect.Field field = PracticeQuestionsActivity.class.getDeclaredField("attempts");
        field.setAccessible(true);
        return (ArrayList<Object>) field.get(practice);
    }

    @Test
    public void recapShowsTheFiguresAwardsPointsAndReviewEarnsMore() throws Exception {
        returningUser();
        QuestionSet set = QuestionSet.table.getById("/api/v1/questionset/2");
        PracticeQuestionsActivity practice = Robolectric.buildActivity(PracticeQuestionsActivity.class, practiceIntent(set)).setup().get();
        // Choices 1, 1 and a skip give two right answers and one skipped, as the recap shows.
        Intent recapIntent = play(practice, new int[]{1, 1, -1});
        int before = PointsSystem.getInstance().getTotalPoints();

        PracticeRecapActivity recap = Robolectric.buildActivity(PracticeRecapActivity.class, recapIntent).setup().get();
        assertEquals("2", text(recap, R.id.num_correct));
        // num_questions carries its own slash and a trailing space so that it reads on from
        // num_correct, and skipped reads "1 / 3".
        assertEquals("/3 ", text(recap, R.id.num_questions));
        assertEquals("1 / 3 " + recap.getString(R.string.skipped), text(recap, R.id.num_skipped));
        recap.stopPointsRecap(recap.findViewById(R.id.stop_points_recap));
        settle(800);
        assertTrue(PointsSystem.getInstance().getTotalPoints() > before);
        final String email = "dana@prep.example";
        // Polls until the server's points for the logged-in account equal the local total.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.points(email) == PointsSystem.getInstance().getTotalPoints();
            }
        });

        // the review shows every question and reports how many were seen
        recap.showDebrief(null);
        // showDebrief starts the review for a result, so its intent is read from the for-result
        // queue.
        Intent debrief = shadowOf(recap).getNextStartedActivityForResult().intent;
        PracticeReviewActivity review = Robolectric.buildActivity(PracticeReviewActivity.class, debrief).setup().get();
        settle(300);
        // Starting from the first question, two moves reach the third, so all three count as
        // reviewed.
        for (int i = 1; i < 3; i++) PracticeDriver.next(review);
        review.finish();
        assertEquals(3, shadowOf(review).getResultIntent().getIntExtra("num_questions_reviewed", 0));
        int afterRecap = PointsSystem.getInstance().getTotalPoints();
        // Handing the review's result back to the recap awards more points.
        shadowOf(recap).receiveResult(debrief, Activity.RESULT_OK, shadowOf(review).getResultIntent());
        assertTrue(PointsSystem.getInstance().getTotalPoints() > afterRecap);

        // a recap left while its points still play does nothing more once closed
        int popups = LocalStorage.getInstance().getInteger("popup_counter", 0);
        // A recap is set up and torn down at once, while its points are still playing.
        Robolectric.buildActivity(PracticeRecapActivity.class, recapIntent).setup().pause().stop().destroy();
        // Running the main looper 20 seconds ahead fires any pending recap work; an unchanged
        // popup_counter shows none of it did anything.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(popups, (int) LocalStorage.getInstance().getInteger("popup_counter", 0));
    }

    @Test
    public void reportingAQuestionSendsAnEmail() throws Exception {
        returningUser();
        QuestionSet set = QuestionSet.table.getById("/api/v1/questionset/3");
        Intent recapIntent = play(Robolectric.buildActivity(PracticeQuestionsActivity.class, practiceIntent(set)).setup().get(), new int[]{1, 1, 1});
        // The review is opened straight from the session uuid, with no recap in between.
        Intent reviewIntent = new Intent(RuntimeEnvironment.getApplication(), PracticeReviewActivity.class)
                .putExtra("extra_session_uuid", recapIntent.getStringExtra("extra_session_uuid"));
        PracticeReviewActivity review = Robolectric.buildActivity(PracticeReviewActivity.class, reviewIntent).setup().get();
        settle(300);
        // The report opens an AlertDialog, and its message field is found by searching the
        // dialog's views.
        review.reportButtonClick(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText message = OnboardingTest.find(dialog.getWindow().getDecorView(), EditText.class);
        message.setText("Choice B and C look the same.");
        // The positive button stores an Email row whose html holds the message, and that row is
        // then uploaded.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertEquals(1, Email.table.getSize());
        assertTrue(Email.table.getAll().get(0).html.getValue().contains("Choice B and C look the same."));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.objects("email").size() == 1;
            }
        });

        // a practice left through its end dialog leaves no clock running
        PracticeQuestionsActivity left = Robolectric.buildActivity(PracticeQuestionsActivity.class, practiceIntent(set)).setup().get();
        PracticeDriver.waitForCountdown(left);
        PracticeDriver.load(left, 0);
        // The first Back opens the end dialog and the second leaves the practice.
        left.onBackPressed();
        left.onBackPressed();
        settle(1500);
        java.lang.reflect.Field handler = PracticeQuestionsActivity.class.getDeclaredField("handler");
        handler.setAccessible(true);
        assertTrue(left.isFinishing());
        // The private handler, read by reflection, must have no message with what 0 still queued.
        assertTrue(!((android.os.Handler) handler.get(left)).hasMessages(0));
    }

    @Test
    public void bookmarkedQuestionsArePractisedWithTheirRecap() throws Exception {
        returningUser();
        QuestionSet set = QuestionSet.table.getById("/api/v1/questionset/4");
        PracticeQuestionsActivity practice = Robolectric.buildActivity(PracticeQuestionsActivity.class, practiceIntent(set)).setup().get();
        PracticeDriver.waitForCountdown(practice);
        PracticeDriver.load(practice, 0);
        // Questions one and three stay bookmarked while question two's bookmark is removed, so two
        // rows remain.
        practice.onOptionsItemSelected(new RoboMenuItem(R.id.bookmark));
        PracticeDriver.next(practice);
        PracticeDriver.load(practice, 1);
        practice.onOptionsItemSelected(new RoboMenuItem(R.id.bookmark));
        practice.onOptionsItemSelected(new RoboMenuItem(R.id.unbookmark));
        PracticeDriver.next(practice);
        PracticeDriver.load(practice, 2);
        practice.onOptionsItemSelected(new RoboMenuItem(R.id.bookmark));
        assertEquals(2, BookmarkedQuestion.table.getSize());

        BookmarkedQuestionsActivity bookmarked = Robolectric.buildActivity(BookmarkedQuestionsActivity.class).setup().get();
        // Plays the two bookmarked questions; choice 1 is right and choice 2 is wrong, giving 1
        // correct.
        Intent recapIntent = play(bookmarked, new int[]{1, 2});
        assertEquals(BookmarkedQuestionsRecapActivity.class.getName(), recapIntent.getComponent().getClassName());
        BookmarkedQuestionsRecapActivity recap = Robolectric.buildActivity(BookmarkedQuestionsRecapActivity.class, recapIntent).setup().get();
        settle(300);
        assertEquals("1", text(recap, R.id.num_correct));
        // The bookmark recap offers redo_questions and hides redo_practice.
        assertEquals(android.view.View.VISIBLE, recap.findViewById(R.id.redo_questions).getVisibility());
        assertEquals(android.view.View.GONE, recap.findViewById(R.id.redo_practice).getVisibility());
    }

    @Test
    public void timedTestRunsFromItsIntroToItsRecap() throws Exception {
        returningUser();
        TestIntroActivity intro = Robolectric.buildActivity(TestIntroActivity.class).setup().get();
        assertEquals("10", text(intro, R.id.num_questions));
        // The intro starts at 10 questions, and fewerQuestions brings it down to 5, a count that
        // is also stored as the default.
        intro.fewerQuestions(null);
        intro.startTest(null);
        Intent testIntent = nextStarted();
        String[] ids = testIntent.getStringArrayExtra(TestActivity.EXTRA_QUESTION_IDS);
        assertEquals(5, ids.length);
        // Every id handed to TestActivity is a standard-test question.
        for (String id : ids) assertEquals(Question.SourceType.StandardTest.ordinal(), (int) Question.table.getById(id).source_type.getValue());
        assertEquals(Integer.valueOf(5), LocalStorage.getInstance().getInteger("test_default_number_of_questions", 0));

        TestActivity test = Robolectric.buildActivity(TestActivity.class, testIntent).setup().get();
        PracticeDriver.waitForCountdown(test);
        // Choices 4, 4, 0, a skip, then 4; the skipped fourth question is answered afterwards.
        int[] choices = {4, 4, 0, -1, 4};
        for (int i = 0; i < choices.length; i++) {
            PracticeDriver.load(test, i);
            if (choices[i] >= 0) PracticeDriver.answer(test, i, choices[i]);
            if (i < choices.length - 1) PracticeDriver.next(test);
        }
        // back to the question skipped, answered now, and the test ends from there
        ((com.EvmeVan.ui.view.LtgViewPager) test.findViewById(R.id.practice_questions_pager)).setCurrentItem(3, false);
        settle(50);
        PracticeDriver.answer(test, 3, 4);
        test.findViewById(R.id.finish_practice_button).performClick();
        PracticeDriver.confirmFinishTest(test);
        Intent recapIntent = nextStarted();
        assertEquals(TestRecapActivity.class.getName(), recapIntent.getComponent().getClassName());
        int correct = 0;
        for (Attempt attempt : Attempt.table.getBy(Attempt.table.getFields().source_session_uuid, recapIntent.getStringExtra("extra_session_uuid"))) {
            // After the return to the fourth question, all five attempts are answered.
            assertTrue(attempt.is_answered.getValue());
            if (attempt.is_correct.getValue()) correct++;
        }
        // At least three of the five answers are right.
        assertTrue(correct >= 3);
        TestRecapActivity recap = Robolectric.buildActivity(TestRecapActivity.class, recapIntent).setup().get();
        assertEquals(String.valueOf(correct), text(recap, R.id.num_correct));
        recap.stopPointsRecap(recap.findViewById(R.id.stop_points_recap));
        settle(800);
        boolean finishedTest = false;
        for (PointsAudit audit : PointsAudit.table.getAll()) {
            // An audit row for the FINISHED_TEST event shows that finishing the test earned
            // points.
            if (audit.event.get().event.getValue() == PointsEvent.PointsEvents.FINISHED_TEST.ordinal()) finishedTest = true;
        }
        assertTrue(finishedTest);

        // the time runs out: the test ends at once, without asking
        TestActivity late = Robolectric.buildActivity(TestActivity.class, testIntent).setup().get();
        PracticeDriver.waitForCountdown(late);
        PracticeDriver.load(late, 0);
        java.lang.reflect.Field remaining = PracticeQuestionsActivity.class.getDeclaredField("totalDurationRemained");
        remaining.setAccessible(true);
        // Setting the private remaining time down to 2 by reflection makes the running test time
        // out.
        remaining.setInt(late, 2);
        assertEquals(TestRecapActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The timeout starts the recap without adding the "finish test dialog" fragment.
        assertNull(late.getFragmentManager().findFragmentByTag("finish test dialog"));
    }
}
