/*
 * Robolectric tests that drive the school-matcher question screens, its result list, the
 * top-schools list and a school's details screen through their own widgets. They then read back
 * the stored User, UserExtraInfo, PointsAudit, UserSchool and Email rows. answer works out which
 * input the current question fragment shows and operates it, then any seek bar and selector that
 * are also visible. playMatcher repeats answer and nextQuestion until the questions activity
 * finishes. Each test calls returningUser before building an activity, and matcherPoints and
 * ranked turn table contents into values the assertions compare before and after an action.
 */
package com.EvmeVan.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.EvmeVan.AppTest;
import com.EvmeVan.R;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.Email;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.ui.recommendationtool.SchoolMatcherQuestionsActivity;
import com.EvmeVan.ui.recommendationtool.SchoolMatcherResultActivity;
import com.EvmeVan.ui.recommendationtool.SchoolMatcherStartActivity;
import com.EvmeVan.ui.schools.TopSchoolsActivity;
import com.EvmeVan.ui.schools.TopSchoolsDetailsActivity;
import com.EvmeVan.ui.view.DynamicListView;
import com.EvmeVan.ui.view.LtgEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J37-J40: the school matcher, its result, my top schools and a school's details. */
public class SchoolsTest extends AppTest {

    /**
     * A null view counts as hidden, so optional sections absent from a layout are skipped instead
     * of failing; only VISIBLE passes, INVISIBLE and GONE both give false, and the parents'
     * visibility is not looked at.
     */
    private static boolean shown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the colour the button's background draws in its current state, which lets a selected
     * button be told from an unselected one; the cast needs that state's drawable to be a
     * GradientDrawable, otherwise it throws ClassCastException.
     */
    private static int fill(View button) {
        return ((android.graphics.drawable.GradientDrawable) button.getBackground().getCurrent()).getColor().getDefaultColor();
    }

    /** Answers the question on screen through its own widgets; pick chooses in lists. */
    private static void answer(SchoolMatcherQuestionsActivity activity, int pick) throws Exception {
        // The question on screen is whatever fragment sits in question_container, so answer needs
        // the activity to have placed one there already.
        Fragment question = activity.getSupportFragmentManager().findFragmentById(R.id.question_container);
        View view = question.getView();
        ViewGroup buttons = (ViewGroup) view.findViewById(R.id.selectButtonsSection);
        ViewGroup checks = (ViewGroup) view.findViewById(R.id.checkBoxesSection);
        // The branches are tried in this order and only the first visible input is answered; a
        // question showing both select buttons and check boxes gets only a button click.
        if (shown(buttons)) {
            // each answer shows on its own, below the one before
            View previous = null;
            for (int i = 0; i < buttons.getChildCount(); i++) {
                View button = buttons.getChildAt(i);
                if (!shown(button)) continue;
                // Hidden buttons are skipped, so the order check runs only between consecutive
                // visible ones: a button's top may equal, but not rise above, the previous bottom.
                if (previous != null) assertTrue(button.getTop() >= previous.getBottom());
                previous = button;
            }
            // pick is a child index that counts hidden buttons too, so pick 4 is the fifth child
            // whether or not the earlier ones are visible.
            View chosen = buttons.getChildAt(pick);
            chosen.performClick();
            // and the chosen one is marked apart from the others
            View other = buttons.getChildAt(pick == 0 ? 1 : 0);
            // The comparison uses child 1 when child 0 is chosen and child 0 otherwise, so the
            // section needs at least two buttons.
            assertTrue(fill(chosen) != fill(other));
        } else if (shown(checks)) {
            // pick is ignored here: the first two boxes are ticked whatever it is, so such a
            // section needs at least two children.
            checks.getChildAt(0).performClick();
            checks.getChildAt(1).performClick();
        } else if (shown(view.findViewById(R.id.custom_dialog_button))) {
            view.findViewById(R.id.custom_dialog_button).performClick();
            settle(100);
            // The list dialog lives in the framework fragment manager, not the support one that
            // holds the question, under the tag "dialog".
            android.app.DialogFragment dialog = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
            ListView list = (ListView) dialog.getView().findViewById(R.id.item_list);
            // a row shown again for another answer shows that answer's texts alone
            if (list.getAdapter().getCount() > 1) {
                // The second getView call passes the row built for position 0 as convertView, so
                // the adapter must overwrite every text it set there; a leftover would make the
                // strings differ from those of a fresh row for position 1.
                assertEquals(texts(list.getAdapter().getView(1, null, list)),
                        texts(list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list)));
            }
            list.performItemClick(null, pick, pick);
        } else if (shown(view.findViewById(R.id.date_picker))) {
            view.findViewById(R.id.date_picker).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            // No popup is opened: the field's item-click listener is called directly with a new
            // ListView over the field's own adapter as parent, so pick selects from the
            // suggestions the field holds, with no clicked view.
            AutoCompleteTextView text = (AutoCompleteTextView) view.findViewById(R.id.auto_complete_text_view);
            ListView dropDown = new ListView(activity);
            dropDown.setAdapter(text.getAdapter());
            text.getOnItemClickListener().onItemClick(dropDown, null, pick, pick);
        }
        settle(400);
        // The seek bar is looked up for every question and its parent read without a null check,
        // so each question layout must contain seek_bar even when its section is hidden.
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        if (shown((View) seekBar.getParent())) {
            // setProgress alone reports a change that is not from the user, so the start and stop
            // tracking callbacks are called by hand to run whatever the screen does at the end of
            // a drag.
            seekBar.setProgress(10);
            shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        }
        if (shown(view.findViewById(R.id.selector_section))) {
            view.findViewById(R.id.selector_button).performClick();
            settle(100);
            // Like the list dialog, the selector is a framework DialogFragment, found by the tag
            // "selectorDialog"; only its first box is ticked before the positive button confirms.
            android.app.DialogFragment selector = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("selectorDialog");
            ViewGroup boxes = (ViewGroup) selector.getDialog().findViewById(R.id.answer_list);
            ((CheckBox) boxes.getChildAt(0)).setChecked(true);
            ((AlertDialog) selector.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        settle(200);
    }

    /**
     * Joins the text of every TextView under view, depth first, each followed by "|": a row with
     * texts "A" and "B" gives "A|B|", and the separator keeps "AB","" apart from "A","B". A
     * TextView subclass such as a Button ends the descent at itself, and any other leaf gives "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts += texts(((ViewGroup) view).getChildAt(i));
        return texts;
    }

    /** Plays the matcher to its end: female, GPA B, the United States with no state preference. */
    private Intent playMatcher(SchoolMatcherQuestionsActivity activity) throws Exception {
        // One pick per question, taken in order by the loop; if the activity finishes before all
        // 16 are used, the rest are left over.
        int[] picks = {1, 0, 0, 0, 4, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9};
        java.util.Set<String> titles = new java.util.HashSet<>();
        // The bound matches the length of picks; HashSet.add returns false for a title already
        // seen, so a question shown twice fails the test.
        for (int i = 0; i < 16; i++) {
            // each question asks its own
            assertTrue(titles.add(((TextView) activity.findViewById(R.id.question_title)).getText().toString()));
            answer(activity, picks[i]);
            // The message numbers the question from 1, that is the picks index i plus one.
            assertTrue("question " + (i + 1), activity.findViewById(R.id.next_button).isEnabled());
            activity.nextQuestion(null);
            settle(200);
            // Reaching the end finishes the activity, so the loop stops there and nextStarted
            // gives the intent it started, which the caller checks as the result screen's.
            if (activity.isFinishing()) break;
        }
        return nextStarted();
    }

    /**
     * The stored event value is used as an index into PointsEvents.values(), so it must match the
     * enum's declaration order; every event whose name starts with SCHOOL_MATCHER is counted.
     */
    private static int matcherPoints() {
        int count = 0;
        for (PointsAudit audit : PointsAudit.table.getAll()) {
            if (PointsEvent.PointsEvents.values()[audit.event.get().event.getValue()].name().startsWith("SCHOOL_MATCHER")) count++;
        }
        return count;
    }

    @Test
    public void matcherStoresTheAnswersAndGivesPointsOncePerQuestion() throws Exception {
        returningUser();
        // a start month chosen far east of UTC, where its first morning is still the month before
        java.util.Calendar chosen = morningFarEastOfUtc(2027, java.util.Calendar.MAY, 1);
        // The date is saved in the UTC text form before the matcher starts; answer only confirms
        // the date picker with its positive button, so the month asserted afterwards stays 2027-05
        // only if the picker opens on this date and saving keeps it in the same month.
        User.singleton.get().enrollment_date.set(com.EvmeVan.util.LtgUtilities.getUtcDate(chosen.getTime()));
        User.singleton.save();
        SchoolMatcherStartActivity start = Robolectric.buildActivity(SchoolMatcherStartActivity.class).setup().get();
        // startQuestions gets null for its View argument.
        start.startQuestions(null);
        Intent questions = nextStarted();
        SchoolMatcherQuestionsActivity matcher = Robolectric.buildActivity(SchoolMatcherQuestionsActivity.class, questions).setup().get();
        Intent result = playMatcher(matcher);
        assertEquals(SchoolMatcherResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(Integer.valueOf(User.Gender.Female.ordinal()), User.singleton.get().gender.getValue());
        // the month is shown, and kept, as chosen
        assertEquals("2027-05", new java.text.SimpleDateFormat("yyyy-MM").format(
                com.EvmeVan.util.LtgUtilities.convertToDate(User.singleton.get().enrollment_date.getValue())));
        assertTrue(UserExtraInfo.table.getSize() >= 12);
        // one award for each part answered (two-part questions give two)
        int points = matcherPoints();
        // 16 is a floor, not an exact number, since two-part questions add more than one award
        // each.
        assertTrue(points >= 16);

        // again from the last question: no new points
        SchoolMatcherQuestionsActivity again = Robolectric.buildActivity(SchoolMatcherQuestionsActivity.class).setup().get();
        // the question keeps its answer, so Next shows at once
        assertTrue(again.findViewById(R.id.next_button).isShown());
        // 9 repeats picks[15], the final answer of the first run, so Next after it must not add a
        // PointsAudit row and the count must still equal points.
        answer(again, 9);
        again.nextQuestion(null);
        settle(300);
        assertEquals(points, matcherPoints());

        // J38: the result lists United States schools within the GPA, and the first is recommended
        SchoolMatcherResultActivity results = Robolectric.buildActivity(SchoolMatcherResultActivity.class, result).setup().get();
        settle(500);
        RecyclerView list = (RecyclerView) results.findViewById(R.id.school_result_list);
        // A RecyclerView creates its children only in a layout pass, so it is measured and laid
        // out by hand at 600 by 3000 pixels before getChildAt(0) can return the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 3000);
        assertEquals(results.getString(R.string.school_matcher_find, 10), ((TextView) results.findViewById(R.id.title)).getText().toString());
        // the schools within the GPA (B, 3.0) come first
        School recommended = User.singleton.get().recommended_school.get();
        assertEquals("9", recommended.world_region.getValue());
        // average_gpa is held as text, so it is parsed before the comparison with 3.0.
        assertTrue(Double.parseDouble(recommended.average_gpa.getValue()) <= 3.0);
        list.getChildAt(0).findViewById(R.id.school_matcher_add_button).performClick();
        settle(300);
        assertEquals(1, UserSchool.table.getSize());
        // The list is measured and laid out again so getChildAt(0) is read from the list as it
        // stands after the add.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 3000);
        list.getChildAt(0).findViewById(R.id.school_matcher_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(results).getNextStartedActivity().getAction());
    }

    private static void add(TopSchoolsActivity activity, String search) throws Exception {
        LtgEditText field = (LtgEditText) activity.findViewById(R.id.search_edittext);
        // While the window is in touch mode requestFocus fails for a view that is not focusable in
        // touch mode, so that flag is set first.
        field.setFocusableInTouchMode(true);
        field.requestFocus();
        field.setText(search);
        settle(300);
        ListView list = (ListView) activity.findViewById(R.id.search_list);
        // The first row of the search list is built and clicked, so each search term must put the
        // wanted school at position 0.
        list.getAdapter().getView(0, null, list).performClick();
        settle(200);
    }

    /**
     * Collects names of active UserSchool rows in the order getAll yields them, which the
     * assertions read as the user's ranking; inactive rows are left out.
     */
    private static ArrayList<String> ranked() {
        ArrayList<String> names = new ArrayList<>();
        for (UserSchool school : UserSchool.table.getAll()) {
            if (school.is_active.getValue()) names.add(school.school.get().name.getValue());
        }
        return names;
    }

    @Test
    public void topSchoolsAddRemoveReorderAndSuggest() throws Exception {
        returningUser();
        // Raw SQL clears average_score for one school only, so the row-reuse check below has a
        // school with no score next to one that has one.
        com.EvmeVan.db.LtgDatabase.getInstance().getWritableDatabase().execSQL("UPDATE school SET average_score = NULL WHERE resource_uri = '/api/v1/school/11'");
        TopSchoolsActivity activity = Robolectric.buildActivity(TopSchoolsActivity.class).setup().get();
        add(activity, "Harbor");
        add(activity, "Thames");
        add(activity, "Maple");
        assertEquals(3, ranked().size());
        // After the three searches the order is Harbor, Thames, Maple, so the first school added
        // ranks first.
        assertEquals("Harbor Business School", ranked().get(0));

        DynamicListView list = (DynamicListView) activity.findViewById(R.id.school_list);
        // Dragging row 0 to position 2 turns Harbor, Thames, Maple into Thames, Maple, Harbor,
        // which the two assertions check at both ends.
        list.startDrag(0);
        list.dragTo(2);
        list.drop();
        assertEquals("Thames School of Business", ranked().get(0));
        assertEquals("Harbor Business School", ranked().get(2));
        // a row shown again for Thames, which has no average score, shows none of Maple's
        View row = list.getAdapter().getView(1, null, list);
        assertTrue(((TextView) row.findViewById(R.id.average_score)).getText().length() > 0);
        // The row built for Maple at position 1, with a score, is passed back as convertView for
        // Thames at position 0; both texts must come back empty rather than keep Maple's.
        row = list.getAdapter().getView(0, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.average_score)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.points_to_ready)).getText().toString());

        // Removing row 0, Thames, leaves Maple, Harbor: two schools with Maple first.
        list.getAdapter().getView(0, null, list).findViewById(R.id.school_remove).performClick();
        settle(300);
        assertEquals(2, ranked().size());
        assertEquals("Maple Business School", ranked().get(0));

        // a school that is not listed is suggested by mail, with at least three letters
        LtgEditText field = (LtgEditText) activity.findViewById(R.id.search_edittext);
        field.setText("Unlisted Institute");
        settle(300);
        ListView search = (ListView) activity.findViewById(R.id.search_list);
        // The suggestion row is the last position of the search adapter, after any matches.
        search.getAdapter().getView(search.getAdapter().getCount() - 1, null, search).performClick();
        settle(200);
        assertEquals(1, Email.table.getSize());
        assertTrue(Email.table.getAll().get(0).html.getValue().contains("Unlisted Institute"));
    }

    @Test
    public void schoolDetailsShowTheFiguresAndAddFromTheMatcher() throws Exception {
        returningUser();
        School school = School.table.getById("/api/v1/school/3");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopSchoolsDetailsActivity.class)
                .putExtra("school_argument", school).putExtra("school_matcher_argument", true);
        // The ActivityController is kept, not just the activity, so the screen can be recreated
        // later.
        org.robolectric.android.controller.ActivityController<TopSchoolsDetailsActivity> controller = Robolectric.buildActivity(TopSchoolsDetailsActivity.class, intent).setup();
        TopSchoolsDetailsActivity details = controller.get();
        settle(300);
        ListView figures = (ListView) details.findViewById(R.id.school_details_list);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < figures.getAdapter().getCount(); i++) {
            // Each row is built fresh with no convertView and recorded as "title=value", such as
            // the average GPA label followed by "=3.5".
            View row = figures.getAdapter().getView(i, null, figures);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + "=" + ((TextView) row.findViewById(R.id.value)).getText());
        }
        // rows.toString() is the failure message, so a miss prints every row read.
        assertTrue(rows.toString(), rows.contains(details.getString(R.string.school_average_gpa) + "=3.5"));
        assertTrue(rows.toString(), rows.contains(details.getString(R.string.school_class_size) + "=190"));
        assertTrue(User.singleton.get().is_schools_visited.getValue());
        assertEquals(3, ((ListView) details.findViewById(R.id.school_rounds_list)).getAdapter().getCount());
        details.findViewById(R.id.add_to_list_layout).performClick();
        settle(200);
        assertNotNull(shadowOf(details).getResultIntent().getParcelableExtra("school"));
        // turned before it closes, the screen still shows the school added and returns it
        controller.recreate();
        // recreate builds a new activity instance, so details is fetched again; the old reference
        // would still point to the destroyed one.
        details = controller.get();
        assertEquals(details.getString(R.string.added_to_top_school), ((TextView) details.findViewById(R.id.add_to_top_textview)).getText().toString());
        // The result intent is read from the new instance, so the "school" extra must be present
        // again after recreation.
        assertNotNull(shadowOf(details).getResultIntent().getParcelableExtra("school"));
    }
}
