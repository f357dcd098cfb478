package com.EvmeVan.ui.flashcard;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Concept;
import com.EvmeVan.db.content.Flashcard;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.db.user.TheoryLearned;
import com.EvmeVan.ui.flashcard.swipecards.model.CardModel;
import com.EvmeVan.ui.flashcard.swipecards.view.CardContainer;
import com.EvmeVan.ui.flashcard.swipecards.view.SimpleCardStackAdapter;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * The activity that shows a series of swipeable flashcards
 * on which the user can like or dislike and bookmark any card
 */
public class FlashcardsActivity extends LtgActivity {

    public static final String EXTRA_LESSON_ID = "extra_lesson_id";
    
    private CardContainer mCardContainer;
    
    private Menu actionBarMenu;
    
	protected ArrayList<Flashcard> flashcards;
	
	public TextToSpeech textToSpeech;
	
	//used to track which card you are on.
	public int index = 0;
	// number of flashcards
	public int flashcardsSize = 0;
	/**
     * The adapter holding the stack of flashcard cards
     */
    public SimpleCardStackAdapter adapter = new SimpleCardStackAdapter(this);
    
    /**
     * Indices of the cards flipped at least once. Its size is sent to the recap as the studied
     * count.
     */
    protected HashSet<Integer> studiedCards = new HashSet<Integer>();
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.flashcards, menu);
        
        actionBarMenu = menu;
        
        // Relies on flashcards being loaded in onCreate. With an empty list both bookmark items
        // are hidden, so neither bookmark action can run.
        if (flashcards.size() > 0) {
        	//Populate the menu with the correct button (depending on whether the flashcard is bookmarked)
            showIfBookmarked();
        } else {
        	//Hide bookmark when no flashcards for the lesson
        	actionBarMenu.findItem(R.id.bookmark).setVisible(false);
        	actionBarMenu.findItem(R.id.unbookmark).setVisible(false);
        }
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true; //all cases are handled in here so return true by default
    	
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home) {
        	finish();
		} else if (id == R.id.bookmark) {
        	/**
        	 * BOOKMARK FLASHCARDS
        	 * front end:  After pressing the icon, we should render a toast stating, ‘Adding to bookmarks’ 
        	 *             and hide the 'Bookmark Card' button and show the ‘Un-bookmark’ button
        	 * back end:   Set is_bookmarked to true for flashcard and set client creation date flag
        	 */
			bookmarkFlashcard();
			
			// Exactly one of bookmark and unbookmark stays visible at a time.
			actionBarMenu.findItem(R.id.bookmark).setVisible(false);
        	actionBarMenu.findItem(R.id.unbookmark).setVisible(true);
			
        } else if (id == R.id.unbookmark) {
        	/**
        	 * REMOVE FLASHCARD FROM BOOKMARKS
        	 * front end: Should hide the ‘Unbookmark’ button and show the ‘Bookmark button’ 
        	 * back end:  Set is_bookmarked to false for flashcard and set the client creation date flag 
        	 */
        	unbookmarkFlashcard();
        	
        	
        	actionBarMenu.findItem(R.id.bookmark).setVisible(true);
        	actionBarMenu.findItem(R.id.unbookmark).setVisible(false);
        } else {
            handled = super.onOptionsItemSelected(item);
            
        }

        return handled;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashcards); 
        
        getActionBar().setTitle(getResources().getString(R.string.end));
        
        //Load flashcards
        loadFlashcards();
        
        //Initialize the lesson section in the header
        initLessonSection();
        
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int status) {
				// The UK locale is set only when the engine did not report ERROR.
				if (status != TextToSpeech.ERROR)
					textToSpeech.setLanguage(Locale.UK);
			}
		});
        
        // Card height depends on the measured height of lesson_name, which is only known after
        // layout. The listener removes itself at the end, so cards are built once and not again on
        // every layout pass.
        findViewById(R.id.lesson_name).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        	@Override
			public void onGlobalLayout() {
	            mCardContainer = (CardContainer) findViewById(R.id.layoutview);
	            
	            final Resources res = getResources();
	            flashcardsSize = flashcards.size();
	            
	            for (Flashcard flashcard : flashcards) {
	            	String body = LtgUtilities.getLatexFromImages(LtgUtilities.safeHtml(flashcard.body.translate()+"<br><br>"));
	            	
	            	Concept concept = Concept.table.getById(flashcard.concept.getId());
	            	String title = concept.title.translate();
	            	
	            	 // Create a point object to hold the size
	                Display display = getWindowManager().getDefaultDisplay();
	                Point size = new Point();
	                display.getSize(size);
	
	                TypedValue tv = new TypedValue();
	                // Used only when the theme does not resolve actionBarSize.
	                int actionBarHeight = LtgUtilities.convertToPixels(48);
	                if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
	                {
	                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
	                }
	                
	                // Set a size for the card
	        		int allotedHeight = size.y - actionBarHeight - findViewById(R.id.lesson_name).getHeight() - LtgUtilities.convertToPixels(20);
	                
	            	CardModel card = new CardModel(title, body, concept.is_core.getValue(), ResourcesCompat.getDrawable(res, R.drawable.picture1, null), allotedHeight); 
	            	
		            card.setOnCardDimissedListener(new CardModel.OnCardDimissedListener() {
		                @Override
		                public void onLike() {
		                	
		                	index++;
		                	
		            	     // index equals flashcardsSize only after the last card is swiped. The
		            	     // recap opens 500 ms later; otherwise the bookmark buttons are
		            	     // refreshed for the card now on top.
		            	     if(flashcardsSize == index ){
		            	    	 //Because the last card has been completed, move to the recap page after a delay
		            	    	 Handler handler = new Handler(); 
		            	         handler.postDelayed(new Runnable() { 
		            	              public void run() { 
		            	            	  goToNextPage();
		            	         }}, 500); 
		            	     } else {
		            	    	 //Update the bookmark buttons for the next card
		            	    	 showIfBookmarked();
		            	    }
		            	     
		                    Log.i("Swipeable Cards","I like the card");
		                    
		                    new AnalyticsEvent("Flashcards")
		        				.set("Button Type", "Swipe right")
		        				.send();
		                }

		                @Override
		                public void onDislike() {
		                            index++;
		            	     if(flashcardsSize == index ){
		            	    	 //Because the last card has been completed, move to the recap page after a delay
		            	    	 Handler handler = new Handler(); 
		            	         handler.postDelayed(new Runnable() { 
		            	              public void run() { 
		            	            	  goToNextPage();
		            	         }}, 500); 
		            	     } else {
		            	    	 //Update the bookmark buttons for the next card
		            	    	 showIfBookmarked();
		            	    }
		            	     
		                    Log.i("Swipeable Cards","I dislike the card");
		                    
		                    new AnalyticsEvent("Flashcards")
		        				.set("Button Type", "Swipe left")
		        				.send();
		                }
		            });
	                
		            adapter.add(card);
	            }

	            // Track studied cards
            	adapter.setOnFlipCard(new SimpleCardStackAdapter.OnFlipCard() {
					@Override
					public void onFlip() {
						// Stores the index of the card showing when it is flipped. Flipping the
						// same card twice still counts once, because this is a set.
						studiedCards.add(index);
					}
				});
	            
            	mCardContainer.setAdapter(adapter);
            	
				// We don't want this anymore
				findViewById(R.id.lesson_name).getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
        });
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
        
        LtgUtilities.showOverlayImage(R.drawable.overlay_flash_cards, "flashcard_show_overlay", this);
    }
    
    /**
     * Go to the next page
     */
    protected void goToNextPage() {
    	// Go to the recap screen  
		Intent intent = new Intent(this, FlashcardsRecapActivity.class);
		// The lesson id is passed through so the recap can show the lesson title and redo the same
		// lesson. finish() keeps the flashcards off the back stack.
		String lessonId = getIntent().getStringExtra(EXTRA_LESSON_ID);
		intent.putExtra(FlashcardsRecapActivity.EXTRA_LESSON_ID, lessonId);
		intent.putExtra(FlashcardsRecapActivity.EXTRA_NUM_STUDIED_FLASHCARDS, studiedCards.size());
		intent.putExtra(FlashcardsRecapActivity.EXTRA_NUM_FLASHCARDS, flashcards.size());
		startActivity(intent);
		finish();	
    }
    
    /**
     * Load the flashcards of the lesson given in the intent.
     */
    protected void loadFlashcards() {
    	//Get the lesson out from the intent
		String lessonId = getIntent().getStringExtra(EXTRA_LESSON_ID);
		Lesson lesson = Lesson.table.getById(lessonId);
        flashcards = Flashcard.table.getBy(lesson);
    }
    
    /**
     * Initialize the section with the lesson name
     */
    protected void initLessonSection() {
        //Get the lesson out from the intent
		String lessonId = getIntent().getStringExtra(EXTRA_LESSON_ID);
		Lesson lesson = Lesson.table.getById(lessonId);
        String lessonName = lesson.title.translate();
        
        ((TextView) findViewById(R.id.lesson_name)).setText(lessonName);
        
      //Check if the lesson theory page has been learned
        if (TheoryLearned.table.getBy(lesson).size() == 0) {
        	TheoryLearned.table.add(new TheoryLearned(lesson));
        	TheoryLearned.table.flush();
        	
        	//Update the points 
        	getUserProgress().updateTheoryLearned();
        }
    }
    
    /**
     * Show or hide the bookmark/unbookmark buttons
     */
    protected void showIfBookmarked() {
		// Does nothing once index has passed the last card, for example after the final swipe.
		if (flashcards != null && flashcards.size() > 0 && index <= flashcards.size() - 1) {
			Flashcard currentFlashcard = flashcards.get(index);
			
			if (BookmarkedFlashcard.table.getBy(currentFlashcard).size() != 0) {
				actionBarMenu.findItem(R.id.bookmark).setVisible(false);
	        	actionBarMenu.findItem(R.id.unbookmark).setVisible(true);
			} else {
				actionBarMenu.findItem(R.id.bookmark).setVisible(true);
	        	actionBarMenu.findItem(R.id.unbookmark).setVisible(false);
			}
		}
    }
    
    /**
     * Bookmark a flashcard
     */
    public void bookmarkFlashcard() {
    	// Requires index to be a valid position in flashcards.
    	Flashcard currentFlashcard = flashcards.get(index);
    	
    	ArrayList<BookmarkedFlashcard> bookmarkedFlashcards = BookmarkedFlashcard.table.getBy(currentFlashcard);
    	// Reuses the first existing row for this flashcard instead of adding a second one.
    	if (bookmarkedFlashcards.size() > 0) {
    		BookmarkedFlashcard bookmarkedFlashcard = bookmarkedFlashcards.get(0);
    		
    		bookmarkedFlashcard.is_bookmarked.set(true);
    		bookmarkedFlashcard.client_creation_date.set(LtgUtilities.getUtcDate());
    		bookmarkedFlashcard.device_uuid.set(LtgApp.ANDROID_UID);
    		
    		BookmarkedFlashcard.table.save(bookmarkedFlashcard);
    	} else {
    		BookmarkedFlashcard bookmarkedFlashcard = new BookmarkedFlashcard(currentFlashcard);
    		bookmarkedFlashcard.is_bookmarked.set(true);
    		bookmarkedFlashcard.client_creation_date.set(LtgUtilities.getUtcDate());
    		bookmarkedFlashcard.device_uuid.set(LtgApp.ANDROID_UID);
    		
    		BookmarkedFlashcard.table.add(bookmarkedFlashcard);
    	}
    	
    	Toast.makeText(this, getResources().getString(R.string.adding_to_bookmarks), Toast.LENGTH_SHORT).show();
    	
    	new AnalyticsEvent("Flashcards")
			.set("Button Type", "Bookmark")
			.send();
    }
    
    /**
     * Unbookmark a flashcard
     */
    public void unbookmarkFlashcard() {
    	Flashcard currentFlashcard = flashcards.get(index);
    	
    	ArrayList<BookmarkedFlashcard> bookmarkedFlashcards = BookmarkedFlashcard.table.getBy(currentFlashcard);
    	// The row is kept and marked not bookmarked instead of being removed. When no row exists,
    	// no data changes, but the analytics event is still sent.
    	if (bookmarkedFlashcards.size() > 0) {
    		BookmarkedFlashcard bookmarkedFlashcard = bookmarkedFlashcards.get(0);
    		
    		bookmarkedFlashcard.is_bookmarked.set(false);
    		bookmarkedFlashcard.client_creation_date.set(LtgUtilities.getUtcDate());
    		bookmarkedFlashcard.device_uuid.set(LtgApp.ANDROID_UID);
    		
    		BookmarkedFlashcard.table.save(bookmarkedFlashcard);
    	}
    	
    	new AnalyticsEvent("Flashcards")
			.set("Button Type", "Unbookmark")
			.send();
    }
    
	@Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Bookmark rows added or saved during this activity are flushed here, after
    	// super.onDestroy.
    	BookmarkedFlashcard.table.flush();
    }
}
