/*
 * Runs a practice session over the user's bookmarked questions on top of
 * PracticeQuestionsActivity. loadQuestions turns each bookmark row into a question id and fetches
 * all of those questions in one lookup. The action bar shows a "current / total" title. When the
 * session ends, BookmarkedQuestionsRecapActivity opens for the session of the first attempt. The
 * menu is kept so later indicator updates can retitle it, and updates that arrive before the menu
 * exists skip the title.
 */
package com.EvmeVan.ui.practice;

import android.content.Intent;
import android.view.Menu;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.BookmarkedQuestion;

import java.util.ArrayList;

public class BookmarkedQuestionsActivity extends PracticeQuestionsActivity {
	
	private Menu actionBarMenu;
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		actionBarMenu = menu;
		actionBarMenu.findItem(R.id.question_indicator).setVisible(true);
		
		// Index 0 with previous -1 marks the first question with none before it, so the title
		// reads "1 / 5" for five questions as soon as the menu exists.
		this.updateQuestionIndicator(0, -1);
		
		return true;
	}
	

	@Override
	protected ArrayList<Question> loadQuestions() {
		ArrayList<BookmarkedQuestion> questions = BookmarkedQuestion.table.getAll();
		String[] questionIds = new String[questions.size()];
		for(int i = 0; i < questionIds.length; i++) {
			// The ids are turned into strings because getByIds takes a String array.
			questionIds[i] = questions.get(i).question.getId().toString();
		}
		return Question.table.getByIds(questionIds);
	}

	
	@Override
    protected void goToNextPage() {
        Intent myIntent = new Intent(this, BookmarkedQuestionsRecapActivity.class);
        // The recap finds the session through the first attempt's uuid, so at least one attempt
        // must exist here.
        myIntent.putExtra("extra_session_uuid", attempts.get(0).source_session_uuid.getValue());
        startActivity(myIntent);

        // Finishing keeps Back from returning to the completed questions.
        this.finish();
    }
	
	
	@Override
	protected void initQuestionIndicator() {
		super.initQuestionIndicator();
		
		/* have the progress bar not show points */
		PracticeProgressBar questionsProgressBar = (PracticeProgressBar) findViewById(R.id.questions_progress);
		questionsProgressBar.showPoints(false);
	}
	
	
	@Override
	protected void updateQuestionIndicator(int currQuestionIndex, int prevQuestionIndex) {
		super.updateQuestionIndicator(currQuestionIndex, prevQuestionIndex);
		
		if (actionBarMenu != null) {
			//1-based number of the current question for display
			int questionIndex = currQuestionIndex + 1;
			actionBarMenu.findItem(R.id.question_indicator).setTitle(questionIndex + " / " + questionViews.size());
		}
	}
	
}
