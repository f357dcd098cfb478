/*
 * Draws every lesson of every section as a numbered step and marks each one as done, current or
 * next from UserProgress. update fills the lessons and steps lists together, so an index in one
 * names the same lesson in the other; goToCurrentLocation relies on that. One
 * PracticeSelectorFragment is created on the first openLesson and then reused. It sits in the
 * root's second child, which is shown on opening and hidden again by hideStudyPracticeSelector,
 * which then redraws the path.
 */
package com.EvmeVan.ui.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.user.UserProgress;

import java.util.ArrayList;

/**
 * The study path ("snake"): every lesson of every section in order. Lessons done show as done;
 * the current one is the first with theory or sets left. Tapping a lesson opens its practice
 * selector over the path.
 */
public class SmartGuideFragment extends Fragment {

    private final ArrayList<Lesson> lessons = new ArrayList<>();
    private final ArrayList<View> steps = new ArrayList<>();
    private PracticeSelectorFragment practiceSelector;
    private boolean selectorOpened;
    /**
     * Kept so that a height set before the view exists is applied in onViewCreated.
     */
    private int topPanelHeight;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((DashboardActivity) activity).smartGuide = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smart_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A generated id keeps this container's id apart from that of any other instance in the
        // transaction openLesson runs.
        view.findViewById(R.id.practice_selector_container).setId(View.generateViewId());
        setTopPanelHeight(topPanelHeight);
        update();
    }

    public void setTopPanelHeight(int height) {
        topPanelHeight = height;
        if (getView() != null) {
            View path = getView().findViewById(R.id.path);
            // Only the top padding changes; the path's bottom padding is kept.
            path.setPadding(0, height, 0, path.getPaddingBottom());
            // the practice selector opens below the panel too
            ((ViewGroup) getView()).getChildAt(1).setPadding(0, height, 0, 0);
        }
    }

    /** Redraws the path from the user's progress. */
    public void update() {
        if (getView() == null) {
            return;
        }
        LinearLayout path = (LinearLayout) getView().findViewById(R.id.path);
        // The view and both lists are cleared before loadLessons, which appends to lessons, so a
        // redraw does not double them.
        path.removeAllViews();
        lessons.clear();
        steps.clear();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int current = currentIndex(loadLessons());
        for (int i = 0; i < lessons.size(); i++) {
            final Lesson lesson = lessons.get(i);
            View step = inflater.inflate(R.layout.list_item_lesson, path, false);
            ((TextView) step.findViewById(R.id.title)).setText((i + 1) + ". " + lesson.title.translate());
            ((TextView) step.findViewById(R.id.sub_title)).setText(i < current ? R.string.step_done
                    : i == current ? R.string.step_current : R.string.step_next);
            step.setSelected(i == current);
            step.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLesson(lesson);
                }
            });
            path.addView(step);
            steps.add(step);
        }
    }

    /**
     * Appends into the field and returns it, in section order and then each section's lesson
     * order.
     */
    private ArrayList<Lesson> loadLessons() {
        for (Section section : Section.table.getAll()) {
            lessons.addAll(Lesson.table.getBy(section));
        }
        return lessons;
    }

    /** The first lesson whose theory is not learned or whose sets are not all solved. */
    static int currentIndex(ArrayList<Lesson> lessons) {
        UserProgress progress = UserProgress.getInstance();
        for (int i = 0; i < lessons.size(); i++) {
            Lesson lesson = lessons.get(i);
            Integer solved = progress.getNumSolvedSets(lesson);
            Integer sets = progress.getNumSets(lesson);
            // A lesson counts as finished only if isLearned is true and both counts exist with
            // solved at least sets. A learned lesson with 4 of 4 sets passes; 3 of 4, or a null
            // count, stops here.
            if (!Boolean.TRUE.equals(progress.isLearned(lesson)) || solved == null || sets == null || solved < sets) {
                return i;
            }
        }
        // When every lesson is finished the last one is current; an empty list gives 0.
        return Math.max(0, lessons.size() - 1);
    }

    /** Scrolls to the current lesson and opens it. */
    public void goToCurrentLocation() {
        // There is nothing to open before update has filled the path.
        if (lessons.isEmpty()) {
            return;
        }
        int current = currentIndex(lessons);
        final View step = steps.get(current);
        final ScrollView scroll = (ScrollView) getView().findViewById(R.id.path_scroll);
        // Posted so the scroll runs after layout, when the step's top is known.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.smoothScrollTo(0, step.getTop());
            }
        });
        openLesson(lessons.get(current));
    }

    public void openLesson(Lesson lesson) {
        View container = ((ViewGroup) getView()).getChildAt(1);
        if (practiceSelector == null) {
            practiceSelector = new PracticeSelectorFragment();
            // This selector goes through the activity's fragment manager. The pending transaction
            // is run at once so that setLesson below reaches an attached fragment.
            getActivity().getFragmentManager().beginTransaction().replace(container.getId(), practiceSelector).commit();
            getActivity().getFragmentManager().executePendingTransactions();
        }
        container.setVisibility(View.VISIBLE);
        practiceSelector.setLesson(lesson);
        selectorOpened = true;
    }

    public boolean isPracticeSelectorOpened() {
        return selectorOpened;
    }

    public void hideStudyPracticeSelector() {
        selectorOpened = false;
        if (getView() != null) {
            ((ViewGroup) getView()).getChildAt(1).setVisibility(View.GONE);
        }
        // Redraws so the path reflects any progress made while the selector was open.
        update();
    }
}
