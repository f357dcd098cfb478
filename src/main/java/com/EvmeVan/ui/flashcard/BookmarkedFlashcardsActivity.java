/*
 * Shows every row of the bookmark table as the inherited swipeable deck, looking up the flashcards
 * those rows point to. The lesson header step is skipped, and finishing the deck opens the
 * bookmarked recap screen with the studied and total card counts.
 */
package com.EvmeVan.ui.flashcard;

import android.content.Intent;

import com.EvmeVan.db.content.Flashcard;
import com.EvmeVan.db.user.BookmarkedFlashcard;

import java.util.ArrayList;

/**
 * The activity that shows the bookmarked flashcards as a series of swipeable cards
 */
public class BookmarkedFlashcardsActivity extends FlashcardsActivity {

	@Override
	protected void loadFlashcards() {
		ArrayList<BookmarkedFlashcard> bookmarkedFlashcards = BookmarkedFlashcard.table.getAll();
		
		// The ids are gathered as strings so that one getByIds call can fetch all the cards at
		// once.
		String[] flashcardIds = new String[bookmarkedFlashcards.size()];
		for (int i = 0; i < flashcardIds.length; i++) {
			flashcardIds[i] = bookmarkedFlashcards.get(i).flashcard.getId().toString();
		}
		
		flashcards = Flashcard.table.getByIds(flashcardIds);
	}
		
	@Override
	protected void initLessonSection() {}

	@Override
	protected void goToNextPage() {
		// Go to the recap screen
		Intent intent = new Intent(this, BookmarkedFlashcardsRecapActivity.class);
		// studiedCards holds the indexes of flipped cards, so a card flipped twice counts once.
		// For example, flipping card 0 twice and card 2 once gives 2.
		intent.putExtra(FlashcardsRecapActivity.EXTRA_NUM_STUDIED_FLASHCARDS, studiedCards.size());
		intent.putExtra(FlashcardsRecapActivity.EXTRA_NUM_FLASHCARDS, flashcards.size());
		startActivity(intent);
		// Finishing the deck keeps Back on the recap screen from returning to it.
		finish();	
	}
}
