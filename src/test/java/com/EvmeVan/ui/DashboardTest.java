/*
 * Drives the dashboard and the screens reached from it with a returning user's seeded data.
 * Helpers build the dashboard and let posted work and animations run, and mark whole question sets
 * solved by adding correct attempts and refreshing UserProgress. Others run drawer frames by hand,
 * reach the selector's private button list by reflection, and lay out the menu list so its rows
 * exist. Tests then read views by id, click them, and check either the class of the activity each
 * click starts or text that follows from the solved sets.
 */
package com.EvmeVan.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.EvmeVan.AppTest;
import com.EvmeVan.R;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.db.user.TheoryLearned;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.analytics.AnalyticsActivity;
import com.EvmeVan.ui.flashcard.FlashcardsActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.main.PracticeSelectorFragment;
import com.EvmeVan.ui.main.ProfileActivity;
import com.EvmeVan.ui.main.SettingsActivity;
import com.EvmeVan.ui.main.SmartGuideFragment;
import com.EvmeVan.ui.practice.BookmarkedQuestionsActivity;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.PracticeRecapActivity;
import com.EvmeVan.ui.practice.TestIntroActivity;
import com.EvmeVan.ui.tutors.TutorListActivity;
import com.EvmeVan.ui.view.LtgList;
import com.EvmeVan.user.UserProgress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17-J25: the dashboard, its panels and menu, profile, settings and analytics. */
public class DashboardTest extends AppTest {

    private DashboardActivity dashboard() throws Exception {
        returningUser();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The 1500 ms settle lets posted work and animations run before tests read views.
        settle(1500);
        return dashboard;
    }

    private static String started() throws Exception {
        // Only explicit intents work here, since the component's class name is read directly.
        return nextStarted().getComponent().getClassName();
    }

    /** A solved set: an answered attempt for each of its questions. */
    private static void solve(QuestionSet set, String session) {
        // One attempt per question of the set, each answered and correct, tied to the set, its
        // lesson and the given session id.
        for (Question question : Question.table.getBy(set)) {
            Attempt attempt = new Attempt(question);
            attempt.question_set.setElement(set);
            attempt.lesson.setId(set.lesson.getId());
            attempt.source_session_uuid.set(session);
            attempt.is_answered.set(true);
            attempt.is_correct.set(true);
            attempt.duration.set(30);
            attempt.estimated_difficulty.set(question.estimated_difficulty.getValue());
            attempt.client_creation_date.set("2016-06-01T10:00:00.000Z");
            Attempt.table.add(attempt);
        }
        // update(false) makes UserProgress take in the new attempts, so views built after this
        // count the set as solved.
        UserProgress.getInstance().update(false);
    }

    /** Frames pass while the drawer slides. */
    private static void slide(DrawerLayout drawer) {
        // Sixty steps of 16 ms give close to a second of frames; computeScroll advances the
        // drawer's settling on each step.
        for (int i = 0; i < 60; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    @Test
    public void dashboardPagesDrawerAndBack() throws Exception {
        DashboardActivity dashboard = dashboard();
        DrawerLayout drawer = (DrawerLayout) dashboard.findViewById(R.id.drawer_layout);
        // Selecting the home item opens the drawer; back then closes the drawer before anything
        // else.
        dashboard.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        dashboard.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        // changeDashboardView moves the pager to page 1; the first back returns to page 0, and a
        // back on page 0 leaves the activity open.
        dashboard.changeDashboardView(null);
        settle(300);
        assertEquals(1, ((android.support.v4.view.ViewPager) dashboard.findViewById(R.id.dashboard_views)).getCurrentItem());
        dashboard.onBackPressed();
        settle(300);
        assertEquals(0, ((android.support.v4.view.ViewPager) dashboard.findViewById(R.id.dashboard_views)).getCurrentItem());
        dashboard.onBackPressed();
        assertFalse(dashboard.isFinishing());
    }

    @Test
    public void topPanelShowsTheScoreAndOpensItsScreens() throws Exception {
        DashboardActivity dashboard = dashboard();
        assertEquals(String.valueOf(UserProgress.getInstance().getScore()),
                ((TextView) dashboard.findViewById(R.id.estimated_score)).getText().toString());
        dashboard.findViewById(R.id.analytics_button).performClick();
        assertEquals(AnalyticsActivity.class.getName(), started());
        dashboard.findViewById(R.id.tutor_button).performClick();
        assertEquals(TutorListActivity.class.getName(), started());
        dashboard.findViewById(R.id.test_button).performClick();
        assertEquals(TestIntroActivity.class.getName(), started());
        dashboard.findViewById(R.id.user_photo).performClick();
        assertEquals(ProfileActivity.class.getName(), started());
    }

    @Test
    public void browseTopicsListsTheSectionsWithTheirProgress() throws Exception {
        returningUser();
        // The set is solved before the dashboard is built, so the first render already counts it.
        solve(QuestionSet.table.getById("/api/v1/questionset/1"), "s1");
        // The controller is kept so the same activity can be paused and resumed later.
        org.robolectric.android.controller.ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = controller.get();
        dashboard.changeDashboardView(null);
        settle(1500);
        // the top panel's percentage sits on its bar
        View bar = dashboard.findViewById(R.id.progress_bar);
        View percentage = dashboard.findViewById(R.id.progress_bar_percentage);
        // The label's right edge, with its translation, must not pass the bar's right end.
        assertTrue(percentage.getLeft() + percentage.getTranslationX() + percentage.getWidth() <= bar.getRight());
        LtgList topics = (LtgList) dashboard.findViewById(R.id.topics_list);
        assertEquals("Problem Solving", ((TextView) topics.getItemHeader(0).findViewById(R.id.section_title)).getText().toString());
        // one of the section's six sets is solved
        assertEquals("17%", ((TextView) topics.getItemHeader(0).findViewById(R.id.section_percentage_text)).getText().toString());
        assertEquals("0%", ((TextView) topics.getItemHeader(1).findViewById(R.id.section_percentage_text)).getText().toString());
        topics.select(0);
        settle(500);
        // Selecting the first topic adds a view whose id is the section's hashCode.
        assertNotNull(dashboard.findViewById(Section.table.getById("/api/v1/section/1").hashCode()));
        TextView firstLesson = (TextView) ((ViewGroup) dashboard.findViewById(R.id.lesson_list)).getChildAt(0).findViewById(R.id.sub_title);
        // The first lesson row counts one solved set out of its three.
        assertEquals("1/3", firstLesson.getText().toString());
        // back from a practice, the row counts the set just solved
        solve(QuestionSet.table.getById("/api/v1/questionset/2"), "s2");
        // Pausing and resuming the same activity redraws the row with the second set counted.
        controller.pause().resume();
        assertEquals("2/3", firstLesson.getText().toString());

        // the user leaves while the percentage still slides along its bar (frames wait for the clock)
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // Built with the choreographer paused, so its animation waits on the clock; idling 600 ms
        // moves it only part way.
        org.robolectric.android.controller.ActivityController<DashboardActivity> leaving = Robolectric.buildActivity(DashboardActivity.class).setup();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Tearing down mid-animation and then settling must not throw; the test has no other
        // check.
        leaving.pause().stop().destroy();
        settle(800);
    }

    @SuppressWarnings("unchecked")
    private static List<View> buttons(PracticeSelectorFragment selector) throws Exception {
        // practiceTaskButtons is private, so the field is opened by reflection; the list returned
        // is the fragment's own, so later enabled states show through it.
        Field field = PracticeSelectorFragment.class.getDeclaredField("practiceTaskButtons");
        field.setAccessible(true);
        return (List<View>) field.get(selector);
    }

    @Test
    public void practiceSelectorUnlocksTheoryFirstThenSetsInOrder() throws Exception {
        DashboardActivity dashboard = dashboard();
        Lesson lesson = Lesson.table.getById("/api/v1/lesson/1");
        SmartGuideFragment guide = null;
        // The smart guide sits in the support fragment manager while the selector sits in the
        // framework one, so each is searched in its own list.
        for (android.support.v4.app.Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SmartGuideFragment) guide = (SmartGuideFragment) fragment;
        }
        // Opening the lesson shows the practice selector for it.
        guide.openLesson(lesson);
        settle(300);
        // the selector opens below the top panel: its title shows
        View lessonTitle = dashboard.findViewById(R.id.lesson_title);
        int[] title = new int[2];
        lessonTitle.getLocationOnScreen(title);
        View panel = dashboard.findViewById(R.id.top_panel_container);
        int[] panelTop = new int[2];
        panel.getLocationOnScreen(panelTop);
        // The title's vertical middle must be at or below the panel's bottom edge, so the panel
        // does not cover it.
        assertTrue(title[1] + lessonTitle.getHeight() / 2 >= panelTop[1] + panel.getHeight());
        PracticeSelectorFragment selector = null;
        for (android.app.Fragment fragment : dashboard.getFragmentManager().getFragments()) {
            if (fragment instanceof PracticeSelectorFragment) selector = (PracticeSelectorFragment) fragment;
        }
        List<View> buttons = buttons(selector);
        // Before theory is learned only the first button, the theory one, is enabled.
        assertFalse(buttons.get(1).isEnabled());
        buttons.get(0).performClick();
        Intent theory = nextStarted();
        assertEquals(FlashcardsActivity.class.getName(), theory.getComponent().getClassName());
        // The flashcards screen gets the lesson's resource URI as its extra.
        assertEquals("/api/v1/lesson/1", theory.getStringExtra("extra_lesson_id"));

        TheoryLearned.table.add(new TheoryLearned(lesson));
        // With the lesson's theory recorded and progress refreshed, reopening enables the first
        // set and keeps the second locked.
        UserProgress.getInstance().updateTheoryLearned();
        guide.openLesson(lesson);
        assertTrue(buttons.get(1).isEnabled());
        assertFalse(buttons.get(2).isEnabled());
        buttons.get(1).performClick();
        assertEquals(PracticeQuestionsActivity.class.getName(), started());

        // Solving the first set unlocks the next; clicking the first set's button again opens the
        // recap for that session, marked as already solved.
        solve(QuestionSet.table.getById("/api/v1/questionset/1"), "first-run");
        guide.openLesson(lesson);
        assertTrue(buttons.get(2).isEnabled());
        assertFalse(buttons.get(3).isEnabled());
        buttons.get(1).performClick();
        Intent recap = nextStarted();
        assertEquals(PracticeRecapActivity.class.getName(), recap.getComponent().getClassName());
        assertEquals("first-run", recap.getStringExtra("extra_session_uuid"));
        assertTrue(recap.getBooleanExtra("extra_already_solved", false));
        assertTrue(guide.isPracticeSelectorOpened());
        // Back closes the selector before anything else.
        dashboard.onBackPressed();
        assertFalse(guide.isPracticeSelectorOpened());
    }

    @Test
    public void smartGuideLeadsToTheCurrentLesson() throws Exception {
        returningUser();
        Lesson first = Lesson.table.getById("/api/v1/lesson/1");
        TheoryLearned.table.add(new TheoryLearned(first));
        // Theory and every set of the first lesson are done before the dashboard is built, using
        // each set's uuid as its session.
        for (QuestionSet set : QuestionSet.table.getBy(first)) solve(set, set.uuid.getValue());
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        settle(1500);
        ViewGroup path = (ViewGroup) dashboard.findViewById(R.id.path);
        // The path shows six steps; the first reads done and the second current.
        assertEquals(6, path.getChildCount());
        assertEquals(dashboard.getString(R.string.step_done), ((TextView) path.getChildAt(0).findViewById(R.id.sub_title)).getText().toString());
        assertEquals(dashboard.getString(R.string.step_current), ((TextView) path.getChildAt(1).findViewById(R.id.sub_title)).getText().toString());
        // goToCurrentLocation opens the current lesson, which is the second one.
        dashboard.goToCurrentLocation(null);
        settle(300);
        assertEquals("Algebra", ((TextView) dashboard.findViewById(R.id.lesson_title)).getText().toString());
    }

    private static RecyclerView menu(DashboardActivity dashboard) {
        return (RecyclerView) dashboard.findViewById(R.id.option_list);
    }

    private static View row(DashboardActivity dashboard, int title) {
        RecyclerView list = menu(dashboard);
        // Measured and laid out at 600 by 1600 so RecyclerView creates its row views; without a
        // layout it has no children to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by their title text against the string resource.
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(dashboard.getString(title))) return row;
        }
        throw new AssertionError("no row " + dashboard.getString(title));
    }

    @Test
    public void hamburgerMenuShowsTheUserAndOpensEachRow() throws Exception {
        returningUser();
        // A null target score is saved so the menu shows an empty desired-score text.
        User.singleton.get().target_test_score.set(null);
        User.singleton.save();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        settle(2500);
        assertEquals("", ((TextView) dashboard.findViewById(R.id.user_desired_score)).getText().toString());

        // With no bookmarks the bookmarks row shows a dialog instead of opening a screen.
        row(dashboard, R.string.bookmarked_questions).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        BookmarkedQuestion.table.add(new BookmarkedQuestion(Question.table.getById("/api/v1/question/5")));
        BookmarkedQuestion.table.add(new BookmarkedQuestion(Question.table.getById("/api/v1/question/6")));
        // A new dashboard is built so the menu reads the two new bookmarks.
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        settle(2500);
        assertEquals("2", ((TextView) row(dashboard, R.string.bookmarked_questions).findViewById(R.id.sub_title)).getText().toString());
        row(dashboard, R.string.bookmarked_questions).performClick();
        assertEquals(BookmarkedQuestionsActivity.class.getName(), started());
        row(dashboard, R.string.share_only).performClick();
        assertEquals(com.EvmeVan.ui.flatpages.ShareUsActivity.class.getName(), started());
        row(dashboard, R.string.unlock_extra_content).performClick();
        assertEquals(com.EvmeVan.ui.flatpages.RateUsActivity.class.getName(), started());
        row(dashboard, R.string.notifications).performClick();
        assertEquals(com.EvmeVan.ui.notifications.NotificationsActivity.class.getName(), started());
        row(dashboard, R.string.action_settings).performClick();
        // Settings is started for a result, so it is read from the for-result queue.
        assertEquals(SettingsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void profileEditsAreSavedAndSent() throws Exception {
        returningUser();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.nickname)).setText("DanaX");
        ((EditText) profile.findViewById(R.id.target_score)).setText("900");
        profile.save(null);
        assertFalse(profile.isFinishing());
        ((EditText) profile.findViewById(R.id.target_score)).setText("740");
        profile.save(null);
        assertTrue(profile.isFinishing());
        assertEquals(Integer.valueOf(740), User.singleton.get().target_test_score.getValue());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The nickname reaches the server after the save, hence the wait.
                return "DanaX".equals(server.user("dana@prep.example").get("nickname").getAsString());
            }
        });
    }

    @Test
    public void languageChangeComesBackToTheDashboardWhichRestarts() throws Exception {
        DashboardActivity dashboard = dashboard();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((android.widget.RadioButton) settings.findViewById(User.Language.SIMPLIFIED_CHINESE.ordinal() + 1)).setChecked(true);
        // The radio button is found by the language's ordinal plus 1; checking it sets RESULT_OK
        // with the language extra and saves the language on the user.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        Intent result = shadowOf(settings).getResultIntent();
        assertTrue(result.getBooleanExtra("language", false));
        assertEquals(Integer.valueOf(User.Language.SIMPLIFIED_CHINESE.ordinal()), User.singleton.get().language.getValue());

        // as the menu's settings row opens it
        dashboard.startActivityForResult(new Intent(dashboard, SettingsActivity.class), DashboardActivity.REQUEST_SETTINGS_ACTIVITY);
        // The dashboard first starts settings with the request code the menu uses, then receives
        // the saved result.
        shadowOf(dashboard).receiveResult(new Intent(dashboard, SettingsActivity.class), Activity.RESULT_OK, result);
        // A language result makes the dashboard finish and start a fresh dashboard.
        assertTrue(dashboard.isFinishing());
        assertEquals(DashboardActivity.class.getName(), started());
    }

    @Test
    public void analyticsShowsEachSectionsResults() throws Exception {
        returningUser();
        solve(QuestionSet.table.getById("/api/v1/questionset/1"), "s1");
        AnalyticsActivity analytics = Robolectric.buildActivity(AnalyticsActivity.class).setup().get();
        ViewGroup list = (ViewGroup) analytics.findViewById(R.id.item_list);
        // One row per section, three in all.
        assertEquals(3, list.getChildCount());
        Section first = Section.table.getById("/api/v1/section/1");
        assertEquals(String.valueOf(UserProgress.getInstance().getScore(first)),
                ((TextView) list.getChildAt(0).findViewById(R.id.section_score_text)).getText().toString());
        // The expected details text is built from the same string resource with fixed arguments.
        assertEquals(analytics.getString(R.string.analytics_section_details, 3, 0, 30),
                ((TextView) list.getChildAt(0).findViewById(R.id.section_details)).getText().toString());
    }
}
