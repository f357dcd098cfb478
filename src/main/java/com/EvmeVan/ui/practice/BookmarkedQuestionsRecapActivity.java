package com.EvmeVan.ui.practice;

import android.content.Intent;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.BookmarkedQuestion;

import java.util.ArrayList;

/**
 * Recap after a bookmarked-questions practice: custom header, no point animations, and redo
 * restarts the bookmark practice.
 */
public class BookmarkedQuestionsRecapActivity extends TestRecapActivity {
	

	/**
	 * Replaces the header without calling super: shows the bookmarks panel and hides the strength
	 * bar.
	 */
	@Override
	protected void initHeader() {
		findViewById(R.id.bookmarks_recap).setVisibility(View.VISIBLE);
		findViewById(R.id.strength_progress).setVisibility(View.GONE);
	}
	
	
	@Override
	protected void initButtons() {
		super.initButtons();
		// redo_questions below takes the place of the regular redo
		findViewById(R.id.redo_practice).setVisibility(View.GONE);
		
		/* redo questions only works if there are questions in bookmarks */
		if (BookmarkedQuestion.table.getAll().size() > 0){
			findViewById(R.id.redo_questions).setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override
	public void redoQuestions(View v) {
		// Starts a new bookmark practice and finishes the recap so it leaves the back stack.
		Intent myIntent = new Intent(this, BookmarkedQuestionsActivity.class);
	    startActivity(myIntent);
	    
	    /* finish the activity */
	    this.finish();
	}
	

	/**
	 * when in bookmarked questions recap, do not show point animations
	 */
	@Override
	protected int showSessionPointsAnimations(ArrayList<PointsEvent> events, ArrayList<String> recs, int clicks) {
		// Returns the click count unchanged and draws nothing.
		return clicks;
	}

}
