/*
 * Drives the flashcard screens under Robolectric and checks what each one stores, starts and
 * shows. Each test seeds a user with returningUser, builds an activity from an intent and calls
 * settle between steps. It follows the flow from screen to screen by reading the intent that
 * nextStarted returns and building that screen in turn. The deck helper reaches the swipe
 * CardContainer, where clicking the selected view flips a card and dismissTop moves past it. The
 * recap checks then compare intent extras, table sizes and points totals against the cards flipped
 * and bookmarked.
 */
package com.EvmeVan.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.AppTest;
import com.EvmeVan.R;
import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.content.Flashcard;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.TheoryLearned;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.flashcard.BookmarkedFlashcardsActivity;
import com.EvmeVan.ui.flashcard.BookmarkedFlashcardsRecapActivity;
import com.EvmeVan.ui.flashcard.FlashcardViewActivity;
import com.EvmeVan.ui.flashcard.FlashcardsActivity;
import com.EvmeVan.ui.flashcard.FlashcardsRecapActivity;
import com.EvmeVan.ui.flashcard.FlashcradOverlayActivity;
import com.EvmeVan.ui.flashcard.swipecards.view.CardContainer;
import com.EvmeVan.user.UserProgress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J32-J36: a lesson's flashcards, the recap, bookmarked cards, cards from a review, the tip. */
public class FlashcardsTest extends AppTest {

    /**
     * Casts the view with id layoutview to the swipe deck. BookmarkedFlashcardsActivity and
     * FlashcardViewActivity are passed in here too, so both are FlashcardsActivity subtypes that
     * share this layout id.
     */
    private static CardContainer deck(FlashcardsActivity activity) {
        return (CardContainer) activity.findViewById(R.id.layoutview);
    }

    /** A flashcards recap offers to redo the cards, and none of the questions recap's buttons. */
    private static void assertOnlyFlashcardButtons(FlashcardsRecapActivity recap) {
        // isShown is true only when the view and all its ancestors are visible, so a button hidden
        // through a parent counts as not shown. BookmarkedFlashcardsRecapActivity is passed here
        // as well, so it is a FlashcardsRecapActivity subtype.
        assertTrue(recap.findViewById(R.id.redo_flashcards).isShown());
        assertFalse(recap.findViewById(R.id.debrief_button).isShown());
        assertFalse(recap.findViewById(R.id.redo_practice).isShown());
    }

    @Test
    public void studyingALessonsCardsUnlocksItsPracticeAndEarnsPoints() throws Exception {
        returningUser();
        Lesson lesson = Lesson.table.getById("/api/v1/lesson/2");
        // The same intent is reused for the second study at the end, so both opens target this
        // lesson.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlashcardsActivity.class).putExtra("extra_lesson_id", "/api/v1/lesson/2");
        FlashcardsActivity cards = Robolectric.buildActivity(FlashcardsActivity.class, intent).setup().get();
        settle(300);
        // the first open counts the theory as learned
        assertEquals(1, TheoryLearned.table.getBy(lesson).size());
        assertTrue(UserProgress.getInstance().isLearned(lesson));
        // The local theory row exists at once, but the server copy arrives later, so this polls
        // until the server holds exactly one theorylearned object.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.objects("theorylearned").size() == 1;
            }
        });
        // the tip shows on the first study only
        assertEquals(FlashcradOverlayActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The flag reads true after the first study; the second open at the end then starts no
        // activity at all.
        assertTrue(LocalStorage.getInstance().getBoolean("flashcard_show_overlay"));

        CardContainer deck = deck(cards);
        // The lesson has three cards, and the deck begins at position 0.
        assertEquals(3, deck.getAdapter().getCount());
        assertEquals(0, deck.getTopPosition());
        // flip the first card twice (it counts once) and bookmark it; leave the second unflipped
        deck.getSelectedView().performClick();
        // The second click flips the same card back, but the studied count below still counts this
        // card once.
        deck.getSelectedView().performClick();
        cards.onOptionsItemSelected(new RoboMenuItem(R.id.bookmark));
        // Whatever its flag, each dismissTop moves the deck on by one card. The second card is
        // dismissed without ever being flipped.
        deck.dismissTop(true);
        deck.dismissTop(false);
        deck.getSelectedView().performClick();
        cards.onOptionsItemSelected(new RoboMenuItem(R.id.bookmark));
        // Bookmarking and then unbookmarking the third card leaves no row, so only the first
        // card's bookmark remains.
        cards.onOptionsItemSelected(new RoboMenuItem(R.id.unbookmark));
        deck.dismissTop(true);
        // Dismissing the last card starts the recap.
        Intent recapIntent = nextStarted();
        assertEquals(FlashcardsRecapActivity.class.getName(), recapIntent.getComponent().getClassName());
        // Cards one and three were flipped and card two was not, giving 2 studied of 3; the double
        // flip of card one adds nothing.
        assertEquals(2, recapIntent.getIntExtra("num_studied_flashcards", 0));
        assertEquals(3, recapIntent.getIntExtra("num_flashcards", 0));
        assertEquals(1, BookmarkedFlashcard.table.getSize());
        assertEquals("/api/v1/flashcard/4", BookmarkedFlashcard.table.getAll().get(0).flashcard.getId());

        int before = PointsSystem.getInstance().getTotalPoints();
        FlashcardsRecapActivity recap = Robolectric.buildActivity(FlashcardsRecapActivity.class, recapIntent).setup().get();
        settle(1000);
        // The point values are read from the PointsEvent rows rather than written as numbers, so
        // the sum below follows whatever the content defines.
        int studied = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.FLASHCARDS_STUDIED.ordinal()).get(0).points.getValue();
        int finished = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.FINISHED_FLASHCARD.ordinal()).get(0).points.getValue();
        // Each studied card earns the studied value once and the finished deck earns one finished
        // value: with 2 cards studied, the total rises by 2 × studied + finished.
        assertEquals(before + 2 * studied + finished, PointsSystem.getInstance().getTotalPoints());
        assertEquals("2", ((TextView) recap.findViewById(R.id.num_studied)).getText().toString());
        // Cuts the points recap short, and the settle lets the detail row take its final text.
        recap.stopPointsRecap(recap.findViewById(R.id.stop_points_recap));
        settle(500);
        android.view.ViewGroup studiedRow = (android.view.ViewGroup) recap.findViewById(R.id.recap_flashcards_details);
        StringBuilder studiedText = new StringBuilder();
        // The row is split over several TextViews, so their texts are joined before they are
        // compared with you_studied, then "2/3 ", then flashcards.
        for (int i = 0; i < studiedRow.getChildCount(); i++) studiedText.append(((TextView) studiedRow.getChildAt(i)).getText());
        assertEquals(recap.getString(R.string.you_studied) + "2/3 " + recap.getString(R.string.flashcards), studiedText.toString());
        assertOnlyFlashcardButtons(recap);

        // a second study shows no tip and writes no second theory row
        Robolectric.buildActivity(FlashcardsActivity.class, intent).setup();
        settle(300);
        // The table still holds one theory row in total, so the second open of the same lesson
        // wrote none.
        assertEquals(1, TheoryLearned.table.getSize());
        // Reads the application's started-activity queue directly; null means neither the tip nor
        // anything else was started.
        assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void bookmarkedFlashcardsAreStudiedWithTheirRecap() throws Exception {
        returningUser();
        // Two bookmarks are seeded, cards 1 and 7, so the bookmark deck holds two cards.
        BookmarkedFlashcard.table.add(new BookmarkedFlashcard(Flashcard.table.getById("/api/v1/flashcard/1")));
        BookmarkedFlashcard.table.add(new BookmarkedFlashcard(Flashcard.table.getById("/api/v1/flashcard/7")));
        // Setting the flag gives the state a first study leaves, so no tip is expected and
        // nextStarted below returns the recap.
        LocalStorage.getInstance().set("flashcard_show_overlay", true);
        BookmarkedFlashcardsActivity cards = Robolectric.buildActivity(BookmarkedFlashcardsActivity.class).setup().get();
        settle(300);
        CardContainer deck = deck(cards);
        assertEquals(2, deck.getAdapter().getCount());
        // Only the first card is flipped before both are dismissed, so the recap shows 1 studied.
        deck.getSelectedView().performClick();
        deck.dismissTop(true);
        deck.dismissTop(true);
        Intent recapIntent = nextStarted();
        assertEquals(BookmarkedFlashcardsRecapActivity.class.getName(), recapIntent.getComponent().getClassName());
        BookmarkedFlashcardsRecapActivity recap = Robolectric.buildActivity(BookmarkedFlashcardsRecapActivity.class, recapIntent).setup().get();
        settle(1000);
        assertEquals("1", ((TextView) recap.findViewById(R.id.num_studied)).getText().toString());
        recap.stopPointsRecap(recap.findViewById(R.id.stop_points_recap));
        settle(500);
        assertOnlyFlashcardButtons(recap);
        // Points for the session leave at least one audit row.
        assertTrue(PointsAudit.table.getSize() > 0);
    }

    @Test
    public void reviewOpensTheQuestionsCardsAndNothingWithoutIds() throws Exception {
        returningUser();
        // The cards are named by id in an array extra, in the order 5 then 2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlashcardViewActivity.class)
                .putExtra("extra_flashcard_ids", new String[]{"/api/v1/flashcard/5", "/api/v1/flashcard/2"});
        FlashcardViewActivity view = Robolectric.buildActivity(FlashcardViewActivity.class, intent).setup().get();
        settle(300);
        CardContainer deck = deck(view);
        assertEquals(2, deck.getAdapter().getCount());
        // Dismissing both cards ends the deck; the settle gives the screen time to finish itself.
        deck.dismissTop(true);
        deck.dismissTop(true);
        settle(700);
        assertTrue(view.isFinishing());
        // Viewing cards this way records no learned theory.
        assertEquals(0, TheoryLearned.table.getSize());

        // With no ids extra, the activity is already finishing right after setup.
        FlashcardViewActivity empty = Robolectric.buildActivity(FlashcardViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FlashcardViewActivity.class)).setup().get();
        assertTrue(empty.isFinishing());
    }
}
