/*
 * Asks for the enrollment date with a date picker and keeps the answer in the user singleton's
 * enrollment_date. loadPrevUserAnswers seeds userAnswers from a stored date. confirm writes the
 * first answer back and saves the user, and isFinished is true once a date is stored. sendEvents
 * reports the answer's string form under "Enrollment Date".
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.User;

public class SchoolMatcherS3Q1Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.s3q1_title);
    }

    @Override
    protected void loadPrevUserAnswers() {
        // A null stored date adds nothing, leaving userAnswers empty for a first visit.
        if (User.singleton.get().enrollment_date.getValue() != null)
        {
            userAnswers.add(User.singleton.get().enrollment_date.getValue());
        }
    }

    @Override
    public boolean isFinished(){
        return User.singleton.get().enrollment_date.getValue() !=null;
    }

    @Override
    public void confirm() {
        // Needs at least one answer in userAnswers; an empty list throws
        // IndexOutOfBoundsException.
        User.singleton.get().enrollment_date.set(userAnswers.get(0));
        User.singleton.save();
    }

    @Override
    public void sendEvents() {
        // The reported text is the toString of whatever object the date picker placed in
        // userAnswers.
        new AnalyticsEvent("School Matcher").set(getFirstEventName(), userAnswers.get(0).toString()).send();
    }

    @Override
    protected String getFirstEventName() {
        return "Enrollment Date";
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.s3q1_info);
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.calendar;
    }

    @Override
    protected String getHint() {
        return getString(R.string.s3q1_hint);
    }

    @Override
    protected boolean isDatePicker() {
        return true;
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_ENROLLMENT_DATE;
    }
}
