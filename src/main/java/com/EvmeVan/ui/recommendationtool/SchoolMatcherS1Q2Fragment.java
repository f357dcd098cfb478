/*
 * Configures the citizenship question of the school matcher by overriding hooks of
 * SchoolMatcherQuestionFragment. Its answers come from COUNTRY general data and are picked in a
 * dialog. It supplies its own image, title, hint and info text. The choice is reported under
 * "Citizenship" and earns SCHOOL_MATCHER_COUNTRY points.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;

public class SchoolMatcherS1Q2Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.COUNTRY;
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.citizenship;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.s1q2_title);
    }

    @Override
    protected String getQuestionInfoText() {
        // The info text is read through the application instance, while the title and hint use the
        // fragment's own getString.
        return LtgApp.getInstance().getString(R.string.s1q2_info);
    }

    @Override
    protected String getHint() {
        return getString(R.string.s1q2_hint);
    }

    @Override
    protected String getFirstEventName() {
        return "Citizenship";
    }

    @Override
    protected boolean isPickerDialogBox() {
        return true;
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_COUNTRY;
    }
}
