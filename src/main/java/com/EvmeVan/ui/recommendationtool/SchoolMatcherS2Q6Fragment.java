/*
 * Asks a yes/no military service question whose answers are built locally as two titles paired
 * with Boolean true and false. A previous answer is loaded from the user singleton's
 * is_military_service and written back there by confirm, which then saves the user. isFinished
 * reports whether a value is stored. sendEvents reports "Yes" or "No" under "Military Experience".
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.User;

public class SchoolMatcherS2Q6Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.s2q6_title);
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.army;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.s2q6_info);
    }

    @Override
    protected boolean isSelectButtons() {
        return true;
    }

    @Override
    protected void initAnswersLists() {
        // Titles and values are added in the same order, so index 0 is yes/true and index 1 is
        // no/false.
        answerTitles.add(getString(R.string.choice_yes));
        answerTitles.add(getString(R.string.choice_no));
        answerValues.add(Boolean.valueOf(true));
        answerValues.add(Boolean.valueOf(false));
    }

    @Override
    protected String getFirstEventName() {
        return "Military Experience";
    }

    @Override
    protected void loadPrevUserAnswers() {
        // Only a stored, non-null value is added, so an unanswered question starts with an empty
        // userAnswers.
        if (User.singleton.get().is_military_service.getValue() != null)
        {
            userAnswers.add(User.singleton.get().is_military_service.getValue());
        }
    }

    @Override
    public void confirm(){
        // Reads the first answer, so an answer must have been chosen; an empty userAnswers throws
        // IndexOutOfBoundsException here and in sendEvents.
        User.singleton.get().is_military_service.set(userAnswers.get(0));
        User.singleton.save();
    }

    @Override
    public void sendEvents() {
        String firstUserAnswers = "No";
        // Goes through the string form, so Boolean.TRUE gives "true" and yields "Yes", and false
        // yields "No".
        if (Boolean.valueOf((userAnswers.get(0)).toString())) {
            firstUserAnswers = "Yes";
        }
        new AnalyticsEvent("School Matcher").
                set(getFirstEventName(), firstUserAnswers).
                send();
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_MILITARY;
    }

    @Override
    public boolean isFinished(){
        return User.singleton.get().is_military_service.getValue() !=null;
    }

}
