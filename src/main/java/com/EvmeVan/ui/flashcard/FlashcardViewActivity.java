package com.EvmeVan.ui.flashcard;

import android.os.Bundle;

import com.EvmeVan.db.content.Flashcard;

import java.util.ArrayList;

/**
 * The flashcards of a question, opened from its review (extra_flashcard_ids). Only a look: no
 * lesson, no recap, no points; the last card closes the screen.
 */
public class FlashcardViewActivity extends FlashcardsActivity {

    public static final String EXTRA_FLASHCARD_IDS = "extra_flashcard_ids";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String[] ids = getIntent().getStringArrayExtra(EXTRA_FLASHCARD_IDS);
        super.onCreate(savedInstanceState);
        if (ids == null || ids.length == 0) {
            finish();
        }
    }

    @Override
    protected void loadFlashcards() {
        String[] ids = getIntent().getStringArrayExtra(EXTRA_FLASHCARD_IDS);
        flashcards = ids == null ? new ArrayList<Flashcard>() : Flashcard.table.getByIds(ids);
    }

    @Override
    protected void initLessonSection() {
    }

    @Override
    protected void goToNextPage() {
        finish();
    }
}
