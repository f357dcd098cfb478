/*
 * Drives a two-part region question. A picker stores one WORLD_REGION choice in userAnswers, and
 * only when its enum value is "US" does part 2 appear, where a selector dialog fills
 * secondUserAnswers with STATE answers. View restore, confirm, analytics, the completion check and
 * the picker all branch on whether the region is US. "NO_PREFERENCE" is an exclusive state choice,
 * and the next button is switched as the picker and selector change.
 */
package com.EvmeVan.ui.recommendationtool;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SchoolMatcherS3Q6Fragment extends SchoolMatcherQuestionFragment {
	
	/**
	 * Returned as the second answer count and formatted into the selector title, so both change
	 * together.
	 */
	private static final int MAX_NUM_STATES = 5;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Part 2 starts INVISIBLE, which keeps its layout space, and ends visible only for a
		// restored US region. For example, restored Asia is made VISIBLE here and then INVISIBLE
		// again below.
		getView().findViewById(R.id.question_part2).setVisibility(View.INVISIBLE);
		if (userAnswers.size() > 0) {
			getView().findViewById(R.id.question_part2).setVisibility(View.VISIBLE);
		}
		
		view.findViewById(R.id.divider).setVisibility(View.GONE);
		
		// The selector is set up whatever the region, because the picker can reveal part 2 later
		// without recreating the view.
		initSelectorDialogBox(view);
		
		if (userAnswers.size() > 0) {
			Object answerValue = userAnswers.get(0);
			int index = answerValues.indexOf(answerValue);
			if (!answers.get(index).enum_value.getValue().equals("US")) {
				getView().findViewById(R.id.question_part2).setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	protected void loadPrevUserAnswers() {
		// Also restores the saved state answers, which the US branches below read from
		// secondUserAnswers.
		super.loadPrevUserAnswers();
		loadSecondUserAnswers();
	}
	
	@Override
	protected String getTitle() {
		return getString(R.string.s3q6_title);
	}
	
	@Override
	protected Integer getImageId() {
		return R.drawable.world_location;
	}
	
	@Override
	protected String getHint() {
		return getString(R.string.s3q6_hint);
	}
	
	@Override
	protected String getSecondHint() {
		return getString(R.string.s3q6_hint2);
	}
	
	@Override
	protected String getQuestionInfoText() {
		return LtgApp.getInstance().getString(R.string.s3q6_info);
	}
	
	@Override
	protected AppGeneralData.GeneralDataType getDataType() {
		return AppGeneralData.GeneralDataType.WORLD_REGION;
	}
	
	@Override
	protected AppGeneralData.GeneralDataType getSecondDataType() {
		return AppGeneralData.GeneralDataType.STATE;
	}
	
	@Override
	protected String getSelectorTitle() {
		return getString(R.string.s3q6_selector_title, MAX_NUM_STATES);
	}
	
	@Override
	protected int getSecondNumAnswers() {
		return MAX_NUM_STATES;
	}

	@Override
	protected boolean isPickerDialogBox() {
		return true;
	}
	
	@Override
	public void confirm() {
		super.confirm();
		
		// Expects the region at userAnswers[0]. confirmSecondPart runs only for US, so states left
		// over after switching to another region are not confirmed here.
		Object answerValue = userAnswers.get(0);
		int index = answerValues.indexOf(answerValue);
		if (answers.get(index).enum_value.getValue().equals("US")) {
			confirmSecondPart();
		}
	}
	
	@Override
	public void sendEvents() {
		// The base implementation is not called. For US, one event per selected state is sent with
		// that state's English title, and none is sent for the region itself; for example, US with
		// two states sends two events. Any other region sends a single event.
		Object answerValue = userAnswers.get(0);
		int index = answerValues.indexOf(answerValue);
		if (answers.get(index).enum_value.getValue().equals("US")) {
			for (Object currentUserAnswer : secondUserAnswers) {
				int currentIndex = secondAnswerValues.indexOf(currentUserAnswer);
				String answerText = secondAnswers.get(currentIndex).title_english.getValue();
				new AnalyticsEvent("School Matcher").
					set(getFirstEventName(), answerText).send();
			}
		} else {
			String answerText = answers.get(index).title_english.getValue();
			new AnalyticsEvent("School Matcher").
				set(getFirstEventName(), answerText).send();
		}
	}

	@Override
	protected String getFirstEventName() {
		return "Region of Study";
	}
	
	@Override
	public boolean isFinished() {
		// Completion comes from the stored UserExtraInfo maps, keyed by data-type ordinal, and not
		// from the screen. A non-US region finishes the question. An active US entry needs at
		// least one active STATE entry, so US with only inactive states returns false.
		HashMap<Object, UserExtraInfo> results = userExtraInfoMap.get(getDataType().ordinal());
		if (results == null || results.size() == 0) {
			return false;
		}
		
		// Only the first active region answer counts
		for (UserExtraInfo info : results.values()) {
			if (info.is_active.getValue()) {
				String enumValue = info.info_item.get().enum_value.getValue();
				if (enumValue.equals("US")) {
					HashMap<Object, UserExtraInfo> results2 = userExtraInfoMap.get(getSecondDataType().ordinal());
					if (results2 == null || results2.size() == 0) {
						return false;
					}
					
					for (UserExtraInfo info2 : results2.values()) {
						if (info2.is_active.getValue()) {
							return true;
						}
					}
					return false;
				} else {
					return true;
				}
				
			}
		}
		
		return false;
	}

	@Override
	protected PointsEvent.PointsEvents getFirstPointsEvent() {
		return PointsEvent.PointsEvents.SCHOOL_MATCHER_REGION;
	}
	
	@Override
	protected PickerDialogListener getPickerDialogListener() {
		// The picker keeps exactly one region: it notes the replaced choice, stores the new one,
		// then switches the next button and part 2.
		return new PickerDialogListener() {
			@Override
			protected void onPickerItemSelected(int index) {
				TextView dialogButton = (TextView)getView().findViewById(R.id.custom_dialog_button);
				dialogButton.setText(answerTitles.get(index));
				
				boolean prevAnsUnitedStates = false;
				boolean prevAnswered = false;
				if (!userAnswers.isEmpty()) {
					prevAnswered = true;
					Object answerValue = userAnswers.get(0);
					int ansIndex = answerValues.indexOf(answerValue);
					String prevEnumValue = answers.get(ansIndex).enum_value.getValue();
					prevAnsUnitedStates = (prevEnumValue != null
							&& prevEnumValue.equals("US"));
					
					userAnswers.clear();
				}
				userAnswers.add(answerValues.get(index));
				String enumValue = answers.get(index).enum_value.getValue();
				boolean unitedStates = (enumValue != null
						&& enumValue.equals("US"));
				
				if (unitedStates) {
					
					// Traced: Asia → US with no states hides next and shows part 2; a first pick
					// of US shows part 2 only; US → US changes nothing; nothing → Europe shows
					// next; US → Europe hides part 2 and shows next if no states were chosen;
					// Europe → Asia changes nothing.
					if (prevAnswered && !prevAnsUnitedStates
							&& secondUserAnswers.isEmpty()) {
						// Selected US (and previous answer wasn't US. e.g. Asia)
						hideNextButton();
					}
					
					// Not previously selected US
					if (!(prevAnswered && prevAnsUnitedStates)) {
						LtgUtilities.showView(getView().findViewById(R.id.question_part2));
					}
					
				} else {
					
					if (!prevAnswered) {
						showNextButton();
					} else if (prevAnsUnitedStates) {
						// selected something other than US
						LtgUtilities.hideView(getView().findViewById(R.id.question_part2));
						if (secondUserAnswers.isEmpty()) {
							showNextButton();
						}
					}
				}
				
			}
		};
	}
	
	@Override
	protected SelectorDialogListener getSelectorDialogListener() {
		return new SelectorDialogListener() {
			
			@Override
			protected void onSelectorDialogCreated(View view) {
				super.onSelectorDialogCreated(view);
				
				// On reopening, a saved first state of NO_PREFERENCE disables the other rows
				// again. Row i of answer_list is taken to match secondAnswerValues[i].
				if (secondUserAnswers.size() > 0) {
					Object answerValue = secondUserAnswers.get(0);
					int index = secondAnswerValues.indexOf(answerValue);
					if (secondAnswers.get(index).enum_value.getValue().equals("NO_PREFERENCE")) {
						LinearLayout layoutList = (LinearLayout)selectorDialogView.findViewById(R.id.answer_list);
						for (int i = 0; i < layoutList.getChildCount(); i++) {
							if (i != index) {
								setCheckboxEnable((CheckBox)layoutList.getChildAt(i), false);
							}
						}
					}
				}
			}
			
			@Override
			protected void onSelectorItemSelected(ArrayList<Object> userSelections, Object answerValue, boolean isChecked) {
				int index = secondAnswerValues.indexOf(answerValue);
				String enumValue = secondAnswers.get(index).enum_value.getValue();
				
				// If clicked on "No Preference" then disable other boxes
				if (enumValue != null
						&& enumValue.equals("NO_PREFERENCE")) {
					// userSelections is the dialog's working list, and secondUserAnswers changes
					// only on confirm. Checking NO_PREFERENCE makes it the only selection.
					// Unchecking it rebuilds the list from the rows still checked and hides next
					// when none remain.
					LinearLayout layoutList = (LinearLayout)selectorDialogView.findViewById(R.id.answer_list);
					if (isChecked) {
						
						showNextButton();
						
						for (int i = 0; i < layoutList.getChildCount(); i++) {
							// Disable or enable other boxes (depending on isChecked)
							if (i != index) {
								// !isChecked is false in this branch, so the other rows are only
								// disabled.
								setCheckboxEnable((CheckBox)layoutList.getChildAt(i), !isChecked);
							}
						}
						userSelections.clear();
						userSelections.add(answerValue);
					} else {
						userSelections.clear();
						
						for (int i = 0; i < layoutList.getChildCount(); i++) {
							if (i != index) {
								CheckBox currentCheckBox = (CheckBox)layoutList.getChildAt(i);
								setCheckboxEnable(currentCheckBox, true);
								if (currentCheckBox.isChecked()) {
									userSelections.add(secondAnswerValues.get(i));
								}
							}
						}
						if (userSelections.isEmpty()) {
							hideNextButton();
						}
					}
				} else { // If selected one of the states
					super.onSelectorItemSelected(userSelections, answerValue, isChecked);
				}
			}
			
			@Override
			protected void onSelectorConfirm(ArrayList<Object> userSelections) {
				// States are labelled by their enum value and NO_PREFERENCE by its display title.
				// The labels are sorted before trimming, so the three shown are the alphabetically
				// first, not the first picked.
				secondUserAnswers.clear();
				secondUserAnswers.addAll(userSelections);
				
				TextView textView = (TextView)getView().findViewById(R.id.selector_button);
				String[] states = new String[secondUserAnswers.size()];
				for (int i = 0; i < secondUserAnswers.size(); i++) {
					int index = secondAnswerValues.indexOf(secondUserAnswers.get(i));
					
					String stateName = secondAnswers.get(index).enum_value.getValue();
					if (stateName.equals("NO_PREFERENCE")) {
						states[i] = secondAnswerTitles.get(index);
					} else {
						states[i] = stateName;
					}
				}
				Arrays.sort(states);
				if (secondUserAnswers.size() > 3) {
					int toIndex = 3;
					states = Arrays.copyOfRange(states, 0, toIndex);
				}
				// Arrays.toString gives "[a, b, c]", which becomes "a, b, c"; an empty selection
				// gives an empty label. Five states show the first three sorted, followed by
				// "...".
				String stateNamesText = Arrays.toString(states).replace("[", "").replace("]", "");
				
				if (secondUserAnswers.size() > 3) {
					stateNamesText += "...";
				}
				
				textView.setText(stateNamesText);
			}
		};
	}
}
