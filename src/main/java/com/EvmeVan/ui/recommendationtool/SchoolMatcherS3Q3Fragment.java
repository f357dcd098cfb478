/*
 * Configures the financial-aid question: the base question fragment shows FINANCIAL_AID
 * general-data answers as checkboxes, with its title and info text taken from string resources,
 * plus its own analytics name and points event.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;

public class SchoolMatcherS3Q3Fragment extends SchoolMatcherQuestionFragment {

	@Override
	protected String getTitle() {
		return getString(R.string.s3q3_title);
	}

	@Override
	protected AppGeneralData.GeneralDataType getDataType() {
		return AppGeneralData.GeneralDataType.FINANCIAL_AID;
	}

	@Override
	protected boolean isCheckBoxes() {
		return true;
	}

	@Override
	protected int getNumAnswers() {
		return 4;
	}

	@Override
	protected String getFirstEventName() {
		return "Financial Aid";
	}

	@Override
	protected PointsEvent.PointsEvents getFirstPointsEvent() {
		return PointsEvent.PointsEvents.SCHOOL_MATCHER_FINANCIAL_AID;
	}

	@Override
	protected String getQuestionInfoText() {
		return LtgApp.getInstance().getString(R.string.s3q3_info);
	}
}
