package com.EvmeVan.ui.onboarding;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.analytics.AnalyticsActivity;
import com.EvmeVan.ui.view.LtgProgressBar;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;

public class OnBoardingAnalyticsActivity extends AnalyticsActivity {

    //Score ranges
    private static final int STRENGTH_SCORE_MEDIUM = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_medium);
    private static final int STRENGTH_SCORE_HIGH = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_high);

    /**
     * Holds exactly three colours. promoteProgressPoints and the loop in showGettingResultsDialogs
     * index it by point, so progress_points may have at most three children.
     */
    private int[] progressPointsColors;
    private int[] progressPointsDarkColors;

    @Override
    protected void initTopPanel() {}

    @Override
    protected void updateActivity() {
        setContentView(R.layout.activity_onboarding_analytics);

        // Add sections to analytics page
        LinearLayout itemList = (LinearLayout) findViewById(R.id.item_list);
        // One child per section, added in Section.table.getAll() order. showAnalytics relies on
        // child i matching sections.get(i).
        itemList.removeAllViews();

        for (Section section : Section.table.getAll()) {
            View sectionItem = createSectionItem(section, itemList);
            // The score stays hidden until showAnalytics reveals it and animates the bar.
            sectionItem.findViewById(R.id.section_score_text).setVisibility(View.GONE); //Hide section score
            itemList.addView(sectionItem);
        }

        showGettingResultsDialogs();
    }

    /**
     * Returns step 2 to the activity that started this one.
     */
    public void goToNextStep(View view) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("step", 2);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /* Private methods */

    private void showGettingResultsDialogs() {
        //Prepare progress points dialog
        progressPointsColors = new int[]{
                getResources().getColor(R.color.sky),
                getResources().getColor(R.color.highlight2),
                getResources().getColor(R.color.red)};
        progressPointsDarkColors = new int[] {
                LtgUtilities.darkenColor(progressPointsColors[0], 0.6f),
                LtgUtilities.darkenColor(progressPointsColors[1], 0.6f),
                LtgUtilities.darkenColor(progressPointsColors[2], 0.6f)};

        final LinearLayout progressPoints = (LinearLayout) findViewById(R.id.progress_points);
        // Child i uses dark colour i, so a fourth child would overrun the array.
        for (int i = 0; i < progressPoints.getChildCount(); i++) {
            LtgUtilities.changeShapeBackgroundColor(progressPoints.getChildAt(i), progressPointsDarkColors[i]);
        }

        //Prepare background dialog
        findViewById(R.id.get_results_dialog).setAlpha(0.8f);

        //Show dialog after short delay
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                // The dialog appears 600 ms after setup and the analytics 2000 ms after that,
                // about 2.6 s in total.
                LtgUtilities.showView(findViewById(R.id.get_results_dialog));

                //Start promotion loop
                promoteProgressPoints(0);

                //Show analytics after short delay
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() { showAnalytics(); }
                }, 2000);
            }
        }, 600);
    }

    private void showAnalytics() {
        findViewById(R.id.bottom_section).setVisibility(View.VISIBLE);

        //Correct bottom padding to fit bottom_section
        findViewById(R.id.bottom_section).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // This listener is never removed. It runs on every layout pass and keeps the list's
            // bottom padding equal to bottom_section's height, so the last item is not hidden
            // behind it.
            public void onGlobalLayout() {
                int height = findViewById(R.id.bottom_section).getHeight();
                findViewById(R.id.item_list).setPadding(0,0,0,height);
            }
        });

        //Hide progress points dialogs
        LtgUtilities.hideView(findViewById(R.id.get_results_dialog));

        //Get user progress info
        ArrayList<Section> sections = Section.table.getAll();
        // A section counts as low, as medium, or as neither when its score is at least
        // STRENGTH_SCORE_HIGH.
        int numLows = 0, numMediums = 0, numSkippedQuestions=0;
        for (int i = 0; i < sections.size(); i++) {
            LinearLayout progressSection = (LinearLayout) findViewById(R.id.item_list);
            View sectionItem = progressSection.getChildAt(i);

            //Animate section score progressbar fill
            sectionItem.findViewById(R.id.section_score_text).setVisibility(View.VISIBLE);
            Section section = sections.get(i);
            Integer sectionScore = getUserProgress().getScore(section);
            ((LtgProgressBar) sectionItem.findViewById(R.id.section_score_progressbar)).setProgress(sectionScore, 1200);

            // A zero score is never counted as low. It falls to the medium test and counts as
            // medium whenever STRENGTH_SCORE_HIGH is above zero.
            if(sectionScore != 0 && sectionScore < STRENGTH_SCORE_MEDIUM) numLows++;
            else if(sectionScore < STRENGTH_SCORE_HIGH) numMediums++;

            numSkippedQuestions += getUserProgress().getNumSkipped(section);
        }

        //Choose analytics title
        int desiredScore = User.singleton.get().target_test_score.getValue();
        String userName = User.singleton.get().first_name.getValue();
        // The initial test's questions are counted, as that is the test just taken. If there are
        // none and nothing was skipped, 0 == 0 still selects title 0.
        int numTestQuestions = Question.table.getIds()
                .getBy(Question.table.getFields().source_type,
                        Question.SourceType.InitialTest.ordinal())
                .size();

        // Needs at least six entries. Titles 0 and 1 take the score, 2 and 3 take the name then
        // the score, and 4 and 5 take only the name. Skip counts are checked before any score
        // test, so one skip overrides every score-based title.
        String [] analyticsTitlesArray = getResources().getStringArray(R.array.onboarding_analytics_titles);
        String analyticsTitleToShow;
        //Exam not started titles
        if(numSkippedQuestions == numTestQuestions) analyticsTitleToShow = String.format(analyticsTitlesArray[0], desiredScore);
        else if(numSkippedQuestions>0) analyticsTitleToShow = String.format(analyticsTitlesArray[1], desiredScore);
        //Exam started titles
        else if(numLows==sections.size()) analyticsTitleToShow = String.format(analyticsTitlesArray[2], userName, desiredScore);
        else if(numLows>0) analyticsTitleToShow = String.format(analyticsTitlesArray[3], userName, desiredScore);
        else if(numMediums==sections.size()) analyticsTitleToShow = String.format(analyticsTitlesArray[4], userName);
        else analyticsTitleToShow = String.format(analyticsTitlesArray[5], userName);

        ((TextView)findViewById(R.id.onboarding_analytics_text)).setText(analyticsTitleToShow);

        new AnalyticsEvent("Score Screen").send();
    }

    /**
     * Lights one point at a time and dims the previous one, 150 ms apart. Cycle: point 0 at 0 ms,
     * 1 at 150, 2 at 300, dimmed at 450, restart at 750. The only exit is the results dialog
     * being GONE, which is checked at the start of each step.
     */
    private void promoteProgressPoints(final int pointIndex) {
        //Cancel async if the dialog is no longer on stage
        if(findViewById(R.id.get_results_dialog).getVisibility() == View.GONE) return;

        final LinearLayout progressPoints = (LinearLayout) findViewById(R.id.progress_points);

        if(pointIndex>0) LtgUtilities.changeShapeBackgroundColor(progressPoints.getChildAt(pointIndex-1), progressPointsDarkColors[pointIndex-1]);
        LtgUtilities.changeShapeBackgroundColor(progressPoints.getChildAt(pointIndex), progressPointsColors[pointIndex]);

        //Choose if loop for next point, or finish
        if(pointIndex < 2) {
            new Handler().postDelayed(new Runnable() {
                @Override public void run() { promoteProgressPoints(pointIndex + 1); }}, 150);
        }
        else{
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    LtgUtilities.changeShapeBackgroundColor(progressPoints.getChildAt(pointIndex), progressPointsDarkColors[pointIndex]);

                    //Restart promotion loop after short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() { promoteProgressPoints(0); }}, 300);
                }}, 150);
        }
    }

}
