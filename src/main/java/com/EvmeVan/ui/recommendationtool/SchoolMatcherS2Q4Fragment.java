/*
 * Configures the educational background question: its options come from EDUCATIONAL_BACKGROUND
 * general data and appear as stretched select buttons with a title and info text. No image or hint
 * is overridden. The choice is reported as "Educational Experience" and earns
 * SCHOOL_MATCHER_EDUCATIONAL_BACKGROUND points.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;

public class SchoolMatcherS2Q4Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.s2q4_title);
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.s2q4_info);
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.EDUCATIONAL_BACKGROUND;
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
        return "Educational Experience";
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_EDUCATIONAL_BACKGROUND;
    }
}
