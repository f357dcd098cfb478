/*
 * Builds the score page, which has two fields that each open a NumberPickerDialog when tapped: a
 * highest-score field, shown only after a yes on the first page, and a desired-score field. Picked
 * values go straight into the shared User record, which the activity saves later. When
 * IS_TOTAL_SCORE_SUM is set, scores are totals over all categories, so defaults and limits are
 * multiplied by the category count. Picking a highest score rebuilds the desired section, so its
 * lower limit and its default follow the new value.
 */
package com.EvmeVan.ui.onboarding;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.view.NumberPickerDialog;

public class OnBoardingUserInfoStep2Fragment extends OnBoardingUserInfoFragment
{
    private static final boolean IS_TOTAL_SCORE_SUM = LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_is_total_score_sum);
    private static final int DEFAULT_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_default);
    private static final int MIN_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_min);
    private static final int MAX_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_max);
    private static final int OFFSET_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_offset);
    /**
     * Default gap between the highest score and the desired score, per category.
     */
    private static final int DEFAULT_GROW_SCORE = 50;

    /**
     * Read only for the analytics event; the visible state of the page is set directly by the two
     * setters.
     */
    private boolean isTakenTestBefore = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((ImageView)view.findViewById(R.id.top_icon)).setImageResource(R.drawable.desired);
        ((TextView)view.findViewById(R.id.question2)).setText(getResources().getString(R.string.onboarding_userinfo_text_3));
        view.findViewById(R.id.question2).setVisibility(View.VISIBLE);
        view.findViewById(R.id.desired_score).setVisibility(View.VISIBLE);
        view.findViewById(R.id.next_button).setVisibility(View.VISIBLE);

        initHighestScoreSection();
        initDesiredScoreSection();
    }

    /**
     * Called from the activity while this page may still be off screen, so it needs this
     * fragment's view to exist already.
     */
    public void setTakenTestBefore()
    {
        getView().findViewById(R.id.question1).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.highest_score).setVisibility(View.VISIBLE);
        ((TextView)getView().findViewById(R.id.question1)).setText(getResources().getString(R.string.onboarding_userinfo_text_2));
        isTakenTestBefore = true;
    }

    public void setNoTakenTestBegore()
    {
        getView().findViewById(R.id.question1).setVisibility(View.GONE);
        getView().findViewById(R.id.highest_score).setVisibility(View.GONE);
        isTakenTestBefore = false;
        // A highest score picked before answering no no longer holds.
        User.singleton.get().previous_test_score.set(null);
    }

//region Highest score
    public void initHighestScoreSection()
    {
        final User user = User.singleton.get();

        // Global measurements
        final int factor = (IS_TOTAL_SCORE_SUM ? Category.table.getSize() : 1);

        // Init the value to display
        int highestScoreValue;
        // A missing score is shown as the default but not stored, so previous_test_score stays
        // null until the user picks one, and the desired section keeps its plain defaults.
        if(user.previous_test_score.getValue() == null){ highestScoreValue = DEFAULT_SCORE * factor; }
        else{ highestScoreValue = user.previous_test_score.getValue(); }

        // Init the display element with current value
        final EditText editText = (EditText) getView().findViewById(R.id.highest_score);
        editText.setText(String.valueOf(highestScoreValue));

        // Init number picker
        final String dialogTitle = getResources().getString(R.string.highest_score);
        // The picker is built once here with the current value as its start; later picks only
        // update the text and the user field.
        final NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(dialogTitle, MIN_SCORE * factor,
                MAX_SCORE * factor, highestScoreValue);
        numberPickerDialog.setOffset(OFFSET_SCORE);
        numberPickerDialog.SetOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener()
        {
            @Override
            public void onNumberSet(int selectedValue)
            {
                editText.setText(String.valueOf(selectedValue));
                user.previous_test_score.set(selectedValue);
                // Rebuilding the desired section raises its minimum to the new highest score, and
                // a stored target below that minimum is replaced.
                initDesiredScoreSection();
            }
        });

        // Set picker activation
        editText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                numberPickerDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });
    }
//endregion

//region Desired score
    public void initDesiredScoreSection()
    {
        final User user = User.singleton.get();

        // Set the display element
        final EditText editText = (EditText) getView().findViewById(R.id.desired_score);

        // Global measurements
        final int factor = (IS_TOTAL_SCORE_SUM ? Category.table.getSize() : 1);

        int min = MIN_SCORE * factor;
        int max = MAX_SCORE * factor;
        // With a factor of 1, the default target is the default score plus 50.
        int desired = (DEFAULT_SCORE + DEFAULT_GROW_SCORE) * factor;

        // If the highest score exists
        if(user.previous_test_score.getValue() != null){
            // With a highest score of 300 and a factor of 2, min becomes 300 and desired becomes
            // 300 + 2 * 50 = 400, lowered to max if it would pass it.
            min = user.previous_test_score.getValue();
            desired = min + factor * DEFAULT_GROW_SCORE;
            if(desired > max){ desired = max; }
        }

        // If no valid desired score exists - store the default
        if(user.target_test_score.getValue() == null || user.target_test_score.getValue() < min){
            user.target_test_score.set(desired);
        }

        // If a desired score exist - use it
        else{
            desired = user.target_test_score.getValue();
        }

        editText.setText(String.valueOf(desired));

        // Init number picker
        final String dialogTitle = getResources().getString(R.string.desired_score);
        // The desired picker gets min and max as its limits, so its lower limit is the recorded
        // highest score when one exists.
        final NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(dialogTitle, min, max, desired);
        numberPickerDialog.setOffset(OFFSET_SCORE);
        numberPickerDialog.SetOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener()
        {
            @Override
            public void onNumberSet(int selectedValue)
            {
                editText.setText(String.valueOf(selectedValue));
                user.target_test_score.set(selectedValue);
            }
        });

        // Set picker activation
        editText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                numberPickerDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });
    }
//endregion

    @Override
    protected void goToNextStep(){
        super.goToNextStep();
    }

    @Override
    public void sendAnalyticsEvents()
    {
        new AnalyticsEvent("On-boarding process", "Test desired score screen").send();
        // The answer is sent as the localized yes or no text.
        String takenBefore = (isTakenTestBefore ? getString(R.string.choice_yes) : getString(R.string.choice_no));
        new AnalyticsEvent("On-boarding process", "Taken before").set("Value",takenBefore).send();
    }
}
