/*
 * Configures the undergraduate major question: its options come from UNDERGRADUATE_MAJOR general
 * data and appear as stretched select buttons with a title and info text. No image or hint is
 * overridden. The choice is reported as "Major" and earns SCHOOL_MATCHER_UNDERGRADUATE_MAJOR
 * points.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;

public class SchoolMatcherS2Q2Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.s2q2_title);
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.UNDERGRADUATE_MAJOR;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.s2q2_info);
    }

    @Override
    protected boolean isSelectButtons() {
        return true;
    }

    @Override
    protected boolean isStretchButtons() {
        return true;
    }

    @Override
    protected String getFirstEventName() {
        return "Major";
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_UNDERGRADUATE_MAJOR;
    }
}
