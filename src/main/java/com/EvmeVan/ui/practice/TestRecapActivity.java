/*
 * Overrides the practice recap's steps for a test. The header shows the user's estimated score,
 * the next-set and next-lesson buttons are hidden, and overtime is measured against the summed
 * section durations. A single points event is awarded. Redo returns to TestIntroActivity for a new
 * pick.
 */
package com.EvmeVan.ui.practice;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.Attempt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The recap of a timed test. A test has no lesson or set: the header shows the estimated score,
 * the time allowed is each question's section time, and the test itself earns the points.
 */
public class TestRecapActivity extends PracticeRecapActivity {

    @Override
    protected void initHeader() {
        // A missing score shows as 0 in both the strength bar and the header.
        Integer score = getUserProgress().getScore();
        setStrengthProgress(score == null ? 0 : score);
        findViewById(R.id.regular_recap).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.recap_header_2)).setText(getString(R.string.test_recap_header, score == null ? 0 : score));
    }

    @Override
    protected void initButtons() {
        findViewById(R.id.next_set).setVisibility(View.GONE);
        findViewById(R.id.next_lesson).setVisibility(View.GONE);
    }

    @Override
    protected void calcExceptionTime(int totalDuration) {
        int allowed = 0;
        for (Attempt attempt : attempts) {
            Question question = attempt.question.get();
            Section section = question == null ? null : question.section.get();
            if (section != null && section.duration.getValue() != null) {
                allowed += section.duration.getValue();
            }
        }
        // Overtime is in seconds and shown as m:ss, so 125 seconds over gives "2:05"; at or under
        // the allowed time the section stays hidden.
        int exception = totalDuration - allowed;
        if (exception > 0) {
            findViewById(R.id.exception_time_section).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.exception_time)).setText((exception / 60) + ":"
                    + String.format("%02d", exception % 60) + " " + getString(R.string.time_exception));
        }
    }

    /** A first test earns FINISHED_TEST; a test of questions answered before, TEST_REDONE. */
    @Override
    protected int showSessionPointsAnimations(ArrayList<PointsEvent> events, ArrayList<String> uuidList, int delay) {
        HashMap<Question.SourceType, HashMap<String, Integer>> solved = getUserProgress().getSolvedQuestionIds();
        boolean redone = false;
        Set<String> seen = new HashSet<>();
        for (Attempt attempt : attempts) {
            HashMap<String, Integer> ids = solved.get(Question.SourceType.StandardTest);
            String id = attempt.question.getId();
            Integer times = ids == null ? null : ids.get(id);
            // A question counts toward a redo when its standard-test solve count is above 1; seen
            // makes each id count once.
            if (times != null && times > 1 && seen.add(id)) {
                redone = true;
            }
        }
        PointsEvent.PointsEvents type = redone ? PointsEvent.PointsEvents.TEST_REDONE : PointsEvent.PointsEvents.FINISHED_TEST;
        // get(0) needs a PointsEvent row for the chosen type.
        PointsEvent event = PointsEvent.table.getBy(PointsEvent.table.getFields().event, type.ordinal()).get(0);
        events.add(event);
        // A redone test carries no session uuid.
        uuidList.add(redone ? null : getIntent().getStringExtra(EXTRA_SESSION_UUID));
        showCurrentPointsAnimation(getString(redone ? R.string.test_redone : R.string.finished_test), event.points.getValue(), delay);
        // The next animation starts 2000 ms later.
        return delay + 2000;
    }

    @Override
    public void redoQuestions(View view) {
        startActivity(new Intent(this, TestIntroActivity.class));
        finish();
    }
}
