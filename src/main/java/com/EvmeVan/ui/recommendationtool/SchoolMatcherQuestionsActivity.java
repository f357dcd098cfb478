/*
 * Steps through the QUESTIONS fragments one per screen, starting at the first one not finished.
 * Next confirms the current fragment, sends its events, adds points only if it was not finished
 * before, and flushes the user tables before showing the following question. After the last
 * question it opens the results and closes itself. The index and question fields always describe
 * the fragment now on screen; showInfo and the quit paths read them.
 */
package com.EvmeVan.ui.recommendationtool;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserExtraInfo;

/**
 * The school matcher's 16 questions, one at a time. Next stores the answer (with its points the
 * first time) and goes on; after the last question the results show. It opens at the first
 * question not answered yet.
 */
public class SchoolMatcherQuestionsActivity extends LtgActivity {

    /**
     * The order here is the order shown; the title's "n of total" count uses its length (16).
     */
    static final Class<?>[] QUESTIONS = {
            SchoolMatcherS1Q1Fragment.class, SchoolMatcherS1Q2Fragment.class, SchoolMatcherS1Q3Fragment.class,
            SchoolMatcherS1Q4Fragment.class, SchoolMatcherS2Q1Fragment.class, SchoolMatcherS2Q2Fragment.class,
            SchoolMatcherS2Q3Fragment.class, SchoolMatcherS2Q4Fragment.class, SchoolMatcherS2Q5Fragment.class,
            SchoolMatcherS2Q6Fragment.class, SchoolMatcherS3Q1Fragment.class, SchoolMatcherS3Q2Fragment.class,
            SchoolMatcherS3Q3Fragment.class, SchoolMatcherS3Q4Fragment.class, SchoolMatcherS3Q5Fragment.class,
            SchoolMatcherS3Q6Fragment.class};

    /**
     * Position in QUESTIONS of the question on screen; nextQuestion adds one to it.
     */
    private int index;
    private SchoolMatcherQuestionFragment question;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_matcher_questions);
        // start at the first question without an answer
        int first = 0;
        // The scan stops at the last index even if every question is finished, so the last
        // question shows rather than running past the array. For example, with the first three
        // finished it opens index 3, the fourth question.
        while (first < QUESTIONS.length - 1 && create(first).isFinished()) {
            first++;
        }
        showQuestion(first);
    }

    /**
     * Builds a fresh fragment by reflection, so each class needs a public no-argument constructor;
     * a failure becomes an IllegalStateException.
     */
    private static SchoolMatcherQuestionFragment create(int position) {
        try {
            return (SchoolMatcherQuestionFragment) QUESTIONS[position].newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void showQuestion(int position) {
        index = position;
        question = create(position);
        View next = findViewById(R.id.next_button);
        // a question answered before keeps its answer, so Next shows at once
        boolean answered = question.isFinished();
        // An unanswered question starts with Next disabled and invisible; INVISIBLE keeps its
        // space in the layout so nothing shifts when it appears.
        next.setEnabled(answered);
        next.setVisibility(answered ? View.VISIBLE : View.INVISIBLE);
        // Index 0 passes 1 and 16 to the format string.
        setTitle(getString(R.string.school_matcher_question, position + 1, QUESTIONS.length));
        getSupportFragmentManager().beginTransaction().replace(R.id.question_container, question).commit();
    }

    public void nextQuestion(View view) {
        // Read before confirm() so that points are added only when the question was not finished
        // before this press; changing an earlier answer stores it without adding its points again.
        boolean wasDone = question.isFinished();
        question.confirm();
        question.sendEvents();
        if (!wasDone) {
            question.addPoints();
        }
        // Both tables are flushed on every step, so answers are stored even if the user leaves
        // before the end.
        UserExtraInfo.table.flush();
        User.singleton.getTable().flush();
        if (index + 1 < QUESTIONS.length) {
            showQuestion(index + 1);
        } else {
            // The activity finishes after opening the results, so Back does not return to the last
            // question.
            startActivity(new Intent(this, SchoolMatcherResultActivity.class));
            finish();
        }
    }

    public void showInfo(View view) {
        new AlertDialog.Builder(this).setMessage(question.getQuestionInfoText())
                .setPositiveButton(R.string.choice_ok, null).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Only the toolbar's home item counts as quitting; any other item is handled by the
            // superclass alone.
            question.sendQuitEvents();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        question.sendQuitEvents();
        super.onBackPressed();
    }
}
