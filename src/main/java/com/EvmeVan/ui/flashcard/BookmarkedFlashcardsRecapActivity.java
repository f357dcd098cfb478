/*
 * Recap for the bookmarked deck. It reuses the flashcard recap layout, but uses fixed header text
 * in place of the lesson title and hides strength progress. The redo button appears only while the
 * bookmark table has rows.
 */
package com.EvmeVan.ui.flashcard;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.user.BookmarkedFlashcard;

public class BookmarkedFlashcardsRecapActivity extends FlashcardsRecapActivity {

	@Override
	protected void initHeader() {
		findViewById(R.id.flashcards_recap).setVisibility(View.VISIBLE);
		findViewById(R.id.strength_progress).setVisibility(View.GONE); //No strength progress here
		
		// The intent from the bookmarked deck carries no lesson id, so the header cannot be built
		// from a lesson title as it is in the parent.
		String header = getResources().getString(R.string.recap_bookmarked_flashcards_text);
		((TextView) findViewById(R.id.recap_header_text)).setText(header);
	}
	
	/**
	 * The table is read when the recap is built, so bookmarks added during the deck that just
	 * ended are counted.
	 */
	@Override
	protected void initButtons() {
		//If there are any bookmarked flashcards, show the redo button, otherwise nothing
		if (BookmarkedFlashcard.table.getAll().size() > 0) {
	        findViewById(R.id.redo_flashcards).setVisibility(View.VISIBLE);
	
	        findViewById(R.id.redo_flashcards).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // No extras are needed because the bookmarked deck loads its cards from the
	                // table and not from the intent.
	                Intent intent = new Intent(BookmarkedFlashcardsRecapActivity.this, BookmarkedFlashcardsActivity.class);
	                startActivity(intent);
	                
	                finish();
	            }
	        });
		}
	}
}
