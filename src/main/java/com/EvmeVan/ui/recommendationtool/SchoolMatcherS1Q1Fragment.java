/*
 * Supplies the first school matcher question: gender picked from buttons, and age from a seek bar
 * between MIN_AGE and MAX_AGE. Answer values are gender ordinals with Other left out. confirm
 * writes the first gender and age answers to the user record and saves it, and sendEvents reports
 * the gender name and the age as two separate analytics events.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;

public class SchoolMatcherS1Q1Fragment extends SchoolMatcherQuestionFragment {
    private final int MIN_AGE = 18;
    private final int MAX_AGE = 120;

    @Override
    protected String getSecondTitle() {
        return getString(R.string.s1q1_title2);
    }

    /**
     * Each gender except Other adds its title and its ordinal as value, so sendEvents can map the
     * stored value back through values().
     */
    @Override
    protected void initAnswersLists() {
        User.Gender[] genders = User.Gender.values();
        for (User.Gender gender: genders) {
            if (gender != User.Gender.Other) {
                answerTitles.add(gender.getTitle());
                answerValues.add(gender.ordinal());
            }
        }
    }

    /**
     * Preloads any stored gender and age so earlier answers show again.
     */
    @Override
    protected void loadPrevUserAnswers() {
        if (User.singleton.get().gender.getValue() != null)
            userAnswers.add(User.singleton.get().gender.getValue());

        if (User.singleton.get().age.getValue() != null)
            secondUserAnswers.add(User.singleton.get().age.getValue());
    }

    /**
     * Complete only when both gender and age are stored on the user.
     */
    @Override
    public boolean isFinished() {
        return User.singleton.get().gender.getValue() != null && User.singleton.get().age.getValue() != null;
    }

    /**
     * Uses the first answer of each list and stamps creation date and device id before saving.
     */
    @Override
    public void confirm() {
        User user = User.singleton.get();
        user.gender.set(userAnswers.get(0));
        user.age.set(secondUserAnswers.get(0));
        user.client_creation_date.set(LtgUtilities.getUtcDate());
        user.device_uuid.set(LtgApp.ANDROID_UID);
        User.singleton.save();
    }

    /**
     * The stored ordinal is turned back into the enum name, e.g. ordinal 0 gives the name of the
     * first Gender constant.
     */
    @Override
    public void sendEvents() {
        String genderTitle = User.Gender.values()[Integer.parseInt(userAnswers.get(0).toString())].name();
        new AnalyticsEvent("School Matcher")
                .set(getFirstEventName(), genderTitle)
                .send();

        new AnalyticsEvent("School Matcher")
                .set(getSecondEventName(), secondUserAnswers.get(0).toString())
                .send();
    }

    @Override
    protected String getFirstEventName() {
        return "Gender";
    }

    @Override
    protected String getSecondEventName() {
        return "Age";
    }

    @Override
    protected boolean isSelectButtons() {
        return true;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.s1q1_title);
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.gender;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.s1q1_info);
    }

    /**
     * The age seek bar runs from 18 to 120.
     */
    @Override
    protected int getMinValue() {
        return MIN_AGE;
    }

    @Override
    protected int getMaxValue() {
        return MAX_AGE;
    }

    @Override
    protected boolean isSeekBar() {
        return true;
    }

    @Override
    protected boolean isHaveSecondPart() {
        return true;
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_GENDER;
    }

    @Override
    protected PointsEvent.PointsEvents getSecondPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_AGE;
    }
}
