/*
 * Configures the native language question: its answers come from NATIVE_LANGUAGE general data and
 * are chosen in a picker dialog. Analytics and points use "Language" and SCHOOL_MATCHER_LANGUAGE.
 * No info text is overridden, so the parent's getQuestionInfoText applies.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;

public class SchoolMatcherS1Q3Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.s1q3_title);
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.language;
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.NATIVE_LANGUAGE;
    }

    @Override
    protected String getHint() {
        return getString(R.string.s1q3_hint);
    }

    @Override
    protected String getFirstEventName() {
        return "Language";
    }

    @Override
    protected boolean isPickerDialogBox() {
        return true;
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_LANGUAGE;
    }
}
