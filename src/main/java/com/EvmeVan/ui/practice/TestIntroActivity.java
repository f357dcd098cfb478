/*
 * Shows the chosen number of questions with an estimated time, lets the number move in steps of 5,
 * and starts a TestActivity with the ids of a fresh pick. The count comes from LocalStorage and is
 * written back only when a test starts. pickQuestions is called both for the estimate and in
 * startTest, drawing anew each time.
 */
package com.EvmeVan.ui.practice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Sets up a timed test: how many questions (remembered for next time) and the time it takes.
 * Start picks that many standard-test questions, spread over the sections by their share of
 * the test, and opens the test.
 */
public class TestIntroActivity extends LtgActivity {

    static final String NUMBER_OF_QUESTIONS = "test_default_number_of_questions";
    static final int DEFAULT_NUMBER_OF_QUESTIONS = 10;
    static final int STEP = 5;

    private int numberOfQuestions;
    private Random random = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_intro);
        numberOfQuestions = LocalStorage.getInstance().getInteger(NUMBER_OF_QUESTIONS, DEFAULT_NUMBER_OF_QUESTIONS);
        showNumber();
    }

    private void showNumber() {
        ((TextView) findViewById(R.id.num_questions)).setText(String.valueOf(numberOfQuestions));
        // The estimate sums the section duration of each picked question and rounds up to whole
        // minutes, so 61 seconds shows as 2.
        int seconds = 0;
        for (Question question : pickQuestions()) {
            Section section = question.section.get();
            if (section != null && section.duration.getValue() != null) seconds += section.duration.getValue();
        }
        ((TextView) findViewById(R.id.test_time)).setText(getString(R.string.test_time, (seconds + 59) / 60));
    }

    public void moreQuestions(View view) {
        // There is no upper bound here; pickQuestions returns fewer questions when fewer exist.
        numberOfQuestions += STEP;
        showNumber();
    }

    public void fewerQuestions(View view) {
        // Never goes below STEP: from 10 one tap gives 5, and a second tap keeps 5.
        numberOfQuestions = Math.max(STEP, numberOfQuestions - STEP);
        showNumber();
    }

    /**
     * Up to numberOfQuestions standard-test questions: each section gets its test_percentage
     * share (rounded), the rest is filled from any section; the picks within a section are random.
     */
    ArrayList<Question> pickQuestions() {
        ArrayList<Question> all = Question.table.getBy(Question.table.getFields().source_type, Question.SourceType.StandardTest.ordinal());
        ArrayList<Question> picked = new ArrayList<>();
        for (Section section : Section.table.getAll()) {
            Integer percentage = section.test_percentage.getValue();
            // The share rounds half up, so 10 questions at 35% gives 3.5 and then 4; a null
            // percentage gives 0.
            int share = Math.round(numberOfQuestions * (percentage == null ? 0 : percentage) / 100f);
            List<Question> pool = new ArrayList<>();
            for (Question question : all) {
                if (section.getId().getValue().equals(question.section.getId())) pool.add(question);
            }
            Collections.shuffle(pool, random);
            // A section with fewer questions than its share gives all it has.
            picked.addAll(pool.subList(0, Math.min(share, pool.size())));
        }
        // Questions not yet picked are shuffled and fill the list up to numberOfQuestions.
        ArrayList<Question> rest = new ArrayList<>(all);
        rest.removeAll(picked);
        Collections.shuffle(rest, random);
        for (Question question : rest) {
            if (picked.size() >= numberOfQuestions) break;
            picked.add(question);
        }
        while (picked.size() > numberOfQuestions) picked.remove(picked.size() - 1);
        // Rounded shares can sum past numberOfQuestions, for example three sections at 35% of 10
        // give 4 each; the trim drops the extra picks from the end.
        return picked;
    }

    public void startTest(View view) {
        ArrayList<Question> questions = pickQuestions();
        // With no standard-test questions, nothing is stored and the intro stays open.
        if (questions.isEmpty()) {
            Toast.makeText(this, R.string.no_test_questions, Toast.LENGTH_SHORT).show();
            return;
        }
        LocalStorage.getInstance().set(NUMBER_OF_QUESTIONS, numberOfQuestions);
        String[] ids = new String[questions.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = questions.get(i).getId().getValue();
        }
        Intent intent = new Intent(this, TestActivity.class);
        intent.putExtra(TestActivity.EXTRA_QUESTION_IDS, ids);
        startActivity(intent);
        finish();
    }
}
