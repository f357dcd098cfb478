package com.EvmeVan.ui.flashcard;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.PracticeRecapActivity;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;

/**
 * The activity that shows the results of studying flashcards
 */
public class FlashcardsRecapActivity extends PracticeRecapActivity {

	/**
	 * This key differs from FlashcardsActivity.EXTRA_LESSON_ID. The redo button maps one to the
	 * other.
	 */
	public static final String EXTRA_LESSON_ID = "lesson_id";
	public static final String EXTRA_NUM_STUDIED_FLASHCARDS = "num_studied_flashcards";
    public static final String EXTRA_NUM_FLASHCARDS = "num_flashcards";
    
	@Override
	protected void initPointsRecap() {
		//No ActionBar on the points recap view
		getActionBar().hide();
		
		//Change the copy in the header
		((TextView) findViewById(R.id.nice_job)).setText(getString(R.string.nice_progress));
		((TextView) findViewById(R.id.you_got_text)).setText(getString(R.string.you_studied));
        ((TextView) findViewById(R.id.correct_title)).setText(getString(R.string.flashcards));
        
        // Counts default to 0 when the extras are missing.
        final int numStudiedFlashcards = getIntent().getIntExtra(EXTRA_NUM_STUDIED_FLASHCARDS, 0);
        final int numFlashcards = getIntent().getIntExtra(EXTRA_NUM_FLASHCARDS, 0);
        ((TextView) findViewById(R.id.points_num_correct)).setText(numStudiedFlashcards+"/"+numFlashcards);
        
        //Start the animations with a slight delay
        new Handler().postDelayed(new Runnable() {  
            @Override
            public void run() {
        		//Play the animations only if they should
        		if (showPointsRecapAnimations) {
        	        //Show the nice job only if the result is at least 80%
        	        if (((double) numStudiedFlashcards / (double) numFlashcards) >= 0.80) {
        	        	LtgUtilities.showView(findViewById(R.id.nice_job), 1000);
        	        }
        	        
        	        //Show the number studied
        	        findViewById(R.id.num_correct_section).setVisibility(View.VISIBLE);
        	        
        	        //Animate text moving up
        	        final int offsetYfromTop = LtgUtilities.convertToPixels(30);
        	        LtgUtilities.moveView(findViewById(R.id.num_correct_section), 0, 0, 0, offsetYfromTop, 1000, new LtgUtilities.LtgCallback() {
        				
        				@Override
        				public void done() {
        					//After the animation, set the view in the final position
        					findViewById(R.id.num_correct_section).setTranslationY(offsetYfromTop);
        				}
        			});
        	        
        	        //Animate up the gray circles WITHOUT FADE OUT animation
        	        final int offsetYfromBottom = LtgUtilities.convertToPixels(200);
        	        LtgUtilities.moveView(findViewById(R.id.points_circles), 0, 0, offsetYfromBottom, 0, 1000);
        	        
        	        //And right at the end, animate the blue circle animation appearing
        	        //Delay with first animations so it doesn't look like two happening in the same time
        	        ///// BLUE CIRCLE ANIMATION ///
        	        new Handler().postDelayed(new Runnable() {  
        	            @Override
        	            public void run() {
        	            	//Get and show imageview
        			        ImageView img = (ImageView) findViewById(R.id.points_animation);
        			        img.setVisibility(View.VISIBLE);
        			        //Get the drawable, which has been compiled to an AnimationDrawable object.
        			        AnimationDrawable animation = (AnimationDrawable) img.getDrawable();
        			        //Start the animation
        			        animation.start();
        	            }
        	        }, 600);
        	        
        	        //Play the sound of the blue circles being added
        	        new Handler().postDelayed(new Runnable() {  
        	            @Override
        	            public void run() {
        	            	playCircleSound();
        	            }
        	        }, 300);
        	    }
        		
        		//Show the animations for each of the points awarded for these flashcards
        		showPointsAnimations();
        	}
        }, 600);
	}
	
	@Override
	protected void showPointsAnimations() {
		ArrayList<PointsEvent> events = new ArrayList<>();
		
		// Each step adds 2000 ms. With studied cards, the finished animation starts at 2000 and
		// finishPointsAnimations runs at 4000. Without them, these become 0 and 2000.
		int delay = showFlashcardsStudiedPointsAnimations(events, 0);
		
		//Show the points awarded for finished flashcards and record them
		delay = showFinishedFlashcardPointsAnimations(events, delay);
		
		//Add points from all animations/events
		PointsEvent[] eventsArray = new PointsEvent[events.size()];
		events.toArray(eventsArray);
		
		// All events are recorded in one call after the animations are scheduled.
		PointsSystem.getInstance().addPointsEvents(eventsArray, null);
		
		//After the last one end the animations
		new Handler().postDelayed(new Runnable() {  
			@Override
			public void run() {
				if (showPointsRecapAnimations) {
					finishPointsAnimations();
				}
			}
		}, delay);
	}
	
	@Override
	protected void finishPointsAnimations() {
		//Show the ActionBar for the first time
		getActionBar().show();
		
		// points_recap is set to GONE only after the 300 ms switch completes.
		LtgUtilities.switchViews(findViewById(R.id.points_recap), findViewById(R.id.score_recap), 300, new LtgUtilities.LtgCallback() {
			
			@Override
			public void done() {
				//Remove the points recap from the flow
				findViewById(R.id.points_recap).setVisibility(View.GONE);
				
				//Reload the user points into local variables
				updateUserPoints(true);			
			}
		});	
	}
	
	/**
	 * Show the points awarded for studying(flipping) flashcards
	 * @param events the list the awarded points events are added to
	 * @param delay the delay before this animation starts
	 * @return the total current delay for visualizing the animations
	 */
	protected int showFlashcardsStudiedPointsAnimations(ArrayList<PointsEvent> events, int delay) {
        //Show the points awarded for studying flashcards
		int numStudiedFlashcards = getIntent().getIntExtra(EXTRA_NUM_STUDIED_FLASHCARDS, 0);
    	if (numStudiedFlashcards > 0) {
			int numPoints = 0;
    		for (int i = 0; i < numStudiedFlashcards; i++) {
    			// The same FLASHCARDS_STUDIED event is fetched and added once per studied card.
    			// For example, 5 cards at 10 points each give 50. A row for this event must exist,
    			// or get(0) throws.
    			PointsEvent pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.FLASHCARDS_STUDIED.ordinal()).get(0);
    			events.add(pointsEvent);
    			numPoints += pointsEvent.points.getValue().intValue();
    		}
	        
			showCurrentPointsAnimation(getString(R.string.flashcards_studied), numPoints, delay);
    		delay += 2000;
    	}
    	
    	return delay;
	}
	
	/**
	 * Show the points awarded when the flashcard finishes
	 * @param events the list the awarded points event is added to
	 * @param delay the delay before this animation starts
	 * 
	 * @return the total current delay for visualizing the animations
	 */
	protected int showFinishedFlashcardPointsAnimations(ArrayList<PointsEvent> events, int delay) {
		// Awarded once per recap, however many cards were studied. A FINISHED_FLASHCARD row must
		// exist.
		PointsEvent pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.FINISHED_FLASHCARD.ordinal()).get(0);
		showCurrentPointsAnimation(getString(R.string.finished_flashcard), pointsEvent.points.getValue().intValue(), delay);
		events.add(pointsEvent);
		
		return delay + 2000;
	}
	
	@Override
	protected void initHeader() {
		findViewById(R.id.flashcards_recap).setVisibility(View.VISIBLE);
		findViewById(R.id.strength_progress).setVisibility(View.GONE); //No strength progress here
		
		String lessonId = getIntent().getStringExtra(EXTRA_LESSON_ID);
		Lesson lesson = Lesson.table.getById(lessonId);
		
	    String header = String.format(getResources().getString(R.string.recap_header_text), lesson.title.translate());
	    ((TextView) findViewById(R.id.recap_header_text)).setText(header);
	}

	@Override
	protected void loadAttempts(Bundle savedInstanceState) {} //Not needed here

	@Override
	protected void initButtons() {
        findViewById(R.id.redo_flashcards).setVisibility(View.VISIBLE);
        
        findViewById(R.id.redo_flashcards).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FlashcardsRecapActivity.this, FlashcardsActivity.class);
        		// Copies the id from this activity's key to the key FlashcardsActivity reads.
        		intent.putExtra(FlashcardsActivity.EXTRA_LESSON_ID, getIntent().getStringExtra(FlashcardsRecapActivity.EXTRA_LESSON_ID));
                startActivity(intent);
                
                finish();
            }
        });
        
        //And the start practice or the continue learning button
        String lessonId = getIntent().getStringExtra(EXTRA_LESSON_ID);
		Lesson lesson = Lesson.table.getById(lessonId);
		// Only the first question set of the lesson is offered for practice.
		final ArrayList<QuestionSet> questionSets = QuestionSet.table.getBy(lesson);
        if (questionSets.size() > 0) {
        	//Show the start practice button
            final QuestionSet questionSet = questionSets.get(0);
            
        	findViewById(R.id.start_practice).setVisibility(View.VISIBLE);
        	
        	findViewById(R.id.start_practice).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FlashcardsRecapActivity.this, PracticeQuestionsActivity.class);
		            intent.putExtra("question_set", questionSet);
					startActivity(intent);
					
					finish();
				}
			});
        } else {
        	//Show the continue learning button
        	findViewById(R.id.go_next_lesson).setVisibility(View.VISIBLE);
        	
        	// When the lesson has no question sets, continuing just closes the recap.
        	findViewById(R.id.go_next_lesson).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();	
				}
			});
        }
	}

	@Override
	protected void initDetails() {
		findViewById(R.id.recap_details).setVisibility(View.GONE);
		
		findViewById(R.id.recap_flashcards_details).setVisibility(View.VISIBLE);
		
		// Boxed so toString can be used when setting the text.
		Integer numStudiedFlashcards = getIntent().getIntExtra(EXTRA_NUM_STUDIED_FLASHCARDS, 0);
		Integer numFlashcards = getIntent().getIntExtra(EXTRA_NUM_FLASHCARDS, 0);
		
		((TextView) findViewById(R.id.num_studied)).setText(numStudiedFlashcards.toString());
		((TextView) findViewById(R.id.num_flashcards)).setText("/"+numFlashcards.toString()+" ");
	}
}
