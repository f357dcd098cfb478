/*
 * Configures the business-concentration question, in which CONCENTRATION general-data answers are
 * chosen through the base class's picker dialog, with an image, a hint, title and info strings,
 * and its own analytics name and points event.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;

public class SchoolMatcherS3Q4Fragment extends SchoolMatcherQuestionFragment {

	@Override
	protected String getTitle() {
		return getString(R.string.s3q4_title);
	}
	
	@Override
	protected Integer getImageId() {
		return R.drawable.diploma;
	}

	@Override
	protected String getQuestionInfoText() {
		return LtgApp.getInstance().getString(R.string.s3q4_info);
	}

	@Override
	protected String getHint() {
		return getString(R.string.s3q4_hint);
	}
	
	@Override
	protected AppGeneralData.GeneralDataType getDataType() {
		return AppGeneralData.GeneralDataType.CONCENTRATION;
	}
	
	@Override
	protected boolean isPickerDialogBox() {
		return true;
	}

	@Override
	protected String getFirstEventName() {
		return "Business Concentrations";
	}

	@Override
	protected PointsEvent.PointsEvents getFirstPointsEvent() {
		return PointsEvent.PointsEvents.SCHOOL_MATCHER_CONCENTRATION;
	}

}
