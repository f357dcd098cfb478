/*
 * Entry screen of the school matcher: one button opens the questions, the other the results, and
 * both finish this screen. The labels and visibility are worked out again in each onResume, so
 * they reflect progress made on other screens.
 */
package com.EvmeVan.ui.recommendationtool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.user.User;
import com.EvmeVan.user.UserProfileProgress;

/**
 * The school matcher's first screen: start (or continue) the questions, or, once the matcher
 * found a school, see the results again.
 */
public class SchoolMatcherStartActivity extends LtgActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_matcher_start);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // update() runs first so isStartedSchoolMatcher reads the current progress.
        UserProfileProgress.getInstance().update();
        ((Button) findViewById(R.id.start_button)).setText(UserProfileProgress.getInstance().isStartedSchoolMatcher()
                ? R.string.school_matcher_continue : R.string.school_matcher_start);
        // The results button shows only when the user has a recommended school with a non-null id.
        boolean hasResult = User.singleton.get().recommended_school.getId() != null;
        findViewById(R.id.results_button).setVisibility(hasResult ? View.VISIBLE : View.GONE);
    }

    public void startQuestions(View view) {
        startActivity(new Intent(this, SchoolMatcherQuestionsActivity.class));
        finish();
    }

    public void showResults(View view) {
        startActivity(new Intent(this, SchoolMatcherResultActivity.class));
        finish();
    }
}
