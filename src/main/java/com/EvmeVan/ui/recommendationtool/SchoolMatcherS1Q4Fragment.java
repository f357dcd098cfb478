/*
 * Configures the ethnicity question: its answers come from ETHNICITY general data and appear as
 * select buttons with an image, title and info text. No hint is overridden. The chosen answer is
 * reported as "Ethnicity" and earns SCHOOL_MATCHER_ETHNICITY points.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;

public class SchoolMatcherS1Q4Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.s1q4_info);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.s1q4_title);
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.ethnicity;
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.ETHNICITY;
    }

    @Override
    protected boolean isSelectButtons() {
        return true;
    }

    @Override
    protected String getFirstEventName() {
        return "Ethnicity";
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_ETHNICITY;
    }
}
