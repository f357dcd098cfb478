/*
 * Configures the post-MBA question, in which POST_MBA general-data answers are chosen through the
 * base class's picker dialog. The base class is also given a directions image, hint, title and
 * info strings, the analytics name "Post MBA" and the SCHOOL_MATCHER_POST_MBA points event.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;

public class SchoolMatcherS3Q5Fragment extends SchoolMatcherQuestionFragment {

	@Override
	protected String getTitle() {
		return getString(R.string.s3q5_title);
	}

	@Override
	protected AppGeneralData.GeneralDataType getDataType() {
		return AppGeneralData.GeneralDataType.POST_MBA;
	}

	@Override
	protected Integer getImageId() {
		return R.drawable.directions;
	}

	@Override
	protected String getHint() {
		return getString(R.string.s3q5_hint);
	}

	@Override
	protected String getQuestionInfoText() {
		return LtgApp.getInstance().getString(R.string.s3q5_info);
	}

	@Override
	protected boolean isPickerDialogBox() {
		return true;
	}

	@Override
	protected String getFirstEventName() {
		return "Post MBA";
	}

	@Override
	protected PointsEvent.PointsEvents getFirstPointsEvent() {
		return PointsEvent.PointsEvents.SCHOOL_MATCHER_POST_MBA;
	}

}
