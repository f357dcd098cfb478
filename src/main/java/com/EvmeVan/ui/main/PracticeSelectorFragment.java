/*
 * Shows a swipeable carousel of study buttons for one lesson: a theory (flashcards) button at
 * index 0, followed by one practice button per question set. onCreateView tints the icons and
 * builds a four-page carousel, and setLesson later rebuilds it if the lesson needs a different
 * number of pages. setLesson then resets every button, fills the strength bar, unlocks solved sets
 * and the first unsolved one, and scrolls to the button the user should take next. The lesson it
 * was given is stored so onResume can refresh progress and setFullScreen can show the section
 * position, so both depend on setLesson having run after the view exists.
 */
package com.EvmeVan.ui.main;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.flashcard.FlashcardsActivity;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.PracticeRecapActivity;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;

public class PracticeSelectorFragment extends Fragment {

    private LtgViewPager viewPager;
    /**
     * Buttons in page order, where index i is the page at position i. They are rebuilt together
     * with the pager by initCarousel and restyled by initPracticeTaskButtons and
     * setButtonAsStudied.
     */
    private ArrayList<View> practiceTaskButtons = new ArrayList();
    /**
     * Last lesson given to setLesson, or null before the first call. It is compared by reference
     * in setLesson to tell a new lesson from a refresh.
     */
    private Lesson lesson;

    private final int FLASHCARD_SET_INDEX = 0;

    /**
     * Read once when the class loads, through the application singleton. setStrengthProgress
     * compares the lesson score against these thresholds.
     */
    private final static int STRENGTH_SCORE_MEDIUM = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_medium);
    private final static int STRENGTH_SCORE_HIGH = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_high);

    /**
     * Blue icons mark open or locked buttons and white icons mark studied ones, with one tinted
     * copy per colour and image.
     */
    private Drawable blueBookIcon;
    private Drawable blueFlashcardsIcon;
    private Drawable whiteBookIcon;
    private Drawable whiteFlashcardsIcon;

    public PracticeSelectorFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_practice_selector, container, false);

        // mutate() gives each copy its own state, so the blue and white filters on the same image
        // resource do not overwrite each other.
        blueBookIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.book, null).mutate();
        blueBookIcon.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);
        blueFlashcardsIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.flashcards, null).mutate();
        blueFlashcardsIcon.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);
        whiteBookIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.book, null).mutate();
        whiteBookIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        whiteFlashcardsIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.flashcards, null).mutate();
        whiteFlashcardsIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // The lesson is not known yet, so four pages are built. setLesson replaces them only when
        // the lesson needs a different count.
        initCarousel(view, inflater, 4);

        return view;
    }

    /**
     * Replaces whatever the carousel frame holds with a new pager, and inflates numButtons fresh
     * buttons that the adapter hands out by position.
     */
    private void initCarousel(View view, LayoutInflater inflater, final int numButtons) {
        viewPager = new LtgViewPager(getActivity());
        viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((FrameLayout)view.findViewById(R.id.practice_task_carousel)).removeAllViews();
        ((FrameLayout)view.findViewById(R.id.practice_task_carousel)).addView(viewPager);

        // Buttons of a previous carousel still belong to the old pager
        practiceTaskButtons.clear();
        for(int i=0;i<numButtons;i++) {
            View practiceTaskButton = inflater.inflate(R.layout.button_practice_carousel, viewPager, false);
            ((TextView) practiceTaskButton.findViewById(R.id.checkmark)).setText("\u2713");
            practiceTaskButtons.add(practiceTaskButton);
        }
        // The limit equals the page count, so the pager keeps every button attached instead of
        // dropping pages that scroll out of range.
        viewPager.setOffscreenPageLimit(numButtons);

        // Side padding of 50dp, with clipToPadding off, lets the neighbouring buttons show at both
        // edges. For example, at a density of 2.0 the padding is 100px and the page margin is
        // 10px.
        int buttonSidePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        viewPager.setPadding(buttonSidePadding, 0, buttonSidePadding, 0);
        viewPager.setClipToPadding(false);
        viewPager.setPageMargin(buttonSidePadding / 10);

        PagerAdapter adapter = new PagerAdapter() {

            // Boolean checking whether the object is a View.
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // Setting data for each View.
            @Override
            public Object instantiateItem(View collection, int position) {
                ((LtgViewPager) collection).addView(practiceTaskButtons.get(position), 0);
                // The button itself serves as the page key, which is why isViewFromObject can
                // compare by identity.
                return practiceTaskButtons.get(position);
            }

            // Getting the total size.
            @Override
            public int getCount() {
                // numButtons is captured from the initCarousel call, so a new count needs a new
                // adapter and pager.
                return numButtons;
            }
        };
        viewPager.setAdapter(adapter);
    }

    public void setLesson(final Lesson lesson) {
        ArrayList<QuestionSet> questionSets = QuestionSet.table.getBy(lesson);
        // One page per question set plus the theory page. For example, a lesson with three sets
        // needs four pages, matches the initial carousel, and causes no rebuild.
        if(viewPager.getAdapter().getCount() != questionSets.size() + 1) {
            initCarousel(getView(), getActivity().getLayoutInflater(), questionSets.size() + 1);
        }
        // Every button returns to its blue, locked state first. Buttons from the previous lesson's
        // progress are then unlocked again only if this lesson earns it.
        initPracticeTaskButtons();

        ((TextView) getView().findViewById(R.id.lesson_title)).setText(lesson.title.translate());

        setStrengthProgress(lesson);

        // The theory button is always clickable and opens flashcards for this lesson, passing its
        // id as a string.
        practiceTaskButtons.get(FLASHCARD_SET_INDEX).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FlashcardsActivity.class);
                intent.putExtra("extra_lesson_id", lesson.getId().toString());
                startActivity(intent);
            }
        });

        Integer currentSetIndex;
        // For a lesson not yet learned, the practice buttons stay disabled from the reset above.
        if (UserProgress.getInstance().isLearned(lesson)) {
            setButtonAsStudied(FLASHCARD_SET_INDEX);
            currentSetIndex = 0;
            for (final QuestionSet questionSet : questionSets) {
                // Offset by one because index 0 is the theory button.
                final View currentTaskButton = practiceTaskButtons.get(currentSetIndex + 1);
                // Only the first three question sets are evaluated. Any later set keeps its button
                // disabled, although the counter still advances.
                if(currentSetIndex < 3) {
                    final boolean isSolved = UserProgress.getInstance().isSolved(questionSet);
                    // For example, if set 0 is solved and set 1 is not, then at index 1 the
                    // previous set is solved, so set 1 becomes current.
                    boolean isPrevSetSolved = currentSetIndex > 0 && UserProgress.getInstance().isSolved(questionSets.get(currentSetIndex - 1));  // Check if the previous question set has been solved
                    boolean isCurrent = (!isSolved && currentSetIndex == 0) || (!isSolved && isPrevSetSolved); // Highlight first non-solved question set or first set

                    if(isSolved || isCurrent) { // Only solved sets and the current set are available
                        currentTaskButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), PracticeQuestionsActivity.class);
                                // Opens the questions by default. For a solved set the intent is
                                // replaced below with a recap.
                                intent.putExtra("question_set", questionSet);

                                if (isSolved) {
                                    intent = new Intent(getActivity(), PracticeRecapActivity.class);
                                    // Attempts are sorted by creation date, so the last one is the
                                    // most recent, and its session uuid picks the recap to show.
                                    // This relies on a solved set having at least one attempt.
                                    ArrayList<Attempt> attempts = Attempt.table.addOrder(Attempt.table.getFields().client_creation_date).getBy(questionSet);
                                    String sessionUuid = attempts.get(attempts.size() - 1).source_session_uuid.getValue();
                                    intent.putExtra("extra_session_uuid", sessionUuid);
                                    intent.putExtra("extra_already_solved", true);
                                }

                                startActivity(intent);
                            }
                        });

                        currentTaskButton.setEnabled(true);

                        // Jump to first non-solved question set (including first set)
                        if (!isSolved) {
                            // The intro text array is indexed like the pages. For example, if the
                            // second set is the first unsolved one, index 2 supplies both the text
                            // and the page. The break leaves every later set locked.
                            int taskToScroll = currentSetIndex + 1;
                            ((TextView) getView().findViewById(R.id.practice_intro)).setText(getResources().getStringArray(R.array.carousel_text)[taskToScroll]);
                            viewPager.setCurrentItem(taskToScroll, false);
                            break;
                        } else {
                            setButtonAsStudied(currentSetIndex + 1);
                        }
                    }
                }
                // Counts every set seen, including those past the third.
                currentSetIndex++;

                // Reached only when all evaluated sets (three, or fewer in a shorter lesson) are
                // solved.
                if(currentSetIndex == Math.min(3, questionSets.size())) {
                    ((TextView) getView().findViewById(R.id.practice_intro)).setText(getResources().getStringArray(R.array.carousel_text)[4]);
                    // onResume passes the same object again, so a refresh keeps the user's scroll
                    // position and only a different lesson returns to the theory page.
                    if (this.lesson != lesson) {    // Reset only for new lessons
                        viewPager.setCurrentItem(0, false);
                    }
                }
            }
        } else {
            // An unlearned lesson starts on the theory page, with the first intro text.
            viewPager.setCurrentItem(0, false);
            String text = getResources().getStringArray(R.array.carousel_text)[0];
            ((TextView) getView().findViewById(R.id.practice_intro)).setText(text);
        }

        // Stored only after the loop, so the reference check above still sees the previous lesson.
        this.lesson = lesson;
    }

    /**
     * Expands the selector to fill the screen and shows the section title. It needs setLesson to
     * have run, because it reads the stored lesson.
     */
    public void setFullScreen() {
        getView().findViewById(R.id.triangle_container).setVisibility(View.GONE);
        getView().findViewById(R.id.frame).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        getView().findViewById(R.id.frame).setBackgroundColor(getResources().getColor(R.color.primary));
        getView().findViewById(R.id.lesson_intro).setPadding(100, 100, 100, 100);
        // The carousel's height depends on its width, which is only known after layout. The
        // listener removes itself, so the height is set once.
        getView().findViewById(R.id.practice_task_carousel).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getView().findViewById(R.id.practice_task_carousel).getLayoutParams().height = getView().findViewById(R.id.practice_task_carousel).getWidth() - LtgUtilities.convertToPixels(100);
                getView().findViewById(R.id.practice_task_carousel).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        getView().findViewById(R.id.section_title).setVisibility(View.VISIBLE);

        Section section = lesson.section.get();
        ArrayList<Lesson> lessons = Lesson.table.getBy(section);
        // A 1-based position found by comparing ids as strings. If the lesson is absent from its
        // section, the loop ends at size + 1.
        int lessonIndex = 1;
        for(Lesson lesson : lessons) {
            if(this.lesson.getId().toString().equals(lesson.getId().toString())) {
                break;
            } else {
                lessonIndex++;
            }
        }

        // For example, the third of five lessons in a section gives "Title 3/5".
        String sectionText = section.title.translate() + " " + lessonIndex + "/" + lessons.size();

        ((TextView) getView().findViewById(R.id.section_title)).setText(sectionText);
    }

    /**
     * Marks a button as studied: solved background, white title and icon, and a visible checkmark.
     * Index 0 gets the flashcards icon.
     */
    private void setButtonAsStudied(int index) {
        practiceTaskButtons.get(index).setBackgroundResource(R.drawable.carousel_button_solved);
        ((TextView) practiceTaskButtons.get(index).findViewById(R.id.title)).setTextColor(Color.WHITE);
        practiceTaskButtons.get(index).findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        if(index == FLASHCARD_SET_INDEX) {
            ((ImageView)practiceTaskButtons.get(index).findViewById(R.id.image)).setImageDrawable(whiteFlashcardsIcon);
        } else {
            ((ImageView)practiceTaskButtons.get(index).findViewById(R.id.image)).setImageDrawable(whiteBookIcon);
        }
    }

    /**
     * A three-part bar: the bottom lights up once any set is solved, the middle when the score
     * also reaches the medium threshold, and the top at the high threshold. For example, with a
     * medium threshold of 50, a score of 60 lights the bottom and middle. The bar is hidden when
     * the lesson has no sets.
     */
    private void setStrengthProgress(Lesson lesson) {
        int numSets = UserProgress.getInstance().getNumSets(lesson);
        if (numSets > 0) {
            getView().findViewById(R.id.strength_bar).setVisibility(View.VISIBLE);
            int numSolvedSets = UserProgress.getInstance().getNumSolvedSets(lesson);
            int lessonScore = UserProgress.getInstance().getScore(lesson);

            if (numSolvedSets > 0) {
                getView().findViewById(R.id.strength_bottom).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.background_strength_bottom_yellow, null));
            } else {
                getView().findViewById(R.id.strength_bottom).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.background_strength_bottom, null));
            }
            if (numSolvedSets > 0 && lessonScore >= STRENGTH_SCORE_MEDIUM) {
                getView().findViewById(R.id.strength_middle).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.background_strength_middle_yellow, null));
            } else {
                getView().findViewById(R.id.strength_middle).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.background_strength_middle, null));
            }
            if (numSolvedSets > 0 && lessonScore >= STRENGTH_SCORE_HIGH) {
                getView().findViewById(R.id.strength_top).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.background_strength_top_yellow, null));
            } else {
                getView().findViewById(R.id.strength_top).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.background_strength_top, null));
            }
        } else {
            getView().findViewById(R.id.strength_bar).setVisibility(View.GONE);
        }

    }

    private void initPracticeTaskButtons() {
        for(int i=0;i<practiceTaskButtons.size();i++) {
            View button = practiceTaskButtons.get(i);
            button.setBackgroundResource(R.drawable.carousel_button);
            button.findViewById(R.id.checkmark).setVisibility(View.GONE);
            ((TextView) practiceTaskButtons.get(i).findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.primary));

            if(i == FLASHCARD_SET_INDEX) {
                ((ImageView) button.findViewById(R.id.image)).setImageDrawable(blueFlashcardsIcon);
                ((TextView) button.findViewById(R.id.title)).setText(getResources().getString(R.string.theory));
            } else {
                // Only practice buttons are disabled here, so the theory button stays enabled.
                button.setEnabled(false);
                ((ImageView) button.findViewById(R.id.image)).setImageDrawable(blueBookIcon);
                ((TextView) button.findViewById(R.id.title)).setText(getResources().getString(R.string.practice) + " " + i);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applies the stored lesson, so progress made in the activities started from this
        // screen shows on return.
        if(lesson != null) {
            setLesson(lesson);
        }
    }
}
