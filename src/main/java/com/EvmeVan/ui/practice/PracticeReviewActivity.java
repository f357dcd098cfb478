/*
 * Replays a finished practice session read-only. loadQuestions reads the session uuid from the
 * launching intent, loads that session's attempts and their questions in the same order, and
 * initQuestionViews pairs each question with the attempt at the same index. The parent hooks that
 * would record selections, eliminations, events or new attempts are overridden to do nothing, and
 * the JS interface ignores answer gestures except opening flashcards. Each index reached through
 * setNextQuestion is collected, and finish returns the count. The report button queues an HTML
 * email about the current question in the Email table.
 */
package com.EvmeVan.ui.practice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.Email;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.flashcard.FlashcardViewActivity;
import com.EvmeVan.util.LtgUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

public class PracticeReviewActivity extends PracticeQuestionsActivity {

	/**
	 * Captured in onCreateOptionsMenu so showTotalDuration can retitle the duration item later.
	 */
	private Menu actionBarMenu;
	/**
	 * A set, so a revisited question counts once: moving to 1, back to 0, then to 1 again leaves
	 * {1, 0}, size 2. It starts empty, and only setNextQuestion adds to it.
	 */
	private HashSet<Integer> questionsReviewedIndexes = new HashSet<Integer>();
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	/* the home button acts as done */
	        	this.finish();
	        	result = true;
	        	break;
        	
        	default:
        		result = super.onOptionsItemSelected(item);
	    }
	    
	    return result;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stored before calling super, so anything the parent runs while building the menu already
		// finds it.
		actionBarMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Only the review screen reveals the report button.
		findViewById(R.id.report_button).setVisibility(View.VISIBLE);
	}
	
	
    /**
     * Builds a dialog with a hint and a free-text box. Its report button stays disabled until the
     * box has text. getButton only returns the button once the dialog is shown, so the initial
     * disable comes after show().
     */
    public void reportButtonClick(View v) {
    	/* create a dialog box to show options for reporting */
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.report_title));
        
        /* create layout to fill the dialog box */
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		
		/* hint in report pop up */
		TextView hint = new TextView(this);
		hint.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		hint.setText(getResources().getString(R.string.report_hint));
		int hintPadding = LtgUtilities.convertToPixels(5);
		hint.setPadding(hintPadding, hintPadding, hintPadding, hintPadding);
		hint.setTextColor(getResources().getColor(R.color.gray));
		
		/* textbox for custom reports */
		final EditText messageText = new EditText(this);
		messageText.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		/* add hint to layout */
		ll.addView(hint);
		/* add message text to layout */
		ll.addView(messageText);
		
		/* set layout in dialog */
        builder.setView(ll);
        
        builder.setIcon(R.drawable.ic_flag);
        
        /* report */
        builder.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	/* create subject/content, question id and name*/
                User user = User.singleton.get();
            	// Lowercased with Locale.ENGLISH so the case mapping does not depend on the
            	// device's language.
            	String fromEmail = (user.first_name + "." + user.last_name + "@practice-mail.example").toLowerCase(Locale.ENGLISH);
            	String toEmail = "info@practice-mail.example";
        		String subject = getResources().getString(R.string.email_report_title);
        		// Read when report is pressed, so it describes the question on screen at that
        		// moment.
        		Question question = attempts.get(questionIndex).question.get();
        		/* start the html */
        		StringBuilder html = new StringBuilder();
        		html.append("<h4><b>Name:</b> "+ user.first_name.getValue() + " " + user.last_name.getValue());
        		html.append("<br><b>Email:</b> "+ User.singleton.get().email.getValue());
        		html.append("<br><b>Test:</b> " +  getResources().getString(R.string.test_name));
        		html.append("<br><b>Section name:</b> " + question.section.get().title.translate());
        		// The lesson line is added only when the question belongs to a question set.
        		if (question.question_set.getId() != null) {
        			html.append("<br>Lesson name: " + question.question_set.get().lesson.get().title.translate());
        		}
        		html.append("<br><b>Question ID:</b> " + question.getId().toString());
        		// The stored platform value is an ordinal into the PLATFORM enum.
        		html.append("<br><b>Platform:</b> " + User.PLATFORM.values()[User.singleton.get().platform_last_logged_in.getValue()].name());
        		
        		// If the package lookup fails, only the version line is left out and the report
        		// still goes ahead.
        		try {
        			html.append("<br><b>Version:</b> " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        		} catch (PackageManager.NameNotFoundException e) {
        			e.printStackTrace();
        		}
        		html.append("<br><b>Device:</b> " + Build.BRAND + " " + Build.MODEL);
        		
        		// Month/day/year with a 24-hour time in the US locale, converted to the "EST" zone
        		// so every report uses the same clock.
        		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
        		sdf.setTimeZone(TimeZone.getTimeZone("EST"));
        		html.append("<br><b>Date:</b> " + sdf.format(new Date()) + " EST");
        		// The typed message is appended as-is after the header block.
        		html.append("</h4><br>" + messageText.getText().toString());
        		
        		/* create and add an email */
        		Email email = new Email();
        		email.from_email.set(fromEmail);
        		email.to_email.set(toEmail);
        		email.subject.set(subject);
        		email.html.set(html.toString());
        		// Flushed right after adding so the email row is written before the toast confirms
        		// it.
        		Email.table.add(email);
        		Email.table.flush();
        		// The application context is used for the toast because the dialog is closing.
        		Toast.makeText(LtgApp.getInstance(), getResources().getString(R.string.report_success), Toast.LENGTH_SHORT).show();
            }
        });
 
        /* don't report */
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int whichButton) {
        		/* dismiss the dialog and don't report */
        		dialog.dismiss();
        	}
        });

        /* create the alert dialog to set traits before showing */
        final AlertDialog alertDialog = builder.create();
      
        /* do not report if no message */
        messageText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Follows the text length on every change, so clearing the box disables reporting
				// again.
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
        
        /* if touch outside, just dismiss */
        alertDialog.setCanceledOnTouchOutside(true);
        
		/* show the alert dialog with changed traits */
        alertDialog.show();
 
        /* don't report if nothing is entered in text box */
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }
	
	
	@Override
	protected ArrayList<Question> loadQuestions() {
		String sessionID = getIntent().getStringExtra("extra_session_uuid");
		// The attempts field is filled here and read by initQuestionViews, initQuestionIndicator,
		// showTotalDuration and updatePassageSection, so this load must run before them.
		attempts = Attempt.table.getBy(Attempt.table.getFields().source_session_uuid, sessionID);
		
		ArrayList<Question> questions = new ArrayList<Question>();
		for (Attempt attempt: attempts) {
			// Built in attempt order, so question i and attempt i always refer to the same item.
			questions.add(attempt.question.get());
		}
		
		return questions;
	}
	
	
	/**
	 * This override, updateSelections and sendQuestionEvents are empty so that reviewing never
	 * changes stored attempts or sends events.
	 */
	@Override
	protected void finishAttempt(Attempt attempt) {
		/* do not want to update anything, since just pressing through */
	}
	
	
	@Override
	protected void updateSelections(Attempt attempt, QuestionView questionView) {
		/* do not want to update anything, since just pressing through */
	}
    
    
    @Override
    protected void sendQuestionEvents() {
    	/* do not send any events because only reviewing */
    }
	
	
	@Override
	protected void initPassage(ArrayList<Question> questions) {
		super.initPassage(questions);
		
		// Every passage starts closed, whatever the parent set up.
		for (int i = 0; i < isPassageOpen.length; i++) {
			isPassageOpen[i] = false;
		}
	}
	
	
	@Override
	protected void initLoader() {
		// Shows the content at full opacity and hides the countdown instead of running the
		// parent's loader.
		findViewById(R.id.practice_container).setAlpha(1);
		findViewById(R.id.countdown).setVisibility(View.GONE);		
	}
	
	
	@Override
	protected void showTotalDuration(Menu menu) {
		// Shows the current question's recorded duration in seconds as mm:ss. For example, 125
		// gives "02:05". It writes to the stored actionBarMenu, not to the menu argument.
		int current = attempts.get(questionIndex).duration.getValue();
		String time = String.format("%02d", current/60) + ":" + String.format("%02d", (current%60));
		
		actionBarMenu.findItem(R.id.practice_duration).setTitle(time);
	}
	
	
	@Override
	protected void initQuestionIndicator() {
		super.initQuestionIndicator();
		
		/* show it in 'debrief' format */
		PracticeProgressBar questionsProgressBar = (PracticeProgressBar) findViewById(R.id.questions_progress);
        // Debrief mode colours each point by whether its attempt was answered and correct.
        questionsProgressBar.setDebrief(attempts);
	}
	
	
	@Override
	protected void showCurrentBigButton() {
		// Submit and finish never apply when reviewing.
		findViewById(R.id.submit_button).setVisibility(View.GONE);
    	findViewById(R.id.finish_practice_button).setVisibility(View.GONE);
    	
    	/* show the question button only while the passage is open */
        if (isPassageOpen[questionIndex]) {
			findViewById(R.id.question_button).setVisibility(View.VISIBLE);
        } else {
			findViewById(R.id.question_button).setVisibility(View.GONE);
        }
	}
	
	
	@Override
	protected void initQuestionViews(ArrayList<Question> questions) {
		for (int i = 0; i < questions.size(); i++) {
			// Question i is paired with attempt i, so the view can show that attempt's answers.
			QuestionView questionView = new QuestionReviewView(questions.get(i), attempts.get(i));
			// The index lets the interface look up this question's attempt, for example for its
			// flashcards.
			questionView.setQuestionJsInterface(new QuestionViewJsInterface(i));
			questionViews.add(questionView);
		}
	}
	
	
	/**
	 * Nothing is created, because the attempts loaded in loadQuestions are reused.
	 */
	@Override
	protected void createAttempts(ArrayList<Question> questions) {
		/* do nothing, because the attempts are loaded from the reviewed session */
	}
	
	
	@Override
	protected boolean isPracticeCanSwipe() {
		// Swiping is always allowed, since there is no answer to submit before moving on.
		return true;
	}
	
	
	@Override
	protected void showEliminationPopup() {
		/* do nothing, because stay in current state of elimination */
	}
	
	
	@Override
	protected void updatePassageSection() {
		// Uses the question from the current attempt, so the button matches whether that question
		// has a passage.
		Question currentQuestion = attempts.get(questionIndex).question.get();
		
        if (currentQuestion.passage.getId() != null) {
        	findViewById(R.id.question_button).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.question_button).setVisibility(View.GONE);
        }
        
        // Called after the button is set, so the parent's passage handling runs with it already
        // shown or hidden.
        super.updatePassageSection();
	}
	
	
	@Override
	protected void setNextQuestion(int sectionModifier) {
		/* overriding to keep track of questions reviewed */
		super.setNextQuestion(sectionModifier);
		
		// Read after super runs, so this records the index moved to, not the one left.
		questionsReviewedIndexes.add(questionIndex);
	}
	
	
	@Override
	public void finish() {
		/* set the results of the activity to number questioned reviewed */
		Intent returnIntent = new Intent();
		// The caller gets the number of distinct questions moved to in this session.
		returnIntent.putExtra("num_questions_reviewed", questionsReviewedIndexes.size());
		setResult(RESULT_OK, returnIntent);
		
        /* end the activity */
        super.finish();
	}
	
	
	@Override
	protected void initTopBar() {
		// The title reads "done" because the home button finishes the review.
		getActionBar().setTitle(getResources().getString(R.string.done));
	}
	
    
    // JS INTERFACE
    
    public class QuestionViewJsInterface extends PracticeQuestionsActivity.QuestionJsInterface {
    	
		/**
		 * Each view gets its own instance, and index picks which attempt the callbacks use.
		 */
		public QuestionViewJsInterface(int index) {
			super(index);
		}
		
		
		@Override
		public void startSwipeAnswer() {
			/* do not allow elimination */
		}
		
		
		@Override
		public void endSwipeAnswer() {
			/* do not allow elimination */
		}

		
		@Override
		public void selectAnswer(String answer) {
			/* do not allow selection */
		}
		
		
		@Override
		public void eliminateAnswer(String answer) {
			/* do not allow elimination */
		}
		
		
		@Override
		public void reinstateAnswer(String answer) {
			/* do not allow elimination */
		}
	    
	    
	    @Override
	    public void startLongPress() {
	    	/* do not allow long press */
	    }
	
	    
	    @Override
	    public void endLongPress() {
	    	/* do not allow long press */
	    }
	    
	    
        @Override
        public void goToFlashcards() {
            Intent myIntent = new Intent(PracticeReviewActivity.this, FlashcardViewActivity.class);
            
            // Uses this interface's own index, so the flashcards belong to the question whose view
            // made the call.
            String[] flashcardIds = attempts.get(index).question.get().flashcards.getIds();
            myIntent.putExtra("extra_flashcard_ids", flashcardIds);
            
            startActivity(myIntent);
        }
	}
}
