/*
 * Configures the undergraduate institute question with a title, image, info text, hint and
 * UNDERGRADUATE_INSTITUTE data, reported as "Institution". It extends the parent's auto-complete
 * set-up so that the text field spans the full width.
 */
package com.EvmeVan.ui.recommendationtool;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

public class SchoolMatcherS2Q3Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.s2q3_title);
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.uni;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.s2q3_info);
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.UNDERGRADUATE_INSTITUTE;
    }

    @Override
    protected String getHint() {
        return getString(R.string.s2q3_hint);
    }

    /**
     * The parent builds the auto-complete selector first, so auto_complete_text_view exists in
     * dialogView before its layout params are changed here.
     */
    @Override
    protected void initAutoCompleteSelector(View dialogView) {
        super.initAutoCompleteSelector(dialogView);
        AutoCompleteTextView tv = (AutoCompleteTextView) dialogView.findViewById(R.id.auto_complete_text_view);
        // The cast needs the field's container to supply margin-capable layout params; any other
        // type throws ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Each side gets 5 units of margin, converted to pixels by LtgUtilities, so the full-width
        // field does not touch the dialog edges.
        layoutParams.leftMargin = LtgUtilities.convertToPixels(5);
        layoutParams.rightMargin = LtgUtilities.convertToPixels(5);
        // The edited params are set back on the view so that the new width and margins take effect
        // in the next layout pass.
        tv.setLayoutParams(layoutParams);
    }

    @Override
    protected String getFirstEventName() {
        return "Institution";
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_UNDERGRADUATE_INSTITUTE;
    }
}
