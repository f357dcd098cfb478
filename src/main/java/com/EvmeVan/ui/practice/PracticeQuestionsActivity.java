/*
 * Runs a timed practice session over the questions of the question set passed in the launching
 * intent, creating one Attempt per question and recording answers, eliminations and the seconds
 * spent on each. After a ready–set–go countdown, the user moves through a pager of question web
 * views, either by swiping or by pressing submit, depending on a resource flag. Only the current
 * question and up to two neighbours on each side stay loaded, and each page's loader hides once
 * its web view, MathJax rendering and passage (including computed line numbers) are all ready. A
 * one-second clock chain charges time to the current attempt and counts down the section time
 * shown in the action bar. Finishing saves attempts and eliminations on a background thread and
 * opens the recap screen.
 */
package com.EvmeVan.ui.practice;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Passage;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.db.user.Elimination;
import com.EvmeVan.ui.view.LoaderDialog;
import com.EvmeVan.ui.view.LtgScrollView;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.ui.view.TextDrawable;
import com.EvmeVan.util.LtgUtilities;
import com.EvmeVan.util.SelectorDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PracticeQuestionsActivity extends LtgActivity {

	public static final String EVENT_PRACTICE_CATEGORY = "Practice";
	public static final String ATTEMPT_BUNDLE_NAME = "attempt";
	public static final String ELIMINATION_BUNDLE_NAME = "elimination";
	public static final String EXTRA_QUESTION_SET = "question_set";
	
	/**
	 * Number of neighbouring questions on each side of the current one that are kept loaded; all
	 * others are cleared and show their loader.
	 */
	protected static final Integer OFFSET_LOADED_QUESTIONS = 2;
	
	protected Handler handler = new Handler();
	/** The pending tick of the duration clock; a new chain replaces it, so one clock runs. */
	private Runnable durationClock;
	
	/**
	 * Pre-inflated page views, one per question and in question order; the pager adapter reuses
	 * them rather than inflating pages itself.
	 */
	protected ArrayList<View> questionContainerViews = new ArrayList<View>();
	protected ArrayList<QuestionView> questionViews = new ArrayList<QuestionView>();
	/**
	 * Attempts, question views, container views and the per-question arrays below all share the
	 * same index, which is the question's position in the set.
	 */
	protected ArrayList<Attempt> attempts = new ArrayList<Attempt>();
	/**
	 * Append-only log of eliminations and reinstatements across all questions; it is saved with
	 * the instance state and replayed onto reloaded question views.
	 */
	protected ArrayList<Elimination> eliminations = new ArrayList<Elimination>();
	
	protected SelectorDialog endDialog;
	protected LoaderDialog calculatingLoader;
	/**
	 * While true the duration clock stops charging time; it is set by pausing, by opening the end
	 * dialog and by the home button.
	 */
	protected boolean isPaused = false;
	protected int questionIndex = 0;
	protected XrayFragment xrayFragment;
	/**
	 * Null until the question's MathJax reports "begin"; false while rendering; true after "end".
	 * Null counts as not ready.
	 */
	protected Boolean[] isMathJaxReady;
	protected Boolean[] isPassageReady;
	/**
	 * Last line count seen while a passage lays out. It is used to wait until two successive
	 * layouts agree before adding line numbers.
	 */
	protected Integer[] passageLineCount;
	/**
	 * Null until the question is first shown; after that, true while its passage covers the
	 * question.
	 */
	protected Boolean[] isPassageOpen;
	/**
	 * Countdown phase: 0 before start, 1 to 3 while ready/set/go show, and 4 once the overlay is
	 * gone and timing may begin.
	 */
	protected Integer countdownStep = 0;
	/**
	 * Seconds left across all sections. It can go negative, in which case the action bar shows the
	 * overrun in red.
	 */
	protected int totalDurationRemained = 0;
	protected int totalDuration = 0;
	private QuestionSet questionSet;
	private Menu actionBarMenu;
	private boolean isPracticeFinished = false;
	private boolean isSwipePopupShown = false;
	private boolean isPracticeStart = false;
	private final String PASSAGE_BASE_ID = "12";
	
	/**
	 * Runs after onCreate, so actionBarMenu is null until here; that is why setNextQuestion checks
	 * it before updating the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.practice, menu);
		actionBarMenu = menu;
		// The stored flag picks which of the two menu items is visible. The clock item shows when
		// the timer is hidden, and tapping either item swaps them.
		boolean hidePracticeTimer = getLocalStorage().getBoolean("hide_practice_timer");
		actionBarMenu.findItem(R.id.practice_clock).setVisible(hidePracticeTimer);
		actionBarMenu.findItem(R.id.practice_duration).setVisible(!hidePracticeTimer);
		showTotalDuration(actionBarMenu);
		showIfBookmarked();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isCalled = true;
		// Opening the end dialog also pauses timing; dismissing the dialog clears the pause
		// through its dismiss listener.
		if(item.getItemId() == android.R.id.home) {
			endDialog.show((View) findViewById(android.R.id.home).getParent());
			isPaused = true;
		} else if(item.getItemId() == R.id.practice_clock) {
			new AnalyticsEvent("Questions Buttons")
				.set("Button Type", "Switch Clock")
				.send();
			getLocalStorage().set("hide_practice_timer", false);
			actionBarMenu.findItem(R.id.practice_clock).setVisible(false);
			actionBarMenu.findItem(R.id.practice_duration).setVisible(true);
		} else if(item.getItemId() == R.id.practice_duration) {
			new AnalyticsEvent("Questions Buttons")
				.set("Button Type", "Switch Clock")
				.send();
			getLocalStorage().set("hide_practice_timer", true);
			actionBarMenu.findItem(R.id.practice_clock).setVisible(true);
			actionBarMenu.findItem(R.id.practice_duration).setVisible(false);
		} else if(item.getItemId() == R.id.bookmark) {
			bookmarkQuestion();
			actionBarMenu.findItem(R.id.bookmark).setVisible(false);
			actionBarMenu.findItem(R.id.unbookmark).setVisible(true);
		} else if(item.getItemId() == R.id.unbookmark) {
			unbookmarkQuestion();
			actionBarMenu.findItem(R.id.bookmark).setVisible(true);
			actionBarMenu.findItem(R.id.unbookmark).setVisible(false);
		} else {
			isCalled = super.onOptionsItemSelected(item);
		}
		return isCalled;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_practice);
		
		// On recreation, saved attempts and eliminations replace the fresh lists. Each saved
		// duration is subtracted up front, so after calcTotalDuration adds the section time the
		// remaining time already excludes what was spent. For example, spent times of 30 and 20
		// seconds against 210 seconds of section time leave 160.
		if(savedInstanceState != null) {
			attempts = savedInstanceState.getParcelableArrayList(ATTEMPT_BUNDLE_NAME);
			eliminations = savedInstanceState.getParcelableArrayList(ELIMINATION_BUNDLE_NAME);
			if(attempts == null) attempts = new ArrayList<Attempt>();
			else for(Attempt attempt : attempts) totalDurationRemained -= attempt.duration.getValue();
			if(eliminations == null) eliminations = new ArrayList<Elimination>();
		}
		
		ArrayList<Question> questions = loadQuestions();
		
		calcTotalDuration(questions);
		initMathjax(questions);
		initPassage(questions);
		// Attempts are created only when none were restored, so a restored session keeps its
		// answers, durations and session uuid.
		if(attempts.size() <= 0) createAttempts(questions);
		initQuestionViews(questions);
		initQuestionIndicator();
		initXrayFragment(questions);
		initQuestionViewPager();
		initTopBar();
		initLoader();
		
		// Must run last, because it relies on the question views, pager containers, passage arrays
		// and x-ray fragment that the calls above set up.
		goToFirstQuestion();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(ATTEMPT_BUNDLE_NAME, attempts);
		outState.putParcelableArrayList(ELIMINATION_BUNDLE_NAME, eliminations);
	}
	
	/**
	 * When true, paging by swipe is allowed and answers are finished on page change. When false,
	 * paging is locked and only the submit button advances.
	 */
	protected boolean isPracticeCanSwipe() {
		return LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_practice_can_skip);
	}
	
	protected ArrayList<Question> loadQuestions() {
		questionSet = getIntent().getParcelableExtra(EXTRA_QUESTION_SET);
		return Question.table.getBy(questionSet);
	}
	
	/**
	 * Each question adds its section's full duration, with the duration cached per section id. For
	 * example, two questions in a 60-second section plus one in a 90-second section give 210
	 * seconds.
	 */
	protected void calcTotalDuration(ArrayList<Question> questions) {
		HashMap<String, Integer> sectionToDuration = new HashMap<String, Integer>();
		for(Question question : questions) {
			String sectionId = question.section.getId().toString();
			if(!sectionToDuration.containsKey(sectionId)) sectionToDuration.put(sectionId, question.section.get().duration.getValue());
			totalDurationRemained += sectionToDuration.get(sectionId);
		}
		totalDuration = totalDurationRemained;
	}

	protected void initMathjax(ArrayList<Question> questions) {
		isMathJaxReady = new Boolean[questions.size()];
	}
	
	protected void initPassage(ArrayList<Question> questions) {
		isPassageReady = new Boolean[questions.size()];
		passageLineCount = new Integer[questions.size()];
		isPassageOpen = new Boolean[questions.size()];
	}

	/**
	 * Builds one attempt per question, all sharing one new session uuid; the recap screen later
	 * uses that uuid to find this session.
	 */
	protected void createAttempts(ArrayList<Question> questions) {
		String sessionUuid = UUID.randomUUID().toString();
		for(Question question : questions) {
			Attempt attempt = new Attempt(question);
			attempt.source_session_uuid.set(sessionUuid);
			attempt.duration.set(0);
			if(questionSet != null) {
				attempt.question_set.setElement(questionSet);
				attempt.lesson.setId(questionSet.lesson.getId());
			}
			// The concept is linked only when the question has a primary flashcard id that also
			// resolves to a stored flashcard.
			if(question.primary_flashcard.getId() != null && question.primary_flashcard.get() != null) attempt.concept.setId(question.primary_flashcard.get().concept.getId());
			attempts.add(attempt);
		}
	}
	
	protected void initQuestionViews(ArrayList<Question> questions) {
		for(int i = 0; i < questions.size(); i++) {
			QuestionView questionView = new QuestionView(questions.get(i));
			// Each JS interface is bound to its question's index, so callbacks from a web view
			// update the matching attempt and arrays.
			questionView.setQuestionJsInterface(new QuestionJsInterface(i));
			questionView.setEliminable(true);
			questionViews.add(questionView);
		}
	}
	
	protected void initQuestionIndicator() {
		PracticeProgressBar questionsProgressBar = (PracticeProgressBar)findViewById(R.id.questions_progress);
		questionsProgressBar.setNumberQuestions(attempts.size());
		questionsProgressBar.showPoints(true);
	}
	
	protected void initTopBar() {
		getActionBar().setTitle(getResources().getString(R.string.end));
		initEndDialog();
	}
	
	protected void initLoader() {
		getActionBar().hide();
		showCountdown();
	}
	
	protected void goToFirstQuestion() {
		setNextQuestion(0);
		allowSubmit(false);
		loadQuestionViews();
	}
	
	/**
	 * The fragment is committed asynchronously, so its setup waits for the first global layout of
	 * the container.
	 */
	protected void initXrayFragment(ArrayList<Question> questions) {
		final FrameLayout flashcardSectionContainer = (FrameLayout)this.findViewById(R.id.xray_flashcard_container);
		final FrameLayout darkSection = (FrameLayout)this.findViewById(R.id.question_pager_frame);
		xrayFragment = XrayFragment.newInstance(questions);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.x_ray_container, xrayFragment);
		ft.commit();
		
		findViewById(R.id.x_ray_container).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            	xrayFragment.setQuestionsArgument(questionViews, flashcardSectionContainer, darkSection);
            	LtgUtilities.hideToBottom(findViewById(R.id.x_ray_container), 0);
            	// The listener removes itself, so the questions are handed over and the panel is
            	// hidden off-screen only once.
            	findViewById(R.id.x_ray_container).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            	updateXraySection();
            }
        });
	}
	
	/**
	 * Each question's web view is placed in its own inflated container before the adapter is set,
	 * because the adapter only hands out these existing views.
	 */
	protected void initQuestionViewPager() {
		LtgViewPager mPager = (LtgViewPager) findViewById(R.id.practice_questions_pager);
		
		for(QuestionView questionView : questionViews) {
			View view = getLayoutInflater().inflate(R.layout.component_question, mPager, false);
			((LtgScrollView)view.findViewById(R.id.web_view_container)).addView(questionView.getWebView());
			questionContainerViews.add(view);
		}
		mPager.setScrollDuration(600);
		mPager.setInterpolator(new DecelerateInterpolator());
		if(!isPracticeCanSwipe()) mPager.setPagingEnabled(false);
		// Keeps 5 pages alive on each side, so the pager does not destroy pages within the loaded
		// window; for example, neighbours up to 2 away are kept with room to spare.
		mPager.setOffscreenPageLimit(OFFSET_LOADED_QUESTIONS * 2 + 1);
		PagerAdapter mPagerAdapter = new QuestionViewPagerAdapter();
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if(isPracticeCanSwipe()) {
					setShowSwipePopup();
					// In swipe mode, leaving a page finishes its attempt. In submit mode,
					// submitClick has already done this before moving the pager.
					finishAttempt(attempts.get(questionIndex));
				} 
				setNextQuestion(position - questionIndex);
				loadQuestionViews();
			}
			@Override public void onPageScrollStateChanged(int state) {}
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		});
	}
	
	protected void setShowSwipePopup() {
		if(!isSwipePopupShown) {
			isSwipePopupShown = true;
			getLocalStorage().set("swipe_show_popup", true);
		}
	}
	
	/**
	 * Serves the fixed list of pre-inflated containers; saveState returns null, so the pager keeps
	 * no page state of its own.
	 */
	public class QuestionViewPagerAdapter extends PagerAdapter {
    	@Override public int getCount() { return questionViews.size(); }
    	
        @Override public Object instantiateItem(ViewGroup collection, int position) {
        	View questionView = questionContainerViews.get(position);
            collection.addView(questionView, 0);
            return questionView;
        }
        
        /**
         * Called each time a page becomes primary, letting the web view apply its after-move fix
         * once it is on screen.
         */
        @Override public void setPrimaryItem (View container, int position, Object object) {
        	questionViews.get(position).getWebView().applyAfterMoveFix();
        }

        @Override public void destroyItem(View arg0, int arg1, Object arg2) { ((ViewPager) arg0).removeView((View) arg2); }
        @Override public boolean isViewFromObject(View arg0, Object arg1) { return arg0 == arg1; }
		@Override public Parcelable saveState() { return null; }
    }
	
	/**
	 * Sets the stored flag at once, so the hint is not repeated in later sessions. The hint fades
	 * in after 1 second over 600 ms and fades out 3 seconds later.
	 */
	protected void showEliminationPopup() {
		getLocalStorage().set("eliminations_show_popup", true);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final View view = findViewById(R.id.eliminations_popup);
				LtgUtilities.showView(view, 600);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						LtgUtilities.hideView(view, 600);
					}
				}, 3000);
			}
		}, 1000);
	}
	
	protected void showUnEliminationPopup() {
		getLocalStorage().set("un_eliminations_show_popup", true);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final View view = findViewById(R.id.un_eliminations_popup);
				LtgUtilities.showView(view, 600);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						LtgUtilities.hideView(view, 600);
					}
				}, 3000);
			}
		}, 1000);
	}
	
	/**
	 * Unlike the other hints, this sets no flag; setShowSwipePopup records it only once the user
	 * actually swipes, so the hint returns each session until then.
	 */
	protected void showSwipePopup() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {				
				final View view = findViewById(R.id.swipe_popup);
				LtgUtilities.showView(view, 600);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						LtgUtilities.hideView(view, 600);
					}
				}, 3000);
			}
		}, 1000);
	}
	
	/**
	 * Each call advances countdownStep and schedules the next phase, so the calls chain. Step 0
	 * shows "ready" and waits 1000 ms. Steps 1 and 2 switch to "set" and "go" with 600 ms waits.
	 * Step 3 reveals the practice and finally sets the step to 4.
	 */
	private void showCountdown() {
		findViewById(R.id.countdown).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {} // Fake click listener. Prevent events from propagating.
		});
		
		int duration = 600;
		if(countdownStep == 0) {
			LtgUtilities.switchViews(findViewById(R.id.countdown_start), findViewById(R.id.countdown_ready));
			duration = 1000;
		}
		// The increment happens before the posted runnable runs, so the runnable sees the new
		// step: after the first call it sees 1 and switches ready to set.
		countdownStep++;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(countdownStep == 1) {
					LtgUtilities.switchViews(findViewById(R.id.countdown_ready), findViewById(R.id.countdown_set));
					showCountdown();
				} else if(countdownStep == 2) {
					LtgUtilities.switchViews(findViewById(R.id.countdown_set), findViewById(R.id.countdown_go));
					showCountdown();
				} else {
					LtgUtilities.switchViews(findViewById(R.id.countdown_go), findViewById(R.id.countdown_finish), new LtgUtilities.LtgCallback() {
						@Override
						public void done() {
							getActionBar().show();
							LtgUtilities.switchViews(findViewById(R.id.countdown), findViewById(R.id.practice_container), 600, new LtgUtilities.LtgCallback() {
								@Override
								public void done() {
									findViewById(R.id.countdown).setClickable(false);
									findViewById(R.id.countdown).setVisibility(View.GONE);
									// Step 4 is reached only after the overlay has been fully
									// removed, which is what isCountdownFinished checks before the
									// clock may count.
									countdownStep++;
								}
							});
						}
					});
				}
			}
		}, duration);
	}
	
	protected boolean isCountdownFinished() {
		return countdownStep == 4;
	}
	
	/**
	 * Toggles the x-ray panel for the current question; opening it highlights the button and logs
	 * an analytics event.
	 */
	public void xrayButtonClick(View view) {
		if(xrayFragment.isOpen()) {
			enableButton(R.id.xray_button);
			xrayFragment.close();
		} else {
			setSelectedButton(R.id.xray_button);
			xrayFragment.start(questionIndex);
			new AnalyticsEvent("Questions Buttons")
				.set("Button Type", "X-ray")
				.send();
		}
	}
	
	/**
	 * Loads questions within two of the current index, clamped to the list ends. For example,
	 * index 0 of 10 loads 0 to 2 and index 5 loads 3 to 7; every other question is cleared and its
	 * loader shown.
	 */
	protected void loadQuestionViews() {
		int startIndex = questionIndex - OFFSET_LOADED_QUESTIONS;
		int endIndex = questionIndex + OFFSET_LOADED_QUESTIONS;
		if(startIndex < 0) startIndex = 0;
		if(endIndex >= questionViews.size()) endIndex = questionViews.size() - 1;
		
		for(int i = 0; i < questionViews.size(); i++) {
			if(i < startIndex || i > endIndex) {
				questionViews.get(i).clear();
				startLoader(i);
			} else {
				final int index = i;
				final Attempt attempt = attempts.get(i);
				final QuestionView questionView = questionViews.get(i);
				// Skips views that are already loading or ready, so moving within the window does
				// not reload them.
				if(!(questionView.isLoading() || questionView.isReady())) {
					questionView.load(new LtgUtilities.LtgCallback() {
						@Override
						public void done() {
							updateSelections(attempt, questionView);
							tryStopLoader(index);
						}
					});
				}
				// Called for every question in the window, even ready ones; loadPassage itself
				// returns early through its ready path.
				loadPassage(i);
			}
		}
	}
	
	/**
	 * Reapplies state lost when a view was cleared: the chosen answer is marked again, and every
	 * logged elimination for this question is replayed in log order.
	 */
	protected void updateSelections(Attempt attempt, QuestionView questionView) {
		if(attempt.answer.getId() != null) {
			String choiceId = attempt.answer.getId();
			questionView.markAnswer(choiceId, true);
		}
		for(Elimination elimination : eliminations) {
			if(elimination.question.getId().equals(attempt.question.getId())) {
				questionView.eliminateAnswer(elimination.choice.getId().toString());
			}
		}
	}
	
	/**
	 * The index must be updated first, because the menu, the indicator, the clock and the passage
	 * state below all read the new current question.
	 */
	protected void setNextQuestion(int offset) {
		questionIndex += offset;
		
		if(actionBarMenu != null) {
			showTotalDuration(actionBarMenu);
			showIfBookmarked();
		}
		
		// With offset 0, as on the first question, no previous question exists, so no status dot
		// is set; otherwise the previous index is the old position.
		int prevQuestionIndex = -1;
		if(offset != 0) prevQuestionIndex = questionIndex - offset;
    	updateQuestionIndicator(questionIndex, prevQuestionIndex);
    	
    	if(offset != 0) updateXraySection();
    	
    	// Restarts the one-second clock chain for the new current attempt, replacing any chain
    	// still pending for the old one.
    	promoteAttemptDurationClock(attempts.get(questionIndex));
    	
    	// Must precede showCurrentBigButton, which unboxes isPassageOpen for the current index and
    	// would fail on the null left before the first visit.
    	updatePassageSection();
    	
    	showCurrentBigButton();
	}
	
	/**
	 * Exactly one of three bottom buttons is shown. An open passage shows the button that returns
	 * to the question; otherwise the last question shows finish; otherwise submit shows, or is
	 * kept invisible in swipe mode.
	 */
	protected void showCurrentBigButton() {
		if(isPassageOpen[questionIndex]) {
    		findViewById(R.id.question_button).setVisibility(View.VISIBLE);
    		findViewById(R.id.submit_button).setVisibility(View.GONE);
    		findViewById(R.id.finish_practice_button).setVisibility(View.GONE);
    	} else if(questionIndex == questionViews.size() - 1) {
    		findViewById(R.id.finish_practice_button).setVisibility(View.VISIBLE);
    		findViewById(R.id.question_button).setVisibility(View.GONE);
    		findViewById(R.id.submit_button).setVisibility(View.GONE);
    	} else {
    		findViewById(R.id.question_button).setVisibility(View.GONE);
    		findViewById(R.id.finish_practice_button).setVisibility(View.GONE);
    		if(!isPracticeCanSwipe()) findViewById(R.id.submit_button).setVisibility(View.VISIBLE);
    		else findViewById(R.id.submit_button).setVisibility(View.INVISIBLE);
    	}
	}
		
	protected void updatePassageSection() {
		Question currentQuestion = attempts.get(questionIndex).question.get();
    	// Becomes true on the first visit to a question that has a passage, stays true while it is
    	// open, and stays false once hidden; questions without a passage are always false.
    	isPassageOpen[questionIndex] = currentQuestion.passage.getId() != null && (isPassageOpen[questionIndex] == null || isPassageOpen[questionIndex]);
	}
	
	/**
	 * Sends one analytics event per attempt that accrued any time, labelled as a practice question
	 * when a question set was given and as a test question otherwise.
	 */
	protected void sendQuestionEvents() {
		for(Attempt attempt : attempts) {
			if(attempt.duration.getValue() > 0) {
				if(questionSet != null) {
					new AnalyticsEvent(EVENT_PRACTICE_CATEGORY, "Questions")
						.set("Question Type", "Practice Question", false)
						.increment()
						.increment("Practice Question")
						.send();
				} else {
					new AnalyticsEvent(EVENT_PRACTICE_CATEGORY, "Questions")
						.set("Question Type", "Test Question", false)
						.increment()
						.increment("Test Question")
						.send();
				}
			}
		}
	}
	
	/**
	 * Marks the question just left as answered or not; the new current question only gets the
	 * position marker.
	 */
	protected void updateQuestionIndicator(int questionIndex, int prevQuestionIndex) {
		PracticeProgressBar questionsProgressBar = (PracticeProgressBar)findViewById(R.id.questions_progress);
		questionsProgressBar.setCurrentQuestion(questionIndex);
		if(prevQuestionIndex >= 0) {
			boolean isAnswered = attempts.get(prevQuestionIndex).is_answered.getValue();
			questionsProgressBar.setQuestionStatus(prevQuestionIndex, isAnswered);
		}
	}
	
	/**
	 * There are three paths: an already-built passage only reruns the ready callback; an unbuilt
	 * one is built when its container exists; otherwise the call retries every 50 ms until the
	 * container exists.
	 */
	protected void loadPassage(final int index) {
		// Marks the passage ready and tries to hide the loader. If the question's passage was
		// hidden before being cleared, its container is moved one screen width right, so it
		// reloads still hidden.
		final LtgUtilities.LtgCallback stopLoaderCallback = new LtgUtilities.LtgCallback() {
			@Override
			public void done() {
				isPassageReady[index] = true;
				Question currentQuestion = attempts.get(index).question.get();
				if(currentQuestion.passage.getId() != null && (isPassageOpen[index] != null && !isPassageOpen[index])) {
					final View passageContainer = questionContainerViews.get(index).findViewById(R.id.passage_container);
					Point size = new Point();
					getWindowManager().getDefaultDisplay().getSize(size);
					passageContainer.setTranslationX(size.x);
				}
				tryStopLoader(index);
			}
		};
		
		if(isPassageReady[index] != null && questionContainerViews.size() > index) {
			stopLoaderCallback.done();
		} else if(isPassageReady[index] == null && questionContainerViews.size() > index) {
			Question currentQuestion = attempts.get(index).question.get();
			if(currentQuestion.passage.getId() == null) {
				stopLoaderCallback.done();
			} else {
				final View container = questionContainerViews.get(index).findViewById(R.id.passage_container);
				container.setVisibility(View.VISIBLE);
				
				Question question = attempts.get(index).question.get();
				Passage passage = question.passage.get();
				String passageText = passage.body.getValue();
				String questionUuid = question.uuid.getValue();
				// Finds spans wrapped in this question's highlight tags and wraps each in a
				// font-colour tag. Because . does not match newlines and .* is greedy, a match
				// reaches from the first opening tag to the last closing tag on the same line.
				Pattern pattern = Pattern.compile("<highlight-" + questionUuid + ">.*</highlight-" + questionUuid + ">");
				Matcher matcher = pattern.matcher(passageText);
				while(matcher.find()) {
					String highlightText = matcher.group(0);
					passageText = passageText.replace(highlightText, "<font color='#f9c24d'>" + highlightText + "</font>");
				}
				
				String passageIntro = passage.intro.getValue();
				if(passageIntro != null && !passageIntro.isEmpty()) {
					container.findViewById(R.id.passage_intro).setVisibility(View.VISIBLE);
					((TextView)container.findViewById(R.id.passage_intro)).setText(noTrailingwhiteLines(Html.fromHtml("<i>" + passageIntro + "</i><br>")));
				} else {
					container.findViewById(R.id.passage_intro).setVisibility(View.GONE);
				}
				
				// Splitting on the pair marker yields either one part or two. Exactly two parts
				// show both passages with titles; any other count shows only the first part.
				final String[] passages = passageText.split("<pair.*></pair>");
				
				container.findViewById(R.id.passage1_container).setVisibility(View.VISIBLE);
				((TextView)container.findViewById(R.id.passage1_text)).setText(noTrailingwhiteLines(Html.fromHtml(passages[0].trim())));
				if(passages.length == 2) {
					container.findViewById(R.id.passage1_title).setVisibility(View.VISIBLE);
					container.findViewById(R.id.passage2_title).setVisibility(View.VISIBLE);
					container.findViewById(R.id.passage2_container).setVisibility(View.VISIBLE);
					((TextView)container.findViewById(R.id.passage2_text)).setText(noTrailingwhiteLines(Html.fromHtml(passages[1].trim())));
				} else {
					container.findViewById(R.id.passage1_title).setVisibility(View.GONE);
					container.findViewById(R.id.passage2_title).setVisibility(View.GONE);
					container.findViewById(R.id.passage2_container).setVisibility(View.GONE);
				}
				
				// Line numbers are built only when the section id of the question being loaded
				// contains PASSAGE_BASE_ID as a substring.
				if(!isPassageBaseQuestion(index)) { // Skip loading lines numbers.
					stopLoaderCallback.done();
				} else {
					// Global layouts fire repeatedly while text wraps. Line numbers are added only
					// once a positive line count repeats on two successive layouts; for example,
					// counts of 0, 14 and 14 settle on the third layout.
					container.findViewById(R.id.passage1_text).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		            @Override
		            public void onGlobalLayout() {
		            	addLinesNumbersToPassage((TextView)container.findViewById(R.id.passage1_lines), (TextView)container.findViewById(R.id.passage1_text), 1);
		            	int numLines = ((TextView)container.findViewById(R.id.passage1_text)).getLineCount();
		            	if(numLines > 0 && passageLineCount[index] != null && passageLineCount[index] == numLines) {
		            		container.findViewById(R.id.passage1_text).getViewTreeObserver().removeOnGlobalLayoutListener(this);
		            		addLinesNumbersToQuestion(index, passages[0], (TextView)container.findViewById(R.id.passage1_text), 1, stopLoaderCallback);
		            		// Resets the stored count, so the second passage's settling check
		            		// starts fresh rather than comparing against the first passage's
		            		// count.
		            		passageLineCount[index] = null;
		            		if(passages.length == 2) {
			                	final int startLine = numLines;
			                	container.findViewById(R.id.passage2_text).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					            @Override
					            public void onGlobalLayout() {
					            	addLinesNumbersToPassage((TextView)container.findViewById(R.id.passage2_lines), (TextView)container.findViewById(R.id.passage2_text), startLine + 1);
					            	int numLines = ((TextView)container.findViewById(R.id.passage2_text)).getLineCount();
					            	if(numLines > 0 && passageLineCount[index] != null && passageLineCount[index] == numLines) {
					            		container.findViewById(R.id.passage2_text).getViewTreeObserver().removeOnGlobalLayoutListener(this);
					            		addLinesNumbersToQuestion(index, passages[1], (TextView)container.findViewById(R.id.passage2_text), startLine + 1, stopLoaderCallback);
					            	} else {
					            		passageLineCount[index] = numLines;
					            	}
					            }
					        });
		            		}
		            	} else {
		            		// Stores the count and waits for the next layout; the listener stays
		            		// registered until two successive counts match.
		            		passageLineCount[index] = numLines;
		            	}
		            }
		        });
				}
			}
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadPassage(index);
				}
			}, 50);
		}
	}
	
	private void addLinesNumbersToPassage(TextView passageLines, TextView passageText, int startLine) {
    	passageLines.setVisibility(View.VISIBLE);
    	String passage2LinesText = "<p>";
    	int lineCount = passageText.getLineCount();
    	for(int i = startLine; i <= startLine + lineCount - 1; i++) {
    		if(i % 5 == 0) passage2LinesText += "Line " + i;
    		passage2LinesText += "<br>";
    	}
    	passageLines.setText(noTrailingwhiteLines(Html.fromHtml(passage2LinesText)));
    }
	
	/**
	 * Html.fromHtml leaves trailing newlines from br and p tags; removing them keeps the TextView
	 * from ending in blank lines that would break alignment.
	 */
	private CharSequence noTrailingwhiteLines(CharSequence text) {
		while(text.length() > 0 && text.charAt(text.length() - 1) == '\n') text = text.subSequence(0, text.length() - 1);
		return text;
	}
	
	protected void addLinesNumbersToQuestion(final int index, final String passageText, final TextView passageTextView, final int startLine, final LtgUtilities.LtgCallback callback) {
		questionViews.get(index).isReady(new LtgUtilities.LtgCallback() {
			@Override
			public void done() {
				Question currentQuestion = attempts.get(index).question.get();
				String questionUuid = currentQuestion.uuid.getValue();
				// Both the opening and closing tags, in either letter case, are replaced with the
				// question uuid, which serves as a plain-text marker that survives HTML
				// conversion.
				String fixedPassage = passageText.replaceAll("<associated[Tt]ext-" + questionUuid + ">", questionUuid).replaceAll("</associated[Tt]ext-" + questionUuid + ">", questionUuid);
				// Converting to plain text makes the character offsets comparable with the
				// TextView layout, which holds the rendered text, not the markup.
				fixedPassage = Html.fromHtml(fixedPassage).toString();
				int start = fixedPassage.indexOf(questionUuid);
				// The end position is taken as the start of the last marker minus the uuid length.
				int end = fixedPassage.lastIndexOf(questionUuid) - questionUuid.length();
				if(start < 0 || end < 0 || start == end) { // Bad Data.
				} else {
					String lineText = "";
					for(int i = 0; i < passageTextView.getLineCount(); i++) {
						int lineStartChar = passageTextView.getLayout().getLineStart(i);
						int lineEndChar = passageTextView.getLayout().getLineEnd(i);
						if(start >= lineStartChar && end <= lineEndChar) { // line
							lineText = "line " + (startLine + i);
							break;
						} else if(start >= lineStartChar && start <= lineEndChar) { // lines
							lineText = "lines " + (startLine + i);
						} else if(end <= lineEndChar && end >= lineStartChar) { // -...
							lineText += "-" + (startLine + i);
							break;
						}
					}
					questionViews.get(index).runJsFunction("setLinesText('" + lineText + "')");
				}
				callback.done();
			}
		});
	}
	
	/**
	 * Slides the current passage one screen width to the right over 600 ms, then fixes
	 * translationX at that width. fillAfter only affects drawing, so the real offset must be set
	 * for the passage to stay hidden.
	 */
	public void hidePassage(View view) {
		if(isPassageOpen[questionIndex] != null && isPassageOpen[questionIndex]) {
			isPassageOpen[questionIndex] = false;
			final View passageContainer = questionContainerViews.get(questionIndex).findViewById(R.id.passage_container);
			showCurrentBigButton();
			
			final Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			
			TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, size.x, 0, 0, 0, 0);
			animation.setDuration(600);
			animation.setFillAfter(true);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					passageContainer.clearAnimation();
					passageContainer.setTranslationX(size.x);
				}
			});
			
			passageContainer.startAnimation(animation);
		}
	}
	
	/**
	 * Slides the passage back one screen width from its hidden offset, then clears the animation
	 * and sets translationX to 0, so its resting position matches what was drawn.
	 */
	protected void showPassage() {
		if(!isPassageOpen[questionIndex]) {
			isPassageOpen[questionIndex] = true;
			final View passageContainer = questionContainerViews.get(questionIndex).findViewById(R.id.passage_container);
			showCurrentBigButton();
			
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			
			TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -size.x, 0, 0, 0, 0);
			animation.setDuration(600);
			animation.setFillAfter(true);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					passageContainer.findViewById(R.id.passage_container).clearAnimation();
					passageContainer.findViewById(R.id.passage_container).setTranslationX(0);
				}
			});
			passageContainer.findViewById(R.id.passage_container).startAnimation(animation);
		}
	}
	
	/**
	 * The x-ray button is enabled only when the fragment reports keywords for the current
	 * question.
	 */
	protected void updateXraySection() {
		if(xrayFragment.haveKeyword(questionIndex)) enableButton(R.id.xray_button);
    	else disableButton(R.id.xray_button);
	}
    
    /**
     * Pauses every question web view as well as timing; onResume restores them.
     */
    @Override
	public void onPause() {
		super.onPause();
		isPaused = true;
		if(questionViews != null) for(QuestionView view : questionViews) if(view != null && view.getWebView() != null) view.getWebView().onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Timing resumes only if the end dialog is not showing, so returning to the app with the
		// dialog open keeps the clock stopped.
		if(endDialog != null && !endDialog.isShowing()) isPaused = false;
		if(questionViews != null) for(QuestionView view : questionViews) if(view != null && view.getWebView() != null) view.getWebView().onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs on every exit, including quit, so events are also sent for an unfinished practice;
		// not when the screen is only recreated.
		BookmarkedQuestion.table.flush();
		if(isFinishing()) sendQuestionEvents();
	}
	
	/**
	 * Back first opens the end dialog; only a back press while the dialog is showing reaches the
	 * default handling.
	 */
	@Override
	public void onBackPressed() {
		if(endDialog != null && !endDialog.isShowing()) endDialog.show((View) findViewById(android.R.id.home).getParent());
		else super.onBackPressed();
	}

	/**
	 * Has effect only in submit mode. Disabling is immediate; enabling is posted to the handler's
	 * thread, because it is reached from selectAnswer, a web view callback.
	 */
	protected void allowSubmit(boolean isEnabled) {
		if(!isPracticeCanSwipe()) {
			if(!isEnabled) {
				findViewById(R.id.submit_button).setEnabled(false);
				findViewById(R.id.finish_practice_button).setEnabled(false);
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.submit_button).setEnabled(true);
						findViewById(R.id.finish_practice_button).setEnabled(true);
					}
				});
			}
		}
	}
	
	/**
	 * Finishes the current attempt and moves the pager one page on. The resulting onPageSelected
	 * advances the index and loads the window; disabling submit first makes the next question need
	 * its own answer.
	 */
	public void submitClick(View view) {
		allowSubmit(false);
		finishAttempt(attempts.get(questionIndex));
		((LtgViewPager) findViewById(R.id.practice_questions_pager)).setCurrentItem(questionIndex + 1);
		if(xrayFragment != null) xrayFragment.close();
	}
	
	/**
	 * The flag makes this run only once and also stops the clock chain. Remaining attempts are
	 * finished and everything is saved off the UI thread; the recap opens after the loader
	 * dismisses, or at once if there is no loader.
	 */
	public void finishPractice(View view) {
		if(!isPracticeFinished) {
			isPracticeFinished = true;
			showCalculatingDialog();
			new AsyncTask<Void, Void, Void>() {
				@Override
	            protected Void doInBackground(Void... params) {
					// is_answered is null only for attempts that were never passed to
					// finishAttempt. One skipped and answered on a later visit is finished again.
					for(Attempt attempt : attempts) if(attempt.is_answered.getValue() == null || (!attempt.is_answered.getValue() && attempt.answer.getId() != null)) finishAttempt(attempt);
	            	updateUserProgress();
	            	return null;
	          }
				
	          @Override
	          protected void onPostExecute(final Void result) {
	          	super.onPostExecute(result);
	          	if(calculatingLoader != null) {
	          		calculatingLoader.dismiss(true, new LoaderDialog.LoaderDialogListener() {
	          			@Override
	          			public void onDismissed() {
	          				goToNextPage();
	          			}
	          		});
	          	} else {
	          		goToNextPage();
	          	}
	          }
		   }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	protected void showCalculatingDialog() {
		calculatingLoader = LoaderDialog.newInstance(getResources().getString(R.string.calculating));
		calculatingLoader.show(getFragmentManager(), "calculate practice score");
	}
	
	/**
	 * Stamps creation time and derives correctness from the chosen answer. An unanswered attempt
	 * is marked incorrect only in submit mode; in swipe mode is_correct is left unset.
	 */
	protected void finishAttempt(Attempt attempt) {
		attempt.client_creation_date.set(LtgUtilities.getUtcDate());
		attempt.is_not_sure.set(false);
		if(attempt.answer.getId() != null) {
			attempt.is_correct.set(attempt.answer.get().is_correct.getValue());
			attempt.is_answered.set(true);
			// An answered attempt with zero seconds gets 1, so sendQuestionEvents, which counts
			// only attempts with positive duration, still counts it.
			if(attempt.duration.getValue() == 0) {
				attempt.duration.set(1);
			}
		} else {
			attempt.is_answered.set(false);
			if(!isPracticeCanSwipe()) attempt.is_correct.set(false);
		}
		attempt.estimated_difficulty.set(attempt.question.get().estimated_difficulty.getValue());
	}
	
	protected void promoteAttemptDurationClock(final Attempt attempt) {
		// Removing the pending tick first ensures that only one chain runs; otherwise two chains
		// would each add a second per tick.
		handler.removeCallbacks(durationClock);
		handler.postDelayed(durationClock = new Runnable() {
			@Override
			public void run() {
				// Ticks once a second while this attempt is the current one. The chain stops
				// rescheduling once the user moves on, the practice finishes or the screen closes.
				// A tick counts only after the countdown, while not paused, and once the question
				// is fully ready.
				if(!isPracticeFinished && !isFinishing() && questionIndex == attempts.indexOf(attempt)) {
					if(isCountdownFinished() && !isPaused && isQuestionReady(questionIndex)) {
						Integer duration = attempt.duration.getValue();
						duration++;
						attempt.duration.set(duration);
						totalDurationRemained--;
						showTotalDuration(actionBarMenu);
					}
					promoteAttemptDurationClock(attempt);
				}
			}
		}, 1000);
	}
	
	/**
	 * A question is ready only when the view is ready and both the MathJax and passage flags are
	 * true; null flags count as not ready.
	 */
	protected boolean isQuestionReady(int index) {
		return questionViews.get(index).isReady() && isMathJaxReady[index] != null && isMathJaxReady[index] && isPassageReady[index] != null && isPassageReady[index];
	}
	
	/**
	 * All attempts share one session uuid, so the first attempt's uuid identifies the whole
	 * session for the recap screen.
	 */
	protected void goToNextPage() {
		Intent intent = new Intent(this, PracticeRecapActivity.class);
		intent.putExtra("extra_session_uuid", attempts.get(0).source_session_uuid.getValue());
		startActivity(intent);
		finish();
	}
	
	/**
	 * Runs on the background thread started by finishPractice; attempts are added and flushed
	 * before eliminations are stored and the user's progress is updated.
	 */
	protected void updateUserProgress() {
		Attempt.table.addAll(attempts);
		Attempt.table.flush();
		Elimination.table.addAll(eliminations, false);
		getUserProgress().update(attempts);
	}
	
    /**
     * Builds the end dialog with resume and quit buttons, plus a submit button in swipe mode,
     * where no finish button is reachable earlier. Showing the dialog pauses timing and dismissing
     * it resumes timing.
     */
    protected void initEndDialog() {
    	endDialog = new SelectorDialog(this);
    	int buttonWidth = LtgUtilities.convertToPixels(180);
    	
    	Button resumeButton = endDialog.createDailogButton();
    	resumeButton.getLayoutParams().width = buttonWidth;
    	resumeButton.setText(getResources().getString(R.string.resume_practice));
    	resumeButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            endDialog.dismiss();
	        }
	    });
    	
    	Button quitButton = endDialog.createDailogButton();
    	quitButton.getLayoutParams().width = buttonWidth;
    	quitButton.setText(getResources().getString(R.string.quit_practice));
    	quitButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Disabling the quit button right away stops a second tap from calling
	        	// quitPractice again while the dialog closes.
	        	v.setEnabled(false);
	            endDialog.dismiss();
	            quitPractice();
	        }
	    });
    	
    	if(isPracticeCanSwipe()) {
	    	Button submitButton = endDialog.createDailogButton();
	    	submitButton.getLayoutParams().width = buttonWidth;
	    	submitButton.setText(getResources().getString(R.string.submit_practice));
	    	submitButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	endDialog.dismiss();
		        	finishPractice(v);
		        }
		    });
    	}
    	
    	endDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override public void onDismiss() { 
				endDialog.lightForground();
				isPaused = false;
			}
    	});
    	endDialog.setOnShowListener(new SelectorDialog.OnShowListener() {
			@Override public void onShow() { 
				endDialog.darkForground();
				isPaused = true;
			}
    	});
    }
    
    protected void quitPractice() {
    	finish();
    }
    
    /**
     * Formats the absolute remaining seconds as mm:ss; for example, 125 gives "02:05". Once the
     * time runs out, -65 also shows "01:05", and a red text icon is set on the item.
     */
    protected void showTotalDuration(Menu menu) {
    	int absTotalDurationRemained = Math.abs(totalDurationRemained);
    	String durationString = String.format("%02d", absTotalDurationRemained / 60) + ":" + String.format("%02d", absTotalDurationRemained % 60);
    	menu.findItem(R.id.practice_duration).setTitle(durationString);
    	
    	if(totalDurationRemained < 0) {
    		TextDrawable textDrawable = new TextDrawable();
    		textDrawable.setMargins(LtgUtilities.convertToPixels(-2), LtgUtilities.convertToPixels(7));
    		textDrawable.setText(durationString); 
    		textDrawable.setSize(LtgUtilities.convertToPixels(18));
    		textDrawable.setColor(getResources().getColor(R.color.red));
    		menu.findItem(R.id.practice_duration).setIcon(textDrawable);
    	}
    }
    
    /**
     * Shows the unbookmark item when any stored bookmark record exists for the current question,
     * and the bookmark item otherwise.
     */
    protected void showIfBookmarked() {
    	Question currentQuestion = attempts.get(questionIndex).question.get();
    	ArrayList<BookmarkedQuestion> bookmarkedQuestions = BookmarkedQuestion.table.getBy(currentQuestion);
    	if(bookmarkedQuestions.size() != 0) {
    		actionBarMenu.findItem(R.id.bookmark).setVisible(false);
    		actionBarMenu.findItem(R.id.unbookmark).setVisible(true);
    	} else {
    		actionBarMenu.findItem(R.id.bookmark).setVisible(true);
    		actionBarMenu.findItem(R.id.unbookmark).setVisible(false);
    	}
    }
    
    /**
     * Reuses the first existing record for the question by setting its flag and saving it;
     * otherwise it adds a new record. Either way the device id and a fresh creation date are
     * stamped.
     */
    public void bookmarkQuestion() {
    	Question currentQuestion = attempts.get(questionIndex).question.get();
    	ArrayList<BookmarkedQuestion> bookmarkedQuestions = BookmarkedQuestion.table.getBy(currentQuestion);
    	if(bookmarkedQuestions.size() > 0) {
    		BookmarkedQuestion bookmarkedQuestion = bookmarkedQuestions.get(0);
    		bookmarkedQuestion.is_bookmarked.set(true);
    		bookmarkedQuestion.client_creation_date.set(LtgUtilities.getUtcDate());
    		bookmarkedQuestion.device_uuid.set(LtgApp.ANDROID_UID);
    		BookmarkedQuestion.table.save(bookmarkedQuestion);
    	} else {
    		BookmarkedQuestion bookmarkedQuestion = new BookmarkedQuestion(currentQuestion);
    		bookmarkedQuestion.is_bookmarked.set(true);
    		bookmarkedQuestion.client_creation_date.set(LtgUtilities.getUtcDate());
    		bookmarkedQuestion.device_uuid.set(LtgApp.ANDROID_UID);
    		BookmarkedQuestion.table.add(bookmarkedQuestion);
    	}
    	Toast.makeText(this, getResources().getString(R.string.adding_to_bookmarks), Toast.LENGTH_SHORT).show();
    	new AnalyticsEvent("Questions Buttons")
    		.set("Button Type", "Bookmark")
    		.send();
    }
    
    /**
     * Clears the flag on the first existing record; with no record, only the analytics event is
     * sent.
     */
    public void unbookmarkQuestion() {
    	Question currentQuestion = attempts.get(questionIndex).question.get();
    	ArrayList<BookmarkedQuestion> bookmarkedQuestions = BookmarkedQuestion.table.getBy(currentQuestion);
    	if(bookmarkedQuestions.size() > 0) {
    		BookmarkedQuestion bookmarkedQuestion = bookmarkedQuestions.get(0);
    		bookmarkedQuestion.is_bookmarked.set(false);
    		bookmarkedQuestion.client_creation_date.set(LtgUtilities.getUtcDate());
    		bookmarkedQuestion.device_uuid.set(LtgApp.ANDROID_UID);
    		BookmarkedQuestion.table.save(bookmarkedQuestion);
    	}
    	new AnalyticsEvent("Questions Buttons")
			.set("Button Type", "Unbookmark")
			.send();
    }
    
    /**
     * Greys the view and recolours the x-ray text and icon children found inside it, so it expects
     * a view containing those children.
     */
    protected void disableButton(int resourceId) {
    	findViewById(resourceId).setEnabled(false);
    	((TextView)findViewById(resourceId).findViewById(R.id.xray_button_text)).setTextColor(getResources().getColor(R.color.light_gray));
    	((ImageView)findViewById(resourceId).findViewById(R.id.xray_button_icon)).setColorFilter(getResources().getColor(R.color.light_gray));
    }
    
    protected void enableButton(int resourceId) {
    	findViewById(resourceId).setEnabled(true);
    	((TextView)findViewById(resourceId).findViewById(R.id.xray_button_text)).setTextColor(getResources().getColor(R.color.gray));
    	((ImageView)findViewById(resourceId).findViewById(R.id.xray_button_icon)).setColorFilter(getResources().getColor(R.color.gray));
    }
    
    /**
     * Shows the selected look by colouring the x-ray text in the primary colour and clearing the
     * icon's colour filter.
     */
    protected void setSelectedButton(int resourceId) {
    	((TextView)findViewById(R.id.xray_button_text)).setTextColor(getResources().getColor(R.color.primary));
    	((ImageView)findViewById(R.id.xray_button_icon)).setColorFilter(0);
    }
    
    /**
     * Called by the view, passage and MathJax callbacks, since they can finish in any order; the
     * loader hides only after the last of them. The first question to become ready starts the
     * practice once.
     */
    protected void tryStopLoader(int index) {
    	if(isQuestionReady(index)) {
    		questionContainerViews.get(index).findViewById(R.id.question_loader).setVisibility(View.GONE);
    		if(!isPracticeStart) {
    			isPracticeStart = true;
    			onPracticeStart();
    		}
    	}
    }
    
    /**
     * Shows at most one hint at start: the swipe hint in swipe mode until the user has swiped,
     * otherwise the elimination hint if it has never been shown.
     */
    protected void onPracticeStart() {
    	isSwipePopupShown = getLocalStorage().getBoolean("swipe_show_popup");
    	boolean isEliminationsPopupShown = getLocalStorage().getBoolean("eliminations_show_popup");
    	if(!isSwipePopupShown && isPracticeCanSwipe()) {
    		showSwipePopup();
    	} else if(!isEliminationsPopupShown) {
    		showEliminationPopup();
    	}
    }
    
    /**
     * Guarded because a question outside the window may not have its container built yet.
     */
    protected void startLoader(int index) {
    	if(questionContainerViews.size() > index) questionContainerViews.get(index).findViewById(R.id.question_loader).setVisibility(View.VISIBLE);
    }
    
    /**
     * Tests the section id for PASSAGE_BASE_ID as a substring, so any section id containing it
     * qualifies.
     */
    private boolean isPassageBaseQuestion(int index) {
    	Question currentQuestion = attempts.get(index).question.get();
    	return currentQuestion.section.getId().toString().contains(PASSAGE_BASE_ID);
    }

	/**
	 * Receives callbacks from one question's page script and applies them to that question's
	 * attempt, view and arrays through the bound index.
	 */
	public class QuestionJsInterface implements QuestionView.IQuestionsJsInterface {
		
		protected int index;
		
		public QuestionJsInterface(int index) {
			this.index = index;
		}
		
		@Override public void startSwipeAnswer() {}
		@Override public void endSwipeAnswer() {}

		/**
		 * Scrolling is disabled during a long press, so the gesture is not taken over by the
		 * container's scroll; endLongPress restores it.
		 */
		@Override
		public void startLongPress() {
			((LtgScrollView)questionContainerViews.get(index).findViewById(R.id.web_view_container)).setScrollingEnabled(false);
		}

		@Override
		public void endLongPress() {
			((LtgScrollView)questionContainerViews.get(index).findViewById(R.id.web_view_container)).setScrollingEnabled(true);
		}

		@Override
		public void showMessage(String message) {
			Log.e("LTG", "JavaScript message (" + "question" + " - " + index + "): " + message);
		}

		/**
		 * Re-selecting the current choice does nothing. A new choice replaces the answer, unmarks
		 * the previous one (which is null on the first pick) and enables submit.
		 */
		@Override
		public void selectAnswer(String choiceId) {
			Attempt currentAttempt = attempts.get(index);
			QuestionView currentQuestionView = questionViews.get(index);
			String prevChoiceId = currentAttempt.answer.getId();
			if(prevChoiceId == null || !prevChoiceId.equals(choiceId)) {
				currentAttempt.answer.setId(choiceId);
				currentQuestionView.markAnswer(prevChoiceId, false);
				currentQuestionView.markAnswer(choiceId, true);
				allowSubmit(true);
			}
		}

		/**
		 * Matching ignores case: "begin" marks MathJax as rendering, and "end" marks it done and
		 * then tries to hide the loader.
		 */
		@Override
		public void mathjaxMessage(String message) {
			if(message.toLowerCase(Locale.ENGLISH).equals("begin")) isMathJaxReady[this.index] = false;
			else if(message.toLowerCase(Locale.ENGLISH).equals("end")) {
				isMathJaxReady[this.index] = true;
				// Making sure loader doesn't stop before question is actually ready.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						tryStopLoader(index);
					}
				}, 300);
			}
		}

		/**
		 * Logs an elimination that carries the session uuid and the seconds spent so far on the
		 * question; the entry is appended and never removed.
		 */
		@Override
		public void eliminateAnswer(String choiceId) {
			Attempt currentAttempt = attempts.get(index);
			String sessionUuid = currentAttempt.source_session_uuid.getValue();
			Question question = currentAttempt.question.get();
			int time = currentAttempt.duration.getValue();
			Elimination elimination = new Elimination(question);
			elimination.sessionUuid.set(sessionUuid);
			elimination.isReinstate.set(false);
			elimination.choice.setId(choiceId);
			elimination.time.set(time);
			eliminations.add(elimination);
			
			if(!getLocalStorage().getBoolean("un_eliminations_show_popup")) showUnEliminationPopup();
		}
		
		/**
		 * A reinstatement is logged as a new elimination entry with its reinstate flag then set to
		 * true, so the log keeps the full sequence.
		 */
		@Override
		public void reinstateAnswer(String answer) {
			eliminateAnswer(answer);
			eliminations.get(eliminations.size() - 1).isReinstate.set(true);
		}

		/**
		 * Posted to the handler, so the passage animation and view changes run on the handler's
		 * thread.
		 */
		@Override
		public void goToPassage() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showPassage();
				}
			});
		}

		@Override
		public void goToFlashcards() {}
		
	}

}
