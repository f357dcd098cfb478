/*
 * Walks the onboarding flow: a hub that picks its step from the user's flags, the questionnaire
 * pages, the welcome screen, the initial test and its score screen. Tests edit fields on
 * User.singleton and save them before building a screen, and build a fresh screen after each
 * change so the new state shows. The questionnaire's private step map is read by reflection to
 * reach each page's view, and number pickers are driven through their dialog. PracticeDriver loads
 * and answers the initial test's questions. The find helper is package-visible so the practice
 * tests can use it to reach views inside dialogs.
 */
package com.EvmeVan.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.EvmeVan.AppTest;
import com.EvmeVan.PracticeDriver;
import com.EvmeVan.R;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.onboarding.OnBoardingAnalyticsActivity;
import com.EvmeVan.ui.onboarding.OnBoardingInitialTest;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.onboarding.OnBoardingUserInfoActivity;
import com.EvmeVan.ui.onboarding.OnBoardingWelcomeActivity;
import com.EvmeVan.ui.account.UserAccountActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.view.NumberPickerDialog;
import com.EvmeVan.user.UserProgress;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J8-J12: onboarding hub, questionnaire, initial-test welcome, initial test and its score. */
public class OnboardingTest extends AppTest {

    /**
     * Reads the private userInfoSteps map by reflection and returns the view of the fragment whose
     * key, turned into a string, equals step, so keys of any type match by their string form.
     * Throws an AssertionError naming the step when no key matches.
     */
    private static View page(OnBoardingUserInfoActivity activity, String step) throws Exception {
        Field field = OnBoardingUserInfoActivity.class.getDeclaredField("userInfoSteps");
        field.setAccessible(true);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) field.get(activity)).entrySet()) {
            if (entry.getKey().toString().equals(step)) return ((Fragment) entry.getValue()).getView();
        }
        throw new AssertionError(step);
    }

    /** Picks a value in the number picker the field opened. */
    private static void pick(FragmentActivity activity, View field, String value, String expectedFirst) throws Exception {
        // Clicking the field opens a NumberPickerDialog fragment; the settle lets it be added.
        field.performClick();
        settle(100);
        NumberPickerDialog dialog = null;
        // The loop keeps the last NumberPickerDialog that is still added, so a picker dismissed
        // earlier is never chosen.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NumberPickerDialog && fragment.isAdded()) dialog = (NumberPickerDialog) fragment;
        }
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        NumberPicker picker = find(alert.getWindow().getDecorView(), NumberPicker.class);
        // The first displayed value checks the picker's range: for the desired score it is 600,
        // the highest score picked just before.
        assertEquals(expectedFirst, picker.getDisplayedValues()[0]);
        // The picker's value is an index into its displayed strings, so the wanted text is turned
        // into its index first.
        picker.setValue(java.util.Arrays.asList(picker.getDisplayedValues()).indexOf(value));
        // Pressing the positive button commits the choice.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
    }

    /**
     * Searches depth first from root, root itself included, and returns the first view of the
     * given type, or null when there is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Joins the default colour of each child's GradientDrawable background, separated by spaces.
     * Two equal snapshots taken apart in time show the lights have stopped changing.
     */
    private static String lights(ViewGroup points) {
        String colours = "";
        for (int i = 0; i < points.getChildCount(); i++) {
            colours += ((android.graphics.drawable.GradientDrawable) points.getChildAt(i).getBackground()).getColor().getDefaultColor() + " ";
        }
        return colours;
    }

    @Test
    public void hubLeadsThroughItsThreeSteps() throws Exception {
        // a new user on a device in Traditional Chinese takes that language
        java.util.Locale locale = java.util.Locale.getDefault();
        // On a new user, User.singleton.get takes its language from the default locale, so the
        // locale is switched first and restored straight after so the rest runs in the old one.
        java.util.Locale.setDefault(java.util.Locale.TRADITIONAL_CHINESE);
        assertEquals(Integer.valueOf(User.Language.TRADITIONAL_CHINESE.ordinal()), User.singleton.get().language.getValue());
        java.util.Locale.setDefault(locale);
        seedContent();
        OnBoardingMainActivity hub = Robolectric.buildActivity(OnBoardingMainActivity.class).setup().get();
        // With no flags set, the hub shows the step-one buttons.
        assertEquals(View.VISIBLE, hub.findViewById(R.id.step1_buttons).getVisibility());
        hub.startOnboarding(null);
        assertEquals(OnBoardingUserInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
        hub.goToSignIn(null);
        // Sign in starts a screen whose intent carries extra_is_login_tab set to true.
        assertTrue(nextStarted().getBooleanExtra("extra_is_login_tab", false));

        // step 2: onboarded but not logged in, so the test asks for an account first
        User.singleton.get().is_done_onboarding.set(true);
        User.singleton.save();
        // A new hub is built so that it shows the saved flags.
        hub = Robolectric.buildActivity(OnBoardingMainActivity.class).setup().get();
        settle(500);
        assertEquals(hub.getString(R.string.onboarding_center_text_2), ((TextView) hub.findViewById(R.id.center_text)).getText().toString());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.next_button).getVisibility());
        // Without a login, starting the test leads to UserAccountActivity instead of the test.
        hub.startTest(null);
        assertEquals(UserAccountActivity.class.getName(), nextStarted().getComponent().getClassName());

        // step 3: logged in with the test done, on to the course
        logIn("dana@prep.example");
        User.singleton.get().is_done_initial_test.set(true);
        User.singleton.save();
        hub = Robolectric.buildActivity(OnBoardingMainActivity.class).setup().get();
        settle(500);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.go_to_course).getVisibility());
        hub.goToCourse(null);
        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Going to the course leaves the set counts loaded in UserProgress.
        assertNotNull(UserProgress.getInstance().getNumSets());
    }

    @Test
    public void questionnaireStoresTheAnswersAndFinishesOnboarding() throws Exception {
        seedContent();
        // a date chosen earlier, in the morning far east of UTC, where UTC is still on the day before
        java.util.Calendar chosen = morningFarEastOfUtc(2027, java.util.Calendar.MARCH, 10);
        // The test date is stored as its UTC date, which here falls on the day before the chosen
        // local day.
        User.singleton.get().test_date.set(com.EvmeVan.util.LtgUtilities.getUtcDate(chosen.getTime()));
        User.singleton.save();
        OnBoardingUserInfoActivity activity = Robolectric.buildActivity(OnBoardingUserInfoActivity.class).setup().get();
        // Answering yes to the taken-before question moves on to the scores page; the settle lets
        // the pager turn.
        page(activity, "TAKEN_TEST_BEFORE_STEP").findViewById(R.id.yes_button).performClick();
        settle(800);
        View scores = page(activity, "SCORES_STEP");
        // The highest-score picker starts at 200, and picking 600 is saved on the user at once.
        pick(activity, scores.findViewById(R.id.highest_score), "600", "200");
        assertEquals(Integer.valueOf(600), User.singleton.get().previous_test_score.getValue());
        // the desired score can't be under the highest one
        pick(activity, scores.findViewById(R.id.desired_score), "720", "600");
        scores.findViewById(R.id.next_button).performClick();
        settle(800);
        View date = page(activity, "DATE_STEP");
        // The date page shows the chosen local day in the default date format, not the earlier UTC
        // day.
        assertEquals(java.text.DateFormat.getDateInstance().format(chosen.getTime()), ((TextView) date.findViewById(R.id.test_date)).getText().toString());
        date.findViewById(R.id.next_button).performClick();
        settle(800);
        // The schools answer is the last step, and it finishes the activity.
        page(activity, "SCHOOLS_STEP").findViewById(R.id.schools_yes).performClick();

        assertTrue(activity.isFinishing());
        // Clearing the singleton before get makes the checks read the user back, not the object
        // the screens edited.
        User.singleton.clear();
        User user = User.singleton.get();
        assertTrue(user.is_done_onboarding.getValue());
        assertEquals(Integer.valueOf(720), user.target_test_score.getValue());
        // The certainty is stored as the enum's ordinal.
        assertEquals(Integer.valueOf(User.Certainty.YES.ordinal()), user.schools_and_score_certainty.getValue());
        assertNotNull(user.test_date.getValue());
    }

    @Test
    public void welcomeCountsTheInitialTestAndStartsIt() throws Exception {
        seedContent();
        User.singleton.get().first_name.set("Dana");
        User.singleton.save();
        OnBoardingWelcomeActivity welcome = Robolectric.buildActivity(OnBoardingWelcomeActivity.class).setup().get();
        // The title fills onboarding_welcome_text1 with the saved first name, and the text fills
        // text2 with 6, matching the six attempts the initial test below uploads.
        assertEquals(welcome.getString(R.string.onboarding_welcome_text1, "Dana"), ((TextView) welcome.findViewById(R.id.welcome_title)).getText().toString());
        assertEquals(welcome.getString(R.string.onboarding_welcome_text2, 6), ((TextView) welcome.findViewById(R.id.welcome_text)).getText().toString());
        welcome.startTest(null);
        assertEquals(OnBoardingInitialTest.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void initialTestSavesAttemptsAndShowsTheScore() throws Exception {
        seedContent();
        logIn("dana@prep.example");
        User.singleton.get().first_name.set("Dana");
        User.singleton.get().target_test_score.set(700);
        User.singleton.get().is_done_onboarding.set(true);
        User.singleton.save();

        final OnBoardingInitialTest test = Robolectric.buildActivity(OnBoardingInitialTest.class).setup().get();
        // The initial test's questions are those with source type InitialTest, and their count
        // drives the loop.
        ArrayList<Question> questions = Question.table.getBy(Question.table.getFields().source_type, Question.SourceType.InitialTest.ordinal());
        // The countdown before the first question has to end before any question is loaded.
        PracticeDriver.waitForCountdown(test);
        for (int i = 0; i < questions.size(); i++) {
            PracticeDriver.load(test, i);
            // the first question right, the rest wrong (choice 1 is right in the initial test)
            PracticeDriver.answer(test, i, i == 0 ? 1 : 3);
            // next is skipped on the last question, and the finish button ends the test from
            // there.
            if (i < questions.size() - 1) PracticeDriver.next(test);
        }
        test.findViewById(R.id.finish_practice_button).performClick();
        // Finishing asks for confirmation, which confirmFinishTest gives, and the analytics screen
        // is then started.
        PracticeDriver.confirmFinishTest(test);
        Intent next = nextStarted();
        assertEquals(OnBoardingAnalyticsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(User.singleton.get().is_done_initial_test.getValue());
        // One local attempt is stored per question.
        assertEquals(questions.size(), Attempt.table.getSize());
        // The upload runs apart from the screen, so this polls until the server holds all six
        // attempts.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.objects("attempt").size() == 6;
            }
        });

        // Built from the intent that the test started, so it reads that session's results.
        OnBoardingAnalyticsActivity score = Robolectric.buildActivity(OnBoardingAnalyticsActivity.class, next).setup().get();
        settle(3500);
        // with the results shown, the lights of their dialog stop
        String lights = lights((ViewGroup) score.findViewById(R.id.progress_points));
        settle(400);
        // A second snapshot taken after a further settle equals the first, so no light changed
        // colour.
        assertEquals(lights, lights((ViewGroup) score.findViewById(R.id.progress_points)));
        String title = ((TextView) score.findViewById(R.id.onboarding_analytics_text)).getText().toString();
        // nothing skipped; two of the three sections low: title 3 with the name and the desired score
        assertEquals(score.getResources().getStringArray(R.array.onboarding_analytics_titles)[3].replace("%1$s", "Dana").replace("%2$d", "700"), title);
        android.widget.LinearLayout rows = (android.widget.LinearLayout) score.findViewById(R.id.item_list);
        // Rows follow the order of Section.table.getAll(), and each shows that section's score
        // from UserProgress.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView sectionScore = (TextView) rows.getChildAt(i).findViewById(R.id.section_score_text);
            assertTrue(sectionScore.isShown());
            assertEquals(String.valueOf(UserProgress.getInstance().getScore(Section.table.getAll().get(i))), sectionScore.getText().toString());
        }
    }

    @Test
    public void initialTestWithEveryQuestionSkippedGetsTheNotStartedTitle() throws Exception {
        seedContent();
        logIn("dana@prep.example");
        User.singleton.get().target_test_score.set(650);
        User.singleton.save();
        OnBoardingInitialTest test = Robolectric.buildActivity(OnBoardingInitialTest.class).setup().get();
        PracticeDriver.waitForCountdown(test);
        // Finishing straight after the countdown leaves every question skipped.
        test.finishPractice(null);
        PracticeDriver.confirmFinishTest(test);
        Intent next = nextStarted();
        OnBoardingAnalyticsActivity score = Robolectric.buildActivity(OnBoardingAnalyticsActivity.class, next).setup().get();
        settle(3000);
        // Title 0 takes only the target score, so %1$d becomes 650.
        assertEquals(score.getResources().getStringArray(R.array.onboarding_analytics_titles)[0].replace("%1$d", "650"),
                ((TextView) score.findViewById(R.id.onboarding_analytics_text)).getText().toString());
    }
}
