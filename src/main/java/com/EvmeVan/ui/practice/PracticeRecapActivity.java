/*
 * Shows the recap screen that ends a practice session and awards its points. initActivity loads
 * the session's attempts, fills the header, the score details and the next-step buttons, and on a
 * fresh start begins the timed points recap. The recap turns the attempts into one PointsEvent per
 * earned item across four steps: questions, session, performance and pace. Each step takes a
 * running delay and hands back a later one, so the circles appear one after another while all
 * events go to PointsSystem in a single call. The delayed steps share the
 * showPointsRecapAnimations flag, and finishPointsAnimations then swaps to the score view, shows
 * the popup and refreshes the user's points.
 */
package com.EvmeVan.ui.practice;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.PointsEvent.PointsEvents;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.Question.SourceType;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.points.PointsActivity;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.util.LtgUtilities;
import com.EvmeVan.util.SoundUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PracticeRecapActivity extends PointsActivity {

    /**
     * Request code for the review screen; onActivityResult acts only on results that carry it.
     */
    public static final int DEBRIEF_CODE = 100;
    public static final String EXTRA_SESSION_UUID = "extra_session_uuid";
    /**
     * When true, the points recap is hidden, no points events are recorded and showPopup stays
     * silent.
     */
    public static final String EXTRA_ALREADY_SOLVED = "extra_already_solved";
    /**
     * Result extra read from the review screen; the review bonus needs it to equal
     * attempts.size().
     */
    public static final String NUM_QUESTIONS_REVIEWED = "num_questions_reviewed";
    /**
     * Bundle key for the attempts, so a recreated screen skips the query by session uuid.
     */
    private static final String BUNDLE_ATTEMPTS = "bundle_attempts";
    /**
     * Cleared by stopPointsRecap as well as onDestroy, so the timed ending and the skip button do
     * not both run finishPointsAnimations.
     */
    protected boolean showPointsRecapAnimations = true;
    /** The review bonus comes once for the session, however often it is reviewed. */
    private boolean reviewBonusGiven;
    /**
     * One Attempt per question of the session, saved and restored as parcelables.
     */
    protected ArrayList<Attempt> attempts = new ArrayList<Attempt>();
    /**
     * Taken from the first attempt that has a question set; if no attempt has one it stays null,
     * and initHeader, initButtons and redoQuestions read it.
     */
    private QuestionSet questionSet;
    private Lesson lesson;

    /**
     * Closes the recap with no new screen started.
     */
    public void goNextLesson(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_recap);

        getActionBar().setTitle(getResources().getString(R.string.quit));

        // Runs before the restore check because finishPointsAnimations works on views that
        // initActivity has filled.
        initActivity(savedInstanceState);
        if (savedInstanceState != null) {
            // A recreated screen skips the timed recap and goes straight to the score view, so its
            // points events are not sent a second time.
            finishPointsAnimations();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending recap steps check this flag, so none of them runs on a closed screen.
        showPointsRecapAnimations = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the attempts are saved; questionSet and lesson are looked up again from them in
        // loadAttempts.
        outState.putParcelableArrayList(BUNDLE_ATTEMPTS, attempts);
    }

    protected void initPointsRecap() {
        boolean isPracticeAlreadySolved = getIntent().getBooleanExtra(EXTRA_ALREADY_SOLVED, false);
        if (!isPracticeAlreadySolved) {
            getActionBar().hide();
            // The counts are parsed back from views that initDetails has already filled:
            // num_correct holds e.g. "7" and num_questions holds "/10 ", which trim and the slash
            // removal turn into 10.
            final int numCorrect = Integer.parseInt(((TextView) findViewById(R.id.num_correct)).getText().toString().trim());
            final int numQuestions = Integer.parseInt(((TextView) findViewById(R.id.num_questions)).getText().toString().trim().replace("/", ""));
            ((TextView) findViewById(R.id.points_num_correct)).setText(numCorrect + "/" + numQuestions);

            // The recap opens 600 ms after it is set up.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (showPointsRecapAnimations) {
                        // The cast keeps the fraction: 8/10 gives 0.8 and shows "nice job", while
                        // 7/10 gives 0.7 and does not.
                        if (((double) numCorrect / numQuestions) >= 0.8) {
                            LtgUtilities.showView(findViewById(R.id.nice_job), 1000);
                        }
                        findViewById(R.id.num_correct_section).setVisibility(View.VISIBLE);
                        final int offsetYfromTop = LtgUtilities.convertToPixels(30);
                        LtgUtilities.moveView(findViewById(R.id.num_correct_section), 0, 0, 0, offsetYfromTop, 1000, new LtgUtilities.LtgCallback() {
                            @Override
                            public void done() {
                                // Sets the 30 dp shift as a real translation once the move has
                                // finished.
                                findViewById(R.id.num_correct_section).setTranslationY(offsetYfromTop);
                            }
                        });
                        final int offsetYfromBottom = LtgUtilities.convertToPixels(200);
                        // The circles area rises from 200 dp below its place during the same
                        // second.
                        LtgUtilities.moveView(findViewById(R.id.points_circles), 0, 0, offsetYfromBottom, 0, 1000);
                        // Within the opening, the frame animation starts at 600 ms and the sound
                        // plays at 300 ms.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ImageView img = (ImageView) findViewById(R.id.points_animation);
                                img.setVisibility(View.VISIBLE);
                                AnimationDrawable animation = (AnimationDrawable) img.getDrawable();
                                animation.start();
                            }
                        }, 600);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playCircleSound();
                            }
                        }, 300);
                    }
                    // Sits outside the flag check, so the points events are still worked out and
                    // sent even when the recap was stopped before this moment; only the visuals
                    // are gated.
                    showPointsAnimations();
                }
            }, 600);
        } else {
            // Nothing is awarded, so the points area is removed at once.
            findViewById(R.id.points_recap).setVisibility(View.GONE);
        }
    }

    public void stopPointsRecap(View view) {
        // Disabling the button keeps a second tap from starting another switch to the score view.
        view.setEnabled(false);
        showPointsRecapAnimations = false;
        finishPointsAnimations();
    }

    /**
     * How many times the attempt's question was solved. UserProgress files each solved question by
     * its attempt: under QuestionSet when the attempt has a set, otherwise under StandardTest, and
     * only once time was spent on it. A question skipped at once has no count (0).
     */
    private static int numSolved(HashMap<SourceType, HashMap<String, Integer>> solvedQuestionIds, Attempt attempt, Question question) {
        // An attempt whose question_set id is null is looked up under StandardTest.
        SourceType sourceType = attempt.question_set.getId() != null ? SourceType.QuestionSet : SourceType.StandardTest;
        return solvedQuestionIds.get(sourceType).getOrDefault(question.getId().getValue(), 0);
    }

    /**
     * events and uuidList grow side by side, so index i of one belongs to index i of the other. A
     * null uuid marks a redone item, and each shown circle pushes the delay on by 2000 ms: new
     * questions, finished practice, correct answers and one pace tier give circles at 0, 2000,
     * 4000 and 6000, and the recap ends at 8000.
     */
    protected void showPointsAnimations() {
        ArrayList<PointsEvent> events = new ArrayList<>();
        ArrayList<String> uuidList = new ArrayList<>();
        int delay = 0;
        delay = showQuestionsPointsAnimations(events, uuidList, delay);
        delay = showSessionPointsAnimations(events, uuidList, delay);
        delay = showPerformancePointsAnimations(events, uuidList, delay);
        delay = showPacePointsAnimations(events, uuidList, delay);

        final PointsEvent[] eventsArray = new PointsEvent[events.size()];
        String[] uuidArray = new String[uuidList.size()];
        events.toArray(eventsArray);
        uuidList.toArray(uuidArray);
        // All events are recorded here, before any of the circles appear, so stopping the recap
        // does not lose them.
        PointsSystem.getInstance().addPointsEvents(eventsArray, uuidArray);

        // Runs after the last circle's slot; it is skipped when the flag was cleared, since
        // stopPointsRecap has already switched views.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showPointsRecapAnimations) {
                    finishPointsAnimations();
                }
            }
        }, delay);
    }

    /**
     * Reached from three places: the restore path in onCreate, stopPointsRecap and the end of the
     * timed sequence. It cross-fades over 300 ms, and only after the fade does it show the popup
     * and update the points.
     */
    protected void finishPointsAnimations() {
        getActionBar().show();
        LtgUtilities.switchViews(findViewById(R.id.points_recap), findViewById(R.id.score_recap), 300, new LtgUtilities.LtgCallback() {
            @Override
            public void done() {
                findViewById(R.id.points_recap).setVisibility(View.GONE);
                showPopup();
                updateUserPoints(true);
            }
        });
    }

    /**
     * A count of 1 earns the completed event with the question's uuid, a count above 1 earns the
     * redone event with a null uuid, and a count of 0 earns nothing. Each total is count × event
     * points, so three new questions worth 10 each show 30.
     */
    protected int showQuestionsPointsAnimations(ArrayList<PointsEvent> events, ArrayList<String> uuidList, int delay) {
        int numSolvedUniqueQuestions = 0;
        int numResolvedQuestions = 0;
        HashMap<SourceType, HashMap<String, Integer>> solvedQuestionIds = getUserProgress().getSolvedQuestionIds();
        // Event rows are found by the enum ordinal stored in their event column, and the first
        // match is used.
        PointsEvent questionCompleteEvent = PointsEvent.table.getBy(
                PointsEvent.table.getFields().event, PointsEvents.QUESTIONS_COMPLETED.ordinal()).get(0);
        PointsEvent questionRedoneEvent = PointsEvent.table.getBy(
                PointsEvent.table.getFields().event, PointsEvents.QUESTIONS_REDONE.ordinal()).get(0);
        for (Attempt attempt : attempts) {
            Question question = attempt.question.get();
            int numAttempts = numSolved(solvedQuestionIds, attempt, question);
            if (numAttempts == 1) {
                numSolvedUniqueQuestions += 1;
                events.add(questionCompleteEvent);
                uuidList.add(question.uuid.getValue());
            } else if (numAttempts > 1) {
                numResolvedQuestions += 1;
                events.add(questionRedoneEvent);
                uuidList.add(null);
            }
        }
        if (numSolvedUniqueQuestions > 0) {
            int pointsCount = numSolvedUniqueQuestions * questionCompleteEvent.points.getValue();
            showCurrentPointsAnimation(getString(R.string.questions_completed), pointsCount, delay);
            delay += 2000;
        }
        if (numResolvedQuestions > 0) {
            int pointsCount = numResolvedQuestions * questionRedoneEvent.points.getValue();
            showCurrentPointsAnimation(getString(R.string.questions_redone), pointsCount, delay);
            delay += 2000;
        }

        return delay;
    }

    /**
     * The session counts as redone when any attempt's question has been solved more than once;
     * otherwise it earns finished practice, keyed by the question set's uuid. Attempts with a
     * count of 0 do not make it redone.
     */
    protected int showSessionPointsAnimations(ArrayList<PointsEvent> events, ArrayList<String> uuidList, int delay) {
        int numResolvedQuestions = 0;
        HashMap<SourceType, HashMap<String, Integer>> solvedQuestionIds = getUserProgress().getSolvedQuestionIds();
        for (Attempt attempt : attempts) {
            Question question = attempt.question.get();
            if (numSolved(solvedQuestionIds, attempt, question) > 1) {
                numResolvedQuestions += 1;
            }
        }

        if (numResolvedQuestions == 0) {
            PointsEvent pointsEvent = PointsEvent.table.getBy(
                    PointsEvent.table.getFields().event, PointsEvents.FINISHED_PRACTICE.ordinal()).get(0);
            events.add(pointsEvent);
            uuidList.add(questionSet.uuid.getValue());
            showCurrentPointsAnimation(getString(R.string.finished_practice), pointsEvent.points.getValue(), delay);
            int numSolvedSets = getUserProgress().getNumSolvedSets(lesson);
            int numSets = getUserProgress().getNumSets(lesson);
            // Same test as initButtons: in a lesson with 5 sets the bonus comes with the 3rd
            // solved set, and in a lesson with 2 sets with the 2nd.
            if (numSolvedSets == 3 || numSolvedSets == numSets) {
                // The lesson-set circle gets its own 2000 ms slot after the finished-practice
                // circle.
                delay += 2000;
                pointsEvent = PointsEvent.table.getBy(
                        PointsEvent.table.getFields().event, PointsEvents.FINISHED_LESSON_SET.ordinal()).get(0);
                events.add(pointsEvent);
                uuidList.add(lesson.uuid.getValue());
                showCurrentPointsAnimation(getString(R.string.finished_lesson_set), pointsEvent.points.getValue(), delay);
            }
        } else {
            PointsEvent pointsEvent = PointsEvent.table.getBy(
                    PointsEvent.table.getFields().event, PointsEvents.PRACTICE_REDONE.ordinal()).get(0);
            events.add(pointsEvent);
            uuidList.add(null);
            showCurrentPointsAnimation(getString(R.string.practice_redone), pointsEvent.points.getValue(), delay);
        }
        // One circle is always shown by this step, so the delay always moves on.
        delay += 2000;

        return delay;
    }

    /**
     * Only attempts with is_correct true count, and a null value counts as not correct. Difficulty
     * up to the medium threshold is the low tier, up to the high threshold the medium tier, and
     * above that the high tier. If the thresholds are 50 and 80, a difficulty of 65 is medium.
     */
    protected int showPerformancePointsAnimations(ArrayList<PointsEvent> events, ArrayList<String> uuidList, int delay) {
        HashMap<SourceType, HashMap<String, Integer>> solvedQuestionIds = getUserProgress().getSolvedQuestionIds();
        int numPoints = 0;
        for (Attempt attempt : attempts) {
            if (attempt.is_correct.getValue() != null && attempt.is_correct.getValue()) {
                Question question = attempt.question.get();
                int numAttempts = numSolved(solvedQuestionIds, attempt, question);
                PointsEvent pointsEvent;
                if (question.estimated_difficulty.getValue() <= getResources().getInteger(R.integer.ltg_property_score_medium)) {
                    // Any count other than 1, including 0, takes the redone event and a null uuid.
                    if (numAttempts == 1)
                        pointsEvent = PointsEvent.table.getBy(
                                PointsEvent.table.getFields().event, PointsEvents.CORRECT_ANSWERS_LOW.ordinal()).get(0);
                    else
                        pointsEvent = PointsEvent.table.getBy(
                                PointsEvent.table.getFields().event, PointsEvents.CORRECT_ANSWERS_LOW_REDONE.ordinal()).get(0);
                } else if (question.estimated_difficulty.getValue() <= getResources().getInteger(R.integer.ltg_property_score_high)) {
                    if (numAttempts == 1)
                        pointsEvent = PointsEvent.table.getBy(
                                PointsEvent.table.getFields().event, PointsEvents.CORRECT_ANSWERS_MEDIUM.ordinal()).get(0);
                    else
                        pointsEvent = PointsEvent.table.getBy(
                                PointsEvent.table.getFields().event, PointsEvents.CORRECT_ANSWERS_MEDIUM_REDONE.ordinal()).get(0);
                } else {
                    if (numAttempts == 1)
                        pointsEvent = PointsEvent.table.getBy(
                                PointsEvent.table.getFields().event, PointsEvents.CORRECT_ANSWERS_HIGH.ordinal()).get(0);
                    else
                        pointsEvent = PointsEvent.table.getBy(
                                PointsEvent.table.getFields().event, PointsEvents.CORRECT_ANSWERS_HIGH_REDONE.ordinal()).get(0);
                }
                events.add(pointsEvent);
                if (numAttempts == 1)
                    uuidList.add(question.uuid.getValue());
                else
                    uuidList.add(null);
                // Every tier adds to one sum, shown as a single circle.
                numPoints += pointsEvent.points.getValue();
            }
        }
        if (numPoints > 0) {
            showCurrentPointsAnimation(getString(R.string.correct_answers), numPoints, delay);
            delay += 2000;
        }

        return delay;
    }

    /**
     * A correct attempt earns a pace event only when it took no longer than its section's
     * duration. With a section duration of 120: 0–60 is super pace (integer half), 61–90 is extra
     * pace, 91–120 is the plain bonus, and 121 or more earns nothing.
     */
    protected int showPacePointsAnimations(ArrayList<PointsEvent> events, ArrayList<String> uuidList, int delay) {
        HashMap<SourceType, HashMap<String, Integer>> solvedQuestionIds = getUserProgress().getSolvedQuestionIds();
        int numPacePoints = 0;
        int numExtraPacePoints = 0;
        int numSuperPacePoints = 0;
        HashMap<String, Integer> sectionToDuration = new HashMap<>();
        for (Attempt attempt : attempts) {
            Question question = attempt.question.get();
            // Section durations are cached by section id, so each section is read once however
            // many attempts share it.
            String sectionId = question.section.getId().toString();
            if (!sectionToDuration.containsKey(sectionId)) {
                sectionToDuration.put(sectionId, question.section.get().duration.getValue());
            }

            int questionDuration = sectionToDuration.get(sectionId);
            int currentDuration = attempt.duration.getValue();
            if (attempt.is_correct.getValue() != null && attempt.is_correct.getValue() && currentDuration <= questionDuration) {
                int numAttempts = numSolved(solvedQuestionIds, attempt, question);
                PointsEvent pointsEvent;
                if (currentDuration <= questionDuration / 2) {
                    // As in the performance step, a count other than 1 takes the redo event and a
                    // null uuid.
                    if (numAttempts == 1)
                        pointsEvent = PointsEvent.table.getBy(
                                PointsEvent.table.getFields().event, PointsEvents.SUPER_PACE_BONUS.ordinal()).get(0);
                    else
                        pointsEvent = PointsEvent.table.getBy(
                                PointsEvent.table.getFields().event, PointsEvents.SUPER_PACE_BONUS_REDO.ordinal()).get(0);
                    numSuperPacePoints += pointsEvent.points.getValue();
                } else if (currentDuration <= questionDuration * 0.75) {
                    if (numAttempts == 1)
                        pointsEvent = PointsEvent.table.getBy(
                                PointsEvent.table.getFields().event, PointsEvents.EXTRA_PACE_BONUS.ordinal()).get(0);
                    else
                        pointsEvent = PointsEvent.table.getBy(
                                PointsEvent.table.getFields().event, PointsEvents.EXTRA_PACE_BONUS_REDO.ordinal()).get(0);
                    numExtraPacePoints += pointsEvent.points.getValue();
                } else {
                    if (numAttempts == 1)
                        pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvents.PACE_BONUS.ordinal()).get(0);
                    else
                        pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvents.PACE_BONUS_REDO.ordinal()).get(0);
                    numPacePoints += pointsEvent.points.getValue();
                }
                events.add(pointsEvent);
                if (numAttempts == 1)
                    uuidList.add(question.uuid.getValue());
                else
                    uuidList.add(null);
            }
        }
        // Each tier gets its own circle, shown in the order plain, extra, super.
        if (numPacePoints > 0) {
            showCurrentPointsAnimation(getString(R.string.pace_bonus), numPacePoints, delay);
            delay += 2000;
        }
        if (numExtraPacePoints > 0) {
            showCurrentPointsAnimation(getString(R.string.extra_pace_bonus), numExtraPacePoints, delay);
            delay += 2000;
        }
        if (numSuperPacePoints > 0) {
            showCurrentPointsAnimation(getString(R.string.super_pace_bonus), numSuperPacePoints, delay);
            delay += 2000;
        }

        return delay;
    }

    /**
     * After the delay, the title is set and pulsed and a new circle is added on top of the
     * points_circles frame. The circle at delay 0 just fades in. Later circles play a sound, slide
     * down by 7 dp into place while growing and fading in, and dim the circle below to half
     * opacity.
     */
    protected void showCurrentPointsAnimation(final String pointsTitle, final int pointsCount, final int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showPointsRecapAnimations) {
                    TextView currentPointsTitle = (TextView) findViewById(R.id.current_points_title);
                    currentPointsTitle.setText(pointsTitle);
                    LtgUtilities.scaleView(currentPointsTitle, new float[]{0.8f, 1}, new int[]{1000},
                            currentPointsTitle.getWidth() / 2, currentPointsTitle.getHeight() / 2);

                    FrameLayout pointsCircles = (FrameLayout) findViewById(R.id.points_circles);
                    View currentPointsCircle = getLayoutInflater().inflate(R.layout.component_points_circle, pointsCircles, false);
                    ((TextView) currentPointsCircle.findViewById(R.id.num_points)).setText(String.valueOf(pointsCount));
                    pointsCircles.addView(currentPointsCircle);
                    if (delay == 0) {
                        LtgUtilities.showView(currentPointsCircle, 1000);
                    } else {
                        playCircleSound();
                        currentPointsCircle.setVisibility(View.VISIBLE);
                        AnimationSet animationSet = new AnimationSet(true);
                        animationSet.setFillAfter(true);
                        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
                        animationSet.setDuration(1000);

                        int offsetYfrom = LtgUtilities.convertToPixels(7);
                        // The rest offset grows 7 dp per 2000 ms of delay, so the circle at delay
                        // 4000 sits 14 dp higher and the stack stays visible.
                        int offsetYto = delay * offsetYfrom / 2000;
                        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f,
                                TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, offsetYfrom,
                                TranslateAnimation.ABSOLUTE, 0.0f);
                        currentPointsCircle.setTranslationY(-offsetYto);
                        animationSet.addAnimation(translateAnimation);

                        ScaleAnimation scaleAnimation = new ScaleAnimation(
                                0.9f, 1, 0.9f, 1, pointsCircles.getWidth() / 2, pointsCircles.getHeight() / 2);
                        animationSet.addAnimation(scaleAnimation);

                        AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                        animationSet.addAnimation(alphaAnim);

                        currentPointsCircle.startAnimation(animationSet);

                        // The child just before the one added above is the circle shown earlier.
                        View prevCircle = pointsCircles.getChildAt(pointsCircles.getChildCount() - 2);
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.5f);
                        alphaAnimation.setDuration(1000);
                        alphaAnimation.setFillAfter(true);
                        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        prevCircle.startAnimation(alphaAnimation);
                    }
                }
            }
        }, delay);
    }

    protected void playCircleSound() {
        SoundUtils.getInstance().play(this, R.raw.single);
    }

    /**
     * Restores the saved attempts, or on a fresh start loads every attempt stored under the
     * session uuid from the intent.
     */
    protected void loadAttempts(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            attempts = savedInstanceState.getParcelableArrayList(BUNDLE_ATTEMPTS);
        } else {
            String sessionUuid = getIntent().getStringExtra(EXTRA_SESSION_UUID);
            attempts = Attempt.table.getBy(Attempt.table.getFields().source_session_uuid, sessionUuid);
        }
        for (Attempt attempt : attempts) {
            // The first attempt tied to a set decides questionSet and lesson, and the loop stops
            // there.
            if (attempt.question_set.getId() != null) {
                questionSet = attempt.question_set.get();
                lesson = questionSet.lesson.get();
                break;
            }
        }
    }

    /**
     * The order is needed: the header and buttons need lesson and questionSet from loadAttempts,
     * and initPointsRecap parses the counts that initDetails writes.
     */
    protected void initActivity(Bundle savedInstanceState) {
        loadAttempts(savedInstanceState);

        initHeader();

        initDetails();

        initButtons();

        if (savedInstanceState == null) {
            initPointsRecap();
        }
    }

    /**
     * The set's 1-based place in its lesson is found by comparing ids as strings, and is 1 if no
     * match is found. The third or last set gets the looping congratulation layout; any other set
     * gets the regular header with its number and the lesson title.
     */
    protected void initHeader() {
        Integer lessonScore = getUserProgress().getScore(lesson);
        setStrengthProgress(lessonScore);

        int questionSetIndex = 1;
        ArrayList<QuestionSet> questionSets = QuestionSet.table.getBy(lesson);
        for (int i = 0; i < questionSets.size(); i++) {
            if (questionSets.get(i).getId().toString().equals(questionSet.getId().toString())) {
                questionSetIndex = i + 1;
                break;
            }
        }

        if (questionSetIndex == 3 || questionSetIndex == questionSets.size()) {
            findViewById(R.id.last_set_reap).setVisibility(View.VISIBLE);
            animateCongratulation();
        } else {
            findViewById(R.id.regular_recap).setVisibility(View.VISIBLE);
            String recapHeader2 = String.format(getResources().getString(R.string.recap_header_2), questionSetIndex, lesson.title.translate());
            ((TextView) findViewById(R.id.recap_header_2)).setText(recapHeader2);
        }
    }

    /**
     * Counts answered attempts and the correct ones among them. The mean time uses only attempts
     * that were answered or took time, so one skipped at once does not pull the mean down. For
     * example, 605 seconds over 5 such attempts rounds to 121, shown as "2:01".
     */
    protected void initDetails() {
        Integer correct = 0;
        Integer numAnsweredQuestions = 0;
        int duration = 0;
        int numQuestionsForDuration = 0;
        for (Attempt attempt : attempts) {
            if (attempt.is_answered.getValue()) {
                numAnsweredQuestions += 1;
                if (attempt.is_correct.getValue()) {
                    correct += 1;
                }
            }
            if (attempt.is_answered.getValue() || (attempt.duration.getValue() > 0)) {
                numQuestionsForDuration += 1;
                duration += attempt.duration.getValue();
            }
        }

        // The skipped count is shown only when the configuration lets practice questions be
        // skipped.
        if (getResources().getBoolean(R.bool.ltg_property_practice_can_skip)) {
            findViewById(R.id.skipped_questions).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.num_skipped)).setText(
                    (attempts.size() - numAnsweredQuestions) + " / " + attempts.size() + " "
                            + getResources().getString(R.string.skipped));
        }

        ((TextView) findViewById(R.id.num_correct)).setText(correct.toString());
        ((TextView) findViewById(R.id.num_questions)).setText("/" + attempts.size() + " ");

        String meanDurationString = "-";
        if (numQuestionsForDuration > 0) {
            int meanDuration = Math.round((float) duration / numQuestionsForDuration);
            // "%02d" pads the seconds, so 61 reads "1:01" and not "1:1".
            meanDurationString = (meanDuration / 60) + ":" + String.format("%02d", meanDuration % 60);
        }
        ((TextView) findViewById(R.id.mean_time)).setText(
                meanDurationString + " / " + getResources().getString(R.string.question));

        // Gets the summed duration of the attempts counted above.
        calcExceptionTime(duration);
    }

    /**
     * The allowed time is the lesson section's duration times the number of attempts, skipped ones
     * included. With 60 per question and 10 attempts, 600 is allowed; a total of 675 shows "1:15"
     * over, and a total at or under 600 shows nothing.
     */
    protected void calcExceptionTime(int totalDuration) {
        int requestTotalDuration = lesson.section.get().duration.getValue() * attempts.size();
        int exceptionDuration = totalDuration - requestTotalDuration;

        if (exceptionDuration > 0) {
            findViewById(R.id.exception_time_section).setVisibility(View.VISIBLE);
            String exceptionDurationStr = (exceptionDuration / 60) + ":" + String.format("%02d", exceptionDuration % 60) + " " +
                    getString(R.string.time_exception);
            ((TextView) findViewById(R.id.exception_time)).setText(exceptionDurationStr);
        }
    }

    protected void initButtons() {
        int numSolvedSets = getUserProgress().getNumSolvedSets(lesson);
        int numSets = getUserProgress().getNumSets(lesson);
        // The same 3-or-all rule as the lesson-set bonus decides between the next-lesson and
        // next-set buttons.
        if ((numSolvedSets == 3) || (numSolvedSets == numSets)) {
            findViewById(R.id.next_lesson).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.next_set).setVisibility(View.VISIBLE);
            ArrayList<QuestionSet> questionSets = QuestionSet.table.getBy(lesson);
            // The next set is the one whose list index equals the solved count: with one solved
            // set, index 1, the second set, is chosen.
            final QuestionSet nextQuestionSet = questionSets.get(numSolvedSets);
            findViewById(R.id.next_set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goNextSet(nextQuestionSet);
                }
            });
        }
    }

    /**
     * Before layout the view measures 0 and its pivot would be wrong, so the first call waits for
     * one layout pass. The listener removes itself first so it fires once. After that, each
     * 2-second 0.9→1.1→0.9 pulse calls this method again from its callback, so the pulse repeats.
     */
    private void animateCongratulation() {
        int pivotX = findViewById(R.id.congratulations).getWidth() / 2;
        int pivotY = findViewById(R.id.congratulations).getHeight() / 2;
        if ((pivotX == 0) || (pivotY == 0)) {
            findViewById(R.id.congratulations).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    findViewById(R.id.congratulations).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    animateCongratulation();
                }
            });
            return;
        }
        float[] scaleArray = new float[]{0.9f, 1.1f, 0.9f};
        int[] durationArray = new int[]{1000, 1000};
        LtgUtilities.scaleView(findViewById(R.id.congratulations), scaleArray, durationArray, pivotX, pivotY, new LtgUtilities.LtgCallback() {
            @Override
            public void done() {
                animateCongratulation();
            }
        });
    }

    /**
     * A score at or above the high threshold turns the top bar yellow; below it the sad face is
     * shown. A score at or above the medium threshold also turns the middle bar yellow.
     */
    protected void setStrengthProgress(int score) {
        if (score >= getResources().getInteger(R.integer.ltg_property_score_high)) {
            findViewById(R.id.strength_top).setBackground(
                    ResourcesCompat.getDrawable(getResources(), R.drawable.background_strength_top_yellow, null));
        } else {
            ((ImageView) findViewById(R.id.smile)).setImageDrawable(
                    getResources().getDrawable(R.drawable.sadsmily));
        }
        if (score >= getResources().getInteger(R.integer.ltg_property_score_medium)) {
            findViewById(R.id.strength_middle).setBackground(
                    ResourcesCompat.getDrawable(getResources(), R.drawable.background_strength_middle_yellow, null));
        }
    }

    /**
     * Opens the review screen for the same session and waits for its result under DEBRIEF_CODE.
     */
    public void showDebrief(View view) {
        AnalyticsEvent analyticsEvent = new AnalyticsEvent("Recap Screen");
        analyticsEvent.set("Button Type", "Debrief");
        analyticsEvent.send();

        String sessionUuid = getIntent().getStringExtra(EXTRA_SESSION_UUID);
        Intent intent = new Intent(this, PracticeReviewActivity.class);
        intent.putExtra(EXTRA_SESSION_UUID, sessionUuid);
        startActivityForResult(intent, DEBRIEF_CODE);
    }

    protected void showPopup() {
        boolean isPracticeAlreadySolved = getIntent().getBooleanExtra(EXTRA_ALREADY_SOLVED, false);
        // Only a session being solved for the first time can bring up the popup.
        if (!isPracticeAlreadySolved && getUserInfo().needToShowPopup()) {
            getUserInfo().showPopup(getFragmentManager());
        }
    }

    /**
     * Restarts the same question set and closes this recap.
     */
    public void redoQuestions(View view) {
        AnalyticsEvent analyticsEvent = new AnalyticsEvent("Recap Screen");
        analyticsEvent.set("Button Type", "Redo");
        analyticsEvent.send();

        Intent intent = new Intent(this, PracticeQuestionsActivity.class);
        intent.putExtra("question_set", questionSet);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the chosen next set and closes this recap.
     */
    private void goNextSet(QuestionSet questionSet) {
        Intent intent = new Intent(this, PracticeQuestionsActivity.class);
        intent.putExtra("question_set", questionSet);
        startActivity(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == DEBRIEF_CODE) && (resultCode == RESULT_OK)) {
            int numQuestionsReviewed = data.getIntExtra(NUM_QUESTIONS_REVIEWED, 0);
            if (numQuestionsReviewed == attempts.size() && !reviewBonusGiven) {
                reviewBonusGiven = true;
                PointsSystem.getInstance().addPointsEvent(PointsEvent.PointsEvents.SET_QUESTIONS_REVIEWED, null);
                updateUserPoints(true);
                Toast.makeText(this, getString(R.string.extra_points_for_questions_reviewed), Toast.LENGTH_LONG).show();
            }
        }
    }
}
