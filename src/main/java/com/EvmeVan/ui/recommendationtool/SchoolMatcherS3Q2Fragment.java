/*
 * Configures the teaching-format question as a checkbox list of TEACHING_FORMAT answers with one
 * exclusive option, the answer whose enum value is "UNDECIDED". Checking it disables the other
 * boxes and cuts the selection down to that answer alone. Unchecking it re-enables the other boxes
 * and rebuilds the selection from those still checked. initCheckBoxes reapplies the same lock when
 * a restored first answer is UNDECIDED, and every other box is handled by the base class.
 */
package com.EvmeVan.ui.recommendationtool;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;

public class SchoolMatcherS3Q2Fragment extends SchoolMatcherQuestionFragment {

	@Override
	protected String getTitle() {
		return getString(R.string.s3q2_title);
	}

	@Override
	protected String getQuestionInfoText() {
		return LtgApp.getInstance().getString(R.string.s3q2_info);
	}

	@Override
	protected AppGeneralData.GeneralDataType getDataType() {
		return AppGeneralData.GeneralDataType.TEACHING_FORMAT;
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
		return "Teaching Format";
	}
	
	@Override
	protected void initCheckBoxes(View view) {
		super.initCheckBoxes(view);
		
		// When restoring, only the first saved answer is inspected. Child i of checkBoxesSection
		// is taken to match answerValues[i], so every box except the UNDECIDED one at that index
		// is disabled.
		if (userAnswers.size() > 0) {
			Object answerValue = userAnswers.get(0);
			int index = answerValues.indexOf(answerValue);
			String enumValue = answers.get(index).enum_value.getValue();
			if (enumValue != null) {
				if (enumValue.equals("UNDECIDED")) {
					RelativeLayout checkBoxesSection = (RelativeLayout)getView().findViewById(R.id.checkBoxesSection);
					for (int i = 0; i < checkBoxesSection.getChildCount(); i++) {
						CheckBox currentCheckBox = (CheckBox)checkBoxesSection.getChildAt(i);
						if (i != index) {
							setCheckboxEnable(currentCheckBox, false);
						}
					}
				}
			}
		}	
	}
	
	@Override
	protected void setCheckBox(CheckBox checkBox, Object answerValue, boolean isChecked) {
		int index = answerValues.indexOf(answerValue);
		String enumValue = answers.get(index).enum_value.getValue();

		// If clicked on an undecided checkbox, disable other checkboxes
		if (enumValue != null
				&& enumValue.equals("UNDECIDED")) {
			RelativeLayout checkBoxesSection = (RelativeLayout)getView().findViewById(R.id.checkBoxesSection);
			// Example with UNDECIDED at index 3: checking it sets userAnswers to [value 3] and
			// drops earlier picks. Unchecking it while box 1 is still checked gives [value 1] and
			// leaves the next button as it is; with nothing else checked, next is hidden.
			if (isChecked) {
				// Disable other checkboxes
				for (int i = 0; i < checkBoxesSection.getChildCount(); i++) {
					setCheckboxEnable(checkBoxesSection.getChildAt(i), false);
				}
				// The loop above also disabled the clicked box, so it is re-enabled here to let
				// the user uncheck UNDECIDED.
				setCheckboxEnable(checkBox, true);
				this.userAnswers.clear();
				this.userAnswers.add(answerValue);
				showNextButton();
			} else {
				// Clear user answers and enable other checkboxes
				this.userAnswers.clear();
				for (int i = 0; i < checkBoxesSection.getChildCount(); i++) {
					if (i != index) {
						CheckBox currentCheckBox = (CheckBox)checkBoxesSection.getChildAt(i);
						setCheckboxEnable(currentCheckBox, true);
						if (currentCheckBox.isChecked()) {
							this.userAnswers.add(answerValues.get(i));
						}
					}
				}
				if (this.userAnswers.isEmpty()) {
					hideNextButton();
				}
			}
		} else {
			// Any other item
			super.setCheckBox(checkBox, answerValue, isChecked);
		}
	}

	@Override
	protected PointsEvent.PointsEvents getFirstPointsEvent() {
		return PointsEvent.PointsEvents.SCHOOL_MATCHER_TEACHING_FORMAT;
	}

}
