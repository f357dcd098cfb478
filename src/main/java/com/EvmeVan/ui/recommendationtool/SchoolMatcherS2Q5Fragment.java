/*
 * Configures the work experience question as select buttons and adds a row of icons, one per
 * answer, growing in size with the answer's position. onViewCreated builds the row after the
 * parent's view set-up; it reuses the layout's question icon as the largest one and inserts
 * smaller ImageViews before it. selectButton lets the parent record the choice, then fades the new
 * icon in and the previous one out over 300 ms. Both methods match icons to answers by the
 * answer's position in answerValues.
 */
package com.EvmeVan.ui.recommendationtool;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

public class SchoolMatcherS2Q5Fragment extends SchoolMatcherQuestionFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The parent runs first, so userAnswers, answerValues and answerTitles are read only after
        // its set-up.
        super.onViewCreated(view, savedInstanceState);

        Object answer = null;
        int selectedButton = -1;
        // With no saved answer, or one not found in answerValues, selectedButton stays -1 and
        // every icon is dimmed.
        if (userAnswers.size() > 0) {
            answer = userAnswers.get(0);
            selectedButton = answerValues.indexOf(answer);
        }

        // one icon per answer, growing in size; unselected ones are dimmed
        LinearLayout iconsLayout = (LinearLayout) view.findViewById(R.id.icons_container);
        // Counting down while inserting at index 0 leaves the children in ascending order. With
        // four answers, i=2, 1 and 0 are inserted at the front in turn, giving the order 0, 1, 2,
        // which selectButton relies on.
        for (int i = answerTitles.size() - 1; i >= 0; i--) {
            // Size is 20 plus 6 per step, and the top margin is (30 - 6i)/2 in integer division.
            // So i=0 gives size 20 and margin 15, and i=3 gives size 38 and margin 6, which aligns
            // the bottoms of the icons.
            int iconSize = LtgUtilities.convertToPixels(20 + i * 6);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            layoutParams.topMargin = LtgUtilities.convertToPixels((30 - i * 6) / 2);
            // A zero-length animation from 0.3 to 0.3 with fill-after sets 30% opacity at once and
            // holds it.
            AlphaAnimation selectAnimation = new AlphaAnimation(0.3f, 0.3f);

            selectAnimation.setDuration(0);
            selectAnimation.setFillAfter(true);
            // The last answer reuses the existing question_icon instead of a new ImageView.
            if (i == answerTitles.size() - 1) {
                ImageView veryBigIcon = (ImageView) view.findViewById(R.id.question_icon);
                if (i != selectedButton) {
                    veryBigIcon.startAnimation(selectAnimation);
                }
                veryBigIcon.setLayoutParams(layoutParams);
            } else {
                ImageView iconImage = new ImageView(getActivity());
                layoutParams.rightMargin = LtgUtilities.convertToPixels(10);
                layoutParams.bottomMargin = LtgUtilities.convertToPixels(10);
                iconImage.setLayoutParams(layoutParams);
                iconImage.setImageResource(getImageId());
                if (selectedButton != i) {
                    iconImage.startAnimation(selectAnimation);
                }
                iconsLayout.addView(iconImage, 0);
            }
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.s2q5_title);
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.bag;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.s2q5_info);
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.WORK_EXPERIENCE;
    }

    @Override
    protected boolean isSelectButtons() {
        return true;
    }

    @Override
    protected String getFirstEventName() {
        return "Work Experience";
    }

    @Override
    protected void selectButton(View view, Object answerValue) {

        Object prevAnswerValue = null;
        if (userAnswers.size() > 0) {
            prevAnswerValue = userAnswers.get(0);
        }
        // The previous answer is captured before the parent runs, so the old icon is still known
        // when choosing which one to fade out.
        super.selectButton(view, answerValue);
        int newButton = answerValues.indexOf(answerValue);
        // Selecting the answer that is already chosen starts no animation.
        if ((prevAnswerValue == null) || (!answerValue.equals(prevAnswerValue))) {
            LinearLayout iconsLayout = (LinearLayout) getView().findViewById(R.id.icons_container);
            for (int i = 0; i < iconsLayout.getChildCount(); i++) {
                ImageView iconImage = (ImageView) iconsLayout.getChildAt(i);
                if (i == newButton) {
                    AlphaAnimation selectAnimation = new AlphaAnimation(0.3f, 1);
                    selectAnimation.setDuration(300);
                    selectAnimation.setFillAfter(true);
                    iconImage.startAnimation(selectAnimation);
                } else if ((prevAnswerValue != null) && (answerValues.indexOf(prevAnswerValue) == i)) {
                    AlphaAnimation selectAnimation = new AlphaAnimation(1, 0.3f);
                    selectAnimation.setDuration(300);
                    selectAnimation.setFillAfter(true);
                    iconImage.startAnimation(selectAnimation);
                }
            }
        }
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_WORK_EXPERIENCE;
    }
}
