/*
 * Lists the lessons of the Section passed to newInstance, one inflated row each, and pairs each
 * row's sub-title view with its lesson. That pairing lets onResume rewrite the solved-of-total
 * count every time the fragment resumes. A tap on a row calls openLesson. On first use, openLesson
 * puts one PracticeSelectorFragment into the container under the list through the child fragment
 * manager; on every tap it hands that fragment the tapped lesson.
 */
package com.EvmeVan.ui.main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.user.UserProgress;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A section's lessons, each with its solved sets; tapping a lesson opens its practice selector
 * below the list.
 */
public class LessonSelectorFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the Section and onViewCreated reads it back, so
     * the fragment must be created through newInstance.
     */
    private static final String SECTION = "section";
    private PracticeSelectorFragment practiceSelector;
    /**
     * Maps each sub-title view to its lesson and is filled once per view creation; a LinkedHashMap
     * keeps row order when onResume walks it.
     */
    private final Map<TextView, Lesson> counts = new LinkedHashMap<>();

    public static LessonSelectorFragment newInstance(Section section) {
        LessonSelectorFragment fragment = new LessonSelectorFragment();
        Bundle args = new Bundle();
        args.putParcelable(SECTION, section);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lesson_selector, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Section section = getArguments().getParcelable(SECTION);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.lesson_list);
        ArrayList<Lesson> lessons = Lesson.table.getBy(section);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final Lesson lesson : lessons) {
            View row = inflater.inflate(R.layout.list_item_lesson, list, false);
            ((TextView) row.findViewById(R.id.title)).setText(lesson.title.translate());
            counts.put((TextView) row.findViewById(R.id.sub_title), lesson);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLesson(lesson);
                }
            });
            list.addView(row);
        }
        View container = view.findViewById(R.id.practice_selector_container);
        // A generated id gives this instance's container an id of its own for the child
        // transaction. openLesson finds the container as the root's second child, so it must stay
        // at that place in the layout.
        container.setId(View.generateViewId());
    }

    /** Each row's solved sets, current whenever the dashboard comes back. */
    @Override
    public void onResume() {
        super.onResume();
        for (Map.Entry<TextView, Lesson> count : counts.entrySet()) {
            Integer solved = UserProgress.getInstance().getNumSolvedSets(count.getValue());
            Integer sets = UserProgress.getInstance().getNumSets(count.getValue());
            // Missing counts show as zero: 3 solved of 8 gives "3/8", and no progress record gives
            // "0/0".
            count.getKey().setText((solved == null ? 0 : solved) + "/" + (sets == null ? 0 : sets));
        }
    }

    /** Shows the lesson's practice selector under the list. */
    public void openLesson(Lesson lesson) {
        if (practiceSelector == null) {
            practiceSelector = new PracticeSelectorFragment();
            int containerId = ((ViewGroup) getView()).getChildAt(1).getId();
            getChildFragmentManager().beginTransaction().replace(containerId, practiceSelector).commit();
            // Runs the replace at once, so the new fragment is attached before setLesson is called
            // on it.
            getChildFragmentManager().executePendingTransactions();
        }
        practiceSelector.setLesson(lesson);
    }
}
