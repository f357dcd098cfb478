/*
 * Drives one screen of a multi-step questionnaire, using hook methods that subclasses override to
 * pick the question's answer set, widget type and optional second part. On view creation it loads
 * the answer options from AppGeneralData, fills userAnswers and secondUserAnswers from the saved
 * UserExtraInfo records, and sets up the chosen widget with those answers preselected. Widget
 * callbacks edit the two answer lists and show or hide the activity's next button. The host then
 * calls confirm to write the answers back to the UserExtraInfo table and the static cache. It
 * calls sendEvents or sendQuitEvents for analytics and addPoints for rewards.
 */
package com.EvmeVan.ui.recommendationtool;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.util.LtgUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Base question screen whose behaviour comes from the overridable getters below; the base versions
 * return null, false, 0 or an empty string.
 */
public class SchoolMatcherQuestionFragment extends Fragment {

    /**
     * Static cache shared by every instance: outer key is a GeneralDataType ordinal, inner key is
     * the info item id, value is the saved record. confirmFirstPart and confirmSecondPart update
     * it in place, so later screens and isFinished see new answers without reloading.
     */
    public final static HashMap<Integer, HashMap<Object, UserExtraInfo>> userExtraInfoMap = new HashMap<>();
    /**
     * answers, answerTitles and answerValues are filled in the same loop, so index i refers to the
     * same option in all three; the code relies on this whenever it looks up a value's index and
     * reads the title at that index. The second* lists follow the same rule.
     */
    protected ArrayList<AppGeneralData> answers = new ArrayList<>();
    protected ArrayList<AppGeneralData> secondAnswers = new ArrayList<>();
    protected ArrayList<String> answerTitles = new ArrayList<>();
    protected ArrayList<Object> answerValues = new ArrayList<>();
    protected ArrayList<String> secondAnswerTitles = new ArrayList<>();
    protected ArrayList<Object> secondAnswerValues = new ArrayList<>();
    /**
     * Current selections as option id values, not indexes. userAnswers belongs to the first part
     * and secondUserAnswers to the second part; confirm persists them.
     */
    ArrayList<Object> userAnswers = new ArrayList<>();
    ArrayList<Object> secondUserAnswers = new ArrayList<>();
    /**
     * Becomes true once the seek bar has a value, either from a saved answer or from the first
     * touch. Until then the value label keeps its initial colour and text.
     */
    private boolean seekBarChanged = false;

    /**
     * Fills the static cache only while it is empty, so only the first instance created reads the
     * table.
     */
    public SchoolMatcherQuestionFragment() {
        if (userExtraInfoMap.isEmpty()) {
            ArrayList<UserExtraInfo> userExtraInfoList = UserExtraInfo.table.getAll();
            for (UserExtraInfo userExtraInfo : userExtraInfoList) {
                // Records are grouped by the integer type of their linked AppGeneralData item and
                // keyed by that item's id. This is the same id that initAnswersLists puts into
                // answerValues.
                int type = userExtraInfo.info_item.get().type.getValue();
                if (!userExtraInfoMap.containsKey(type))
                    userExtraInfoMap.put(type, new HashMap<Object, UserExtraInfo>());
                userExtraInfoMap.get(type).put(userExtraInfo.info_item.getId(), userExtraInfo);
            }
            // Adds an empty map for every GeneralDataType ordinal that has no saved records. As a
            // result, a lookup by any of these ordinals returns a map rather than null.
            for (AppGeneralData.GeneralDataType type : AppGeneralData.GeneralDataType.values())
                if (!userExtraInfoMap.containsKey(type.ordinal()))
                    userExtraInfoMap.put(type.ordinal(), new HashMap<Object, UserExtraInfo>());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_school_matcher_question, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: the answer lists must be built and previous answers loaded before the
        // widget init methods below. Those methods look up saved values in answerValues to
        // preselect them.
        initAnswersLists();
        loadPrevUserAnswers();
        ((TextView) view.findViewById(R.id.question_title)).setText(getTitle());
        // getImageId is null when there is no icon. INVISIBLE keeps the icon's space in the
        // layout, unlike GONE.
        if (getImageId() != null)
            ((ImageView) view.findViewById(R.id.question_icon)).setImageResource(getImageId());
        else
            view.findViewById(R.id.question_icon).setVisibility(View.INVISIBLE);
        // Only the first hook that returns true picks the widget. A subclass returning true from
        // several hooks gets the earlier one, and the auto-complete field is used when all return
        // false.
        if (isSelectButtons())
            initSelectButtons(view);
        else if (isDatePicker())
            initDatePickerDialog(view);
        else if(isCheckBoxes())
            initCheckBoxes(view);
        else if(isPickerDialogBox())
            initPickerDialogBox(view);
        else
            initAutoCompleteSelector(view);
        // The second part starts hidden and is shown only when a first answer already exists. The
        // selection handlers reveal it once the first answer is picked.
        if (isHaveSecondPart()) {
            getView().findViewById(R.id.question_part2).setVisibility(View.INVISIBLE);
            // The second part uses the seek bar when isSeekBar is true, otherwise the multi-select
            // dialog.
            if (userAnswers.size() > 0)
                getView().findViewById(R.id.question_part2).setVisibility(View.VISIBLE);
            if(getSecondTitle() != null)
            {
                view.findViewById(R.id.question_title2).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.question_title2)).setText(getSecondTitle());
            }
            if (isSeekBar())
                initSeekBar(view);
            else
                initSelectorDialogBox(view);
        }
    }

    protected void loadPrevUserAnswers() {
        loadFirstUserAnswers();

        if (isHaveSecondPart())
            loadSecondUserAnswers();
    }

    /**
     * Only records marked active count as current answers; inactive ones stay in the cache so
     * confirmFirstPart can reactivate them.
     */
    protected void loadFirstUserAnswers() {
        HashMap<Object, UserExtraInfo> userExtraInfoHash = userExtraInfoMap.get(getDataType().ordinal());
        if(userExtraInfoHash != null){
            for(UserExtraInfo userExtraInfo : userExtraInfoHash.values()){
                if(!userExtraInfo.is_active.getValue())
                    continue;
                userAnswers.add(userExtraInfo.info_item.getId());
            }
        }
    }

    /**
     * Same as loadFirstUserAnswers but for the second data type, filling secondUserAnswers.
     */
    protected void loadSecondUserAnswers() {
        HashMap<Object, UserExtraInfo> userExtraInfoHash = userExtraInfoMap.get(getSecondDataType().ordinal());
        for(UserExtraInfo userExtraInfo : userExtraInfoHash.values()){
            if(!userExtraInfo.is_active.getValue())
                continue;
            secondUserAnswers.add(userExtraInfo.info_item.getId());
        }
    }

    /**
     * Returns true only if the first data type has at least one active record and, when there is a
     * second part, the second data type also has one. Example: first part {A inactive, B active}
     * with a second part that is all inactive returns false.
     */
    public boolean isFinished() {
        HashMap<Object, UserExtraInfo> results = userExtraInfoMap.get(getDataType().ordinal());
        if(results == null || results.size() == 0)
            return false;
        // The outer loop exists only to find one active first-part entry. After that, the result
        // depends on the second part alone.
        for(UserExtraInfo value : results.values())
            if(value.is_active.getValue()) {
                if(isHaveSecondPart()){
                    HashMap<Object, UserExtraInfo> secondResults = userExtraInfoMap.get(getSecondDataType().ordinal());
                    if(secondResults == null || secondResults.size() == 0)
                        return false;
                    for(UserExtraInfo secondValue : secondResults.values())
                        if(secondValue.is_active.getValue())
                            return true;
                    break;
                }
                else
                    return true;
            }
        return false;
    }

    /**
     * Loads the answer options for both data types, sorted first by the order column and then by
     * the title column for the user's language. English is used unless the language is simplified
     * or traditional Chinese.
     */
    protected void initAnswersLists() {
        User.Language language = UserInfo.getInstance().getLanguage();
        DbElement.DbField<?> orderField = AppGeneralData.table.getFields().title_english;
        if (language == User.Language.SIMPLIFIED_CHINESE)
            orderField = AppGeneralData.table.getFields().title_simplified_chinese;
        if (language == User.Language.TRADITIONAL_CHINESE)
            orderField = AppGeneralData.table.getFields().title_traditional_chinese;
        // Order fields are applied in array order, so the title only breaks ties between options
        // that share the same order value.
        DbElement.DbField<?>[] orderFields = { AppGeneralData.table.getFields().order, orderField };

        if (getDataType() != null) {
            // Options are the AppGeneralData rows whose type column equals the data type's
            // ordinal. This is the same integer the static cache is keyed by.
            answers = AppGeneralData.table.addOrder(orderFields).getBy(AppGeneralData.table.getFields().type, getDataType().ordinal());
            for (AppGeneralData answer : answers) {
                answerTitles.add(answer.getTitle());
                answerValues.add(answer.getId().getValue());
            }
        }
        if (getSecondDataType() != null) {
            secondAnswers = AppGeneralData.table.addOrder(orderFields).getBy(AppGeneralData.table.getFields().type , getSecondDataType().ordinal());
            for (AppGeneralData answer : secondAnswers) {
                secondAnswerTitles.add(answer.getTitle());
                secondAnswerValues.add(answer.getId().getValue());
            }
        }
    }

    /**
     * Subclass hooks: the data types choose which options and saved records a screen uses. Each
     * part is skipped in initAnswersLists while its type is null.
     */
    protected AppGeneralData.GeneralDataType getDataType() {
        return null;
    }

    protected AppGeneralData.GeneralDataType getSecondDataType() {
        return null;
    }

    protected String getQuestionInfoText() {
        return null;
    }

    /**
     * Maximum number of selections for the first and second parts. A value of 1 gives
     * replace-on-select behaviour in selectButton; larger values allow toggling up to the limit.
     */
    protected int getNumAnswers() {
        return 1;
    }

    protected int getSecondNumAnswers() {
        return 1;
    }

    protected String getTitle() {
        return null;
    }

    protected String getHint() {
        return null;
    }

    protected String getSecondHint() {
        return null;
    }

    protected String getSecondTitle() {
        return null;
    }

    /**
     * Seek bar range bounds. The bar runs from 0 to max minus min and the shown value adds min
     * back, so both must be overridden for a usable range.
     */
    protected int getMinValue() {
        return 0;
    }

    protected int getMaxValue() {
        return 0;
    }

    protected Integer getImageId() {
        return null;
    }

    protected boolean isSelectButtons() {
        return false;
    }

    protected boolean isStretchButtons() {
        return false;
    }

    protected boolean isSeekBar() {
        return false;
    }

    protected boolean isDatePicker() {
        return false;
    }

    protected boolean isPickerDialogBox() {
        return false;
    }

    protected boolean isCheckBoxes(){
        return false;
    }

    protected boolean isHaveSecondPart() {
        return false;
    }

    /**
     * Handles a tap on an answer button. A tap on an already selected button does nothing in
     * single-answer mode. In multi-answer mode it deselects the button and re-enables every
     * button.
     */
    protected void selectButton(View buttonView, Object value) {
        RelativeLayout selectButtonsSection = (RelativeLayout) getView().findViewById(R.id.selectButtonsSection);
        if (buttonView.isSelected()) {
            // userAnswers.remove is called with an Object, so it removes the matching value, not
            // the element at a position.
            if (getNumAnswers() > 1) {
                userAnswers.remove(value);
                buttonView.setSelected(false);
                // Removing the last answer withdraws the way forward: it clears and hides the
                // second part if there is one, otherwise it hides the next button.
                if (userAnswers.isEmpty()) {
                    if (isHaveSecondPart()) {
                        secondUserAnswers.clear();
                        LtgUtilities.hideView(getView().findViewById(R.id.question_part2));
                    }
                    else
                        hideNextButton();
                }
                for (int i = 0; i < selectButtonsSection.getChildCount(); i++)
                    selectButtonsSection.getChildAt(i).setEnabled(true);
            }
        } else {
            // The first selection on an empty list reveals the second part or the next button.
            // This must be checked before the value is added.
            if (userAnswers.isEmpty()) {
                if (isHaveSecondPart())
                    LtgUtilities.showView(getView().findViewById(R.id.question_part2));
                else
                    showNextButton();
            }

            // Single-answer mode: deselects every button, then selects the tapped one, so only one
            // stays highlighted.
            if (getNumAnswers() == 1) {
                for (int i = 0; i < selectButtonsSection.getChildCount(); i++)
                    selectButtonsSection.getChildAt(i).setSelected(false);
                buttonView.setSelected(true);
                userAnswers.clear();
                userAnswers.add(value);
            } else {
                buttonView.setSelected(true);
                userAnswers.add(value);
                // Once the limit is reached, every unselected button is disabled. Example: with a
                // limit of 3, the third pick disables the rest until one is deselected.
                if (userAnswers.size() == getNumAnswers()) {
                    for (int i = 0; i < selectButtonsSection.getChildCount(); i++) {
                        if (!selectButtonsSection.getChildAt(i).isSelected())
                            selectButtonsSection.getChildAt(i).setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Resizes each answer button through LtgUtilities.convertToPixels to 300 by 50 and stacks them
     * vertically. This replaces any layout parameters set in XML.
     */
    protected void stretchSelectButtons(View view) {

        RelativeLayout selectButtonsSection = (RelativeLayout) view.findViewById(R.id.selectButtonsSection);

        for (int i = 0; i < selectButtonsSection.getChildCount(); i++) {
            Button currentButton = (Button) selectButtonsSection.getChildAt(i);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LtgUtilities.convertToPixels(300),
                    LtgUtilities.convertToPixels(50));
            // Every button after the first gets a top margin of 10 and is placed below the
            // previous child. This needs each child to have a view id.
            if (i > 0) {
                params.topMargin = LtgUtilities.convertToPixels(10);
                params.addRule(RelativeLayout.BELOW, selectButtonsSection.getChildAt(i-1).getId());
            }
            currentButton.setLayoutParams(params);
        }
    }

    /**
     * Sets up a single-choice picker opened from a text button. The dialog object is built once
     * here and reused on every tap.
     */
    protected void initPickerDialogBox(View view){
        final PickerDialogFragment dialog = getPickerDialog();
        final TextView dialogButton = (TextView) view.findViewById(R.id.custom_dialog_button);
        dialogButton.setVisibility(View.VISIBLE);

        dialogButton.setHint(getHint());
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show(getActivity().getFragmentManager(), "dialog");
            }
        });

        // Shows the saved answer's title by mapping its id back through answerValues to the
        // matching answerTitles entry.
        if (userAnswers.size() > 0) {
            dialogButton.setText(answerTitles.get(answerValues.indexOf(userAnswers.get(0))));
        }
    }

    protected PickerDialogFragment getPickerDialog(){
        return new PickerDialogFragment(getDialogTitle(), answerTitles, getPickerDialogListener());
    }

    protected PickerDialogListener getPickerDialogListener(){
        return new PickerDialogListener();
    }

    /**
     * Expects the section to hold at least as many Button children as there are answers. Buttons
     * are matched to answers by child position, and any extra children are left as they are.
     */
    protected void initSelectButtons(View view) {
        RelativeLayout selectButtonsSection = (RelativeLayout) view.findViewById(R.id.selectButtonsSection);
        selectButtonsSection.setVisibility(View.VISIBLE);

        for (int i = 0; i < answerTitles.size(); i++) {
            Button currentButton = (Button) selectButtonsSection.getChildAt(i);
            currentButton.setVisibility(View.VISIBLE);
            currentButton.setText(answerTitles.get(i));

            // The value is captured per button so each listener reports its own option's id.
            final Object userAnswer = answerValues.get(i);
            currentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(v, userAnswer);
                }
            });
        }

        // Stretching runs after the buttons are filled, so it resizes only children that already
        // exist in the section.
        if (isStretchButtons())
            stretchSelectButtons(view);

        // mark the previous answers as selected
        if (userAnswers.size() > 0) {
            // Each saved value's index in answerValues is also its button's child index, because
            // buttons were assigned in answer order above.
            for(Object userAnswer:userAnswers){
                int index = answerValues.indexOf(userAnswer);
                selectButtonsSection.getChildAt(index).setSelected(true);
            }
            // Restores the disabled state of unselected buttons when a multi-answer question was
            // already at its limit. Single-answer screens never disable buttons.
            if(userAnswers.size() == getNumAnswers() && getNumAnswers() != 1)
                for (int i = 0; i < selectButtonsSection.getChildCount(); i++){
                    if(!selectButtonsSection.getChildAt(i).isSelected() )
                        selectButtonsSection.getChildAt(i).setEnabled(false);
                }
        }
    }

    /**
     * The second-part seek bar stores an Integer in secondUserAnswers, mapped from progress by
     * getCurrentSeekBarValue. Example: min 18 and max 60 give a bar of 0 to 42, and a saved 25
     * sets progress 7.
     */
    protected void initSeekBar(View view) {

        view.findViewById(R.id.seek_bar_section).setVisibility(View.VISIBLE);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        final TextView seekBarValue = (TextView) view.findViewById(R.id.seek_bar_value);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the value label to the thumb's left edge. Progress set from
                // code is handled by the posted runnable below.
                if (fromUser) {
                    Rect thumbRect = seekBar.getThumb().getBounds();
                    seekBarValue.setX(thumbRect.left);
                    seekBarValue.setText(getCurrentSeekBarValue(seekBar).toString());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // On the first touch, the label switches to the light colour and shows a number.
                if (!seekBarChanged) {
                    seekBarValue.setTextColor(getResources().getColor(R.color.light));
                    seekBarValue.setText(getCurrentSeekBarValue(seekBar).toString());
                }
                seekBarChanged = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The answer is recorded only when the drag ends, so intermediate positions are
                // never stored.
                showNextButton();
                Integer age = getCurrentSeekBarValue(seekBar);
                secondUserAnswers.clear();
                secondUserAnswers.add(age);
            }
        });

        Rect thumbRect = seekBar.getThumb().getBounds();
        seekBarValue.setX(thumbRect.left);
        // setMax takes the span, not the upper bound, because progress always starts at 0.
        seekBar.setMax(getMaxValue()-getMinValue());

        if (secondUserAnswers.size() > 0) {
            seekBarChanged = true;
            // Converts the stored absolute value back to a progress offset. The saved answer must
            // parse as an integer.
            int value = Integer.parseInt(secondUserAnswers.get(0).toString()) - getMinValue();
            seekBar.setProgress(value);
            // Posting with zero delay defers the label update until after the current UI work, so
            // it reads the thumb bounds after the progress change rather than right away.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Rect thumbRect = seekBar.getThumb().getBounds();
                    seekBarValue.setX(thumbRect.left);
                    seekBarValue.setTextColor(getResources().getColor(R.color.light));
                    seekBarValue.setText(getCurrentSeekBarValue(seekBar).toString());
                }
            }, 0);
        }
    }

    /**
     * Fallback widget: a free-text field with suggestions from the localised titles. An answer
     * counts only when a suggestion is picked.
     */
    protected void initAutoCompleteSelector(final View view) {
        final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.auto_complete_text_view);
        autoCompleteTextView.setVisibility(View.VISIBLE);

        autoCompleteTextView.setHint(getHint());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, answerTitles);
        // A threshold of 1 makes suggestions appear after a single typed character.
        autoCompleteTextView.setThreshold(1);
        autoCompleteTextView.setAdapter(adapter);

        autoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // Any touch resets the answer: it clears the selection, empties the text, hides the next
        // button and opens the full dropdown after 200 ms. Returning false lets the field still
        // take focus and handle the touch normally.
        autoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userAnswers.clear();
                autoCompleteTextView.setText("");
                hideNextButton();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        autoCompleteTextView.showDropDown();
                    }
                }, 200);
                return false;
            }
        });

        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reveals the second part or the next button only when going from no answer to one
                // answer.
                if (userAnswers.isEmpty()) {
                    if (isHaveSecondPart())
                        LtgUtilities.showView(getView().findViewById(R.id.question_part2));
                    else
                        showNextButton();
                }
                String userAnswerTitle = (String) parent.getItemAtPosition(position);
                // The picked title is mapped back to an id through its index in answerTitles. If
                // two options share a title, the first one wins.
                int answerIndex = answerTitles.indexOf(userAnswerTitle);
                userAnswers.clear();
                userAnswers.add(answerValues.get(answerIndex));
                autoCompleteTextView.clearFocus();
            }
        });

        if (userAnswers.size() > 0) {
            String title = answerTitles.get(answerValues.indexOf(userAnswers.get(0)));
            autoCompleteTextView.setText(title);
        }

    }

    /**
     * Month and year answer stored as a UTC date string. The picker is limited to dates from now
     * up to five years ahead.
     */
    protected void initDatePickerDialog(View view) {

        final EditText editTextDate = (EditText) view.findViewById(R.id.date_picker);
        editTextDate.setVisibility(View.VISIBLE);
        editTextDate.setHint(getHint());

        // The calendar is shared with the dialog callback, so it holds the initial selection and
        // then the user's latest pick. currentTime is captured before it is moved forward.
        final Calendar calender = Calendar.getInstance();
        long currentTime = calender.getTimeInMillis();
        final SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
        // change the date to show next month and first day of month

        calender.add(Calendar.MONTH, 1);
        // With no saved answer, the dialog opens on the first day of next month, and the text
        // field keeps showing its hint.
        calender.set(Calendar.DAY_OF_MONTH,1);

        if (userAnswers.size() > 0) {
            // The stored value is a UTC date, written first as the local "year-month-day" it was
            // chosen on. Only year and month are used and the day is forced to 1. Month "03"
            // becomes Calendar index 2.
            String[] dateString = LtgUtilities.getLocalDay(userAnswers.get(0).toString()).split("-");
            int year = Integer.parseInt(dateString[0]);
            int monthOfYear = Integer.parseInt(dateString[1]) - 1;
            calender.set(year, monthOfYear, 1);
            editTextDate.setText(sdf.format(calender.getTime()));
        }

        editTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is rebuilt on every tap, starting from the calendar's current date,
                // which is the last chosen date.
                DatePickerDialog dpd = new DatePickerDialog
                        (
                                getActivity(), new DatePickerDialog.OnDateSetListener()
                                {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                                    {
                                        calender.set(year, monthOfYear, dayOfMonth);
                                        String selectedDate = sdf.format(calender.getTime());
                                        editTextDate.setText(selectedDate);
                                        showNextButton();
                                        userAnswers.clear();
                                        userAnswers.add(LtgUtilities.getUtcDate(calender.getTime()));
                                    }
                                }, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH)
                        );

                // hide the day column, only month and year are picked
                DatePicker datePicker = dpd.getDatePicker();
                // Hides the framework's day column so only month and year are chosen.
                // A picker in calendar mode has no such column.
                View dayColumn = datePicker.findViewById(getResources().getSystem().getIdentifier("day", "id", "android"));
                if (dayColumn != null) dayColumn.setVisibility(View.GONE);
                // The earliest date is the moment the screen was set up, and the latest is five
                // years after the tap.
                dpd.getDatePicker().setMinDate(currentTime);
                Calendar maxDate = Calendar.getInstance();
                int nextYear = 5;
                maxDate.add(Calendar.YEAR, nextYear);
                dpd.getDatePicker().setMaxDate(maxDate.getTimeInMillis());

                dpd.show();
            }
        });
    }

    /**
     * Keeps userAnswers in step with a checkbox toggle. Unchecking removes the value and
     * re-enables every box. Checking adds it and disables the unchecked boxes once the limit is
     * reached.
     */
    protected void setCheckBox(CheckBox checkBox, Object userAnswerValue, boolean isChecked){
        RelativeLayout checkBoxesSection = (RelativeLayout) getView().findViewById(R.id.checkBoxesSection);
        // Hides the next button only when the last checked box is cleared.
        if(!isChecked){
            userAnswers.remove(userAnswerValue);
            if (userAnswers.isEmpty())
                hideNextButton();
            for(int i = 0 ; i < checkBoxesSection.getChildCount() ; i++){
                setCheckboxEnable(checkBoxesSection.getChildAt(i), true);
            }
        }
        else {
            showNextButton();
            userAnswers.add(userAnswerValue);
            // Equality is enough here because checking beyond the limit is blocked by disabling
            // the other boxes. Example: a limit of 2 disables the rest on the second check.
            if(userAnswers.size() == getNumAnswers()){
                for(int i = 0 ; i < checkBoxesSection.getChildCount() ; i++){
                    if(!((CheckBox)checkBoxesSection.getChildAt(i)).isChecked())
                        setCheckboxEnable(checkBoxesSection.getChildAt(i), false);
                }
            }
        }
    }

    /**
     * Second-part multi-select opened from a text button. The dialog receives secondUserAnswers so
     * it can show the current choices.
     */
    protected void initSelectorDialogBox(View view){
        final SelectorDialogFragment selectorDialogFragment = getSelectorDialog();
        view.findViewById(R.id.selector_section).setVisibility(View.VISIBLE);

        final TextView textView = (TextView) view.findViewById(R.id.selector_button);
        textView.setHint(getSecondHint());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectorDialogFragment.show(getActivity().getFragmentManager(), "selectorDialog");
            }
        });

        // show current options
        ArrayList<Object> cloneList = (ArrayList<Object>)secondUserAnswers.clone();
        // onSelectorConfirm clears secondUserAnswers before adding the given list. Passing
        // secondUserAnswers itself would empty it first, so a clone is passed to fill in the
        // button's summary text.
        selectorDialogFragment.getSelectorDialogListener().onSelectorConfirm(cloneList);
    }

    protected SelectorDialogFragment getSelectorDialog(){
        return new SelectorDialogFragment(getSelectorTitle(), secondAnswerTitles, secondAnswerValues, secondUserAnswers, getSelectorDialogListener());
    }

    protected SelectorDialogListener getSelectorDialogListener() {
        return new SelectorDialogListener();
    }

    protected String getDialogTitle(){
        return null;
    }

    protected String getSelectorTitle(){
        return null;
    }

    /**
     * Persists the first part and then, if present, the second part. Both write to the database
     * and to the static cache.
     */
    public void confirm() {
        confirmFirstPart();
        if(isHaveSecondPart())
            confirmSecondPart();
    }

    /**
     * Sends one analytics event per selected answer, using the English title whatever the display
     * language. Each selected value must be present in the matching value list.
     */
    public void sendEvents(){
        for(Object userAnswer : userAnswers){
            int index = answerValues.indexOf(userAnswer);
            String answerValue = answers.get(index).title_english.getValue();
            new AnalyticsEvent("School Matcher").set(getFirstEventName(), answerValue).send();
        }
        if(isHaveSecondPart()) {
            for(Object userAnswer : secondUserAnswers){
                int index = secondAnswerValues.indexOf(userAnswer);
                String answerValue = secondAnswers.get(index).title_english.getValue();
                new AnalyticsEvent("School Matcher").set(getSecondEventName(), answerValue).send();
            }
        }
    }

    public void sendQuitEvents(){
        // The quit event value joins the two event names with a single backslash (the Java literal
        // escapes it). Example: names X and Y give X\Y.
        String eventValue = getFirstEventName();
        if(isHaveSecondPart())
            eventValue += "\\" + getSecondEventName();
        new AnalyticsEvent("School Matcher").set("Quit Screen", eventValue).send();
    }

    /**
     * Adds the first part's points event for the current user, and the second part's event when
     * there is a second part. Both getters return null here unless a subclass overrides them.
     */
    public void addPoints() {
        PointsSystem.getInstance().addPointsEvent(getFirstPointsEvent(), User.singleton.get().uuid.getValue());
        if (isHaveSecondPart())
            PointsSystem.getInstance().addPointsEvent(getSecondPointsEvent(), User.singleton.get().uuid.getValue());
    }

    protected PointsEvent.PointsEvents getFirstPointsEvent(){
        return null;
    }

    protected PointsEvent.PointsEvents getSecondPointsEvent(){
        return null;
    }

    protected String getFirstEventName(){
        return "";
    }

    protected String getSecondEventName(){
        return "";
    }

    /**
     * Every cached record of this type is first marked inactive and given the current device id
     * and UTC time. Then each selected value is reactivated or created. Example: saved {A active,
     * B active} with answers [B, C] gives A inactive, B active and a new active C.
     */
    protected void confirmFirstPart()
    {
        // Expects getDataType to be non-null. The constructor's loop over every GeneralDataType
        // ordinal means a map is present for it.
        HashMap<Object, UserExtraInfo> prevResults = userExtraInfoMap.get(getDataType().ordinal());
        for(UserExtraInfo userExtraInfo : prevResults.values()){
            userExtraInfo.is_active.set(false);
            userExtraInfo.device_uuid.set(LtgApp.ANDROID_UID);
            userExtraInfo.client_creation_date.set(LtgUtilities.getUtcDate());
        }
        HashMap<Object, UserExtraInfo> newResults = new HashMap<>();
        for(Object userAnswer : userAnswers){
            if(prevResults.containsKey(userAnswer)){
                prevResults.get(userAnswer).is_active.set(true);
            }
            else{
                UserExtraInfo userExtraInfo = new UserExtraInfo();
                userExtraInfo.info_item.setId(userAnswer);
                userExtraInfo.is_active.set(true);
                userExtraInfo.device_uuid.set(LtgApp.ANDROID_UID);
                userExtraInfo.client_creation_date.set(LtgUtilities.getUtcDate());
                newResults.put(userAnswer, userExtraInfo);
            }
        }
        // Existing records are saved as updates, while new ones go through addAll. All existing
        // records are re-saved because each was just stamped.
        if(!prevResults.isEmpty()){
            ArrayList<UserExtraInfo> listToSave = new ArrayList<>(prevResults.values());
            UserExtraInfo.table.save(listToSave);
        }
        ArrayList<UserExtraInfo> listToAdd = new ArrayList<>(newResults.values());
        UserExtraInfo.table.addAll(listToAdd);
        // New records are merged into the static cache so later screens treat them as existing.
        prevResults.putAll(newResults);
    }

    /**
     * Same steps as confirmFirstPart, applied to the second data type and secondUserAnswers.
     */
    protected void confirmSecondPart(){
        HashMap<Object, UserExtraInfo> prevResults = userExtraInfoMap.get(getSecondDataType().ordinal());
        for(UserExtraInfo userExtraInfo : prevResults.values()){
            userExtraInfo.is_active.set(false);
            userExtraInfo.device_uuid.set(LtgApp.ANDROID_UID);
            userExtraInfo.client_creation_date.set(LtgUtilities.getUtcDate());
        }
        HashMap<Object, UserExtraInfo> newResults = new HashMap<>();
        for(Object userAnswer : secondUserAnswers){
            if(prevResults.containsKey(userAnswer)){
                prevResults.get(userAnswer).is_active.set(true);
            }
            else{
                UserExtraInfo userExtraInfo = new UserExtraInfo();
                userExtraInfo.info_item.setId(userAnswer);
                userExtraInfo.is_active.set(true);
                userExtraInfo.device_uuid.set(LtgApp.ANDROID_UID);
                userExtraInfo.client_creation_date.set(LtgUtilities.getUtcDate());
                newResults.put(userAnswer, userExtraInfo);
            }
        }
        if(!prevResults.isEmpty()){
            ArrayList<UserExtraInfo> listToSave = new ArrayList<>(prevResults.values());
            UserExtraInfo.table.save(listToSave);
        }
        ArrayList<UserExtraInfo> listToAdd = new ArrayList<>(newResults.values());
        UserExtraInfo.table.addAll(listToAdd);
        prevResults.putAll(newResults);
    }

    /**
     * Expects at least as many CheckBox children as answers, matched by position in the same way
     * as initSelectButtons.
     */
    protected void initCheckBoxes(View view) {
        RelativeLayout checkBoxesSection = (RelativeLayout) view.findViewById(R.id.checkBoxesSection);
        checkBoxesSection.setVisibility(View.VISIBLE);

        // check the previous answers
        for(Object userAnswer:userAnswers){
            int index = answerValues.indexOf(userAnswer);
            ((CheckBox)checkBoxesSection.getChildAt(index)).setChecked(true);
        }

        if(userAnswers.size() == getNumAnswers()){
            for(int i = 0 ; i < checkBoxesSection.getChildCount() ; i++){
                if(!((CheckBox)checkBoxesSection.getChildAt(i)).isChecked())
                    setCheckboxEnable(checkBoxesSection.getChildAt(i), false);
            }
        }

        // Listeners are attached only after saved answers are checked. Attaching them first would
        // make setChecked call setCheckBox and add each saved value to userAnswers a second time.
        for (int i = 0; i < answerTitles.size(); i++) {
            CheckBox currentCheckBox = (CheckBox) checkBoxesSection.getChildAt(i);
            currentCheckBox.setVisibility(View.VISIBLE);
            currentCheckBox.setText(answerTitles.get(i));
            final Object answerValue = answerValues.get(i);
            currentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setCheckBox((CheckBox)buttonView,answerValue,isChecked);
                }
            });
        }
    }

    /**
     * Greys a disabled checkbox with alpha 0.3 and restores full opacity when it is enabled again.
     */
    protected void setCheckboxEnable(View checkBox, boolean isEnabled){
        if(isEnabled){
            checkBox.setEnabled(true);
            checkBox.setAlpha(1.0f);
        }
        else{
            checkBox.setEnabled(false);
            checkBox.setAlpha(0.3f);
        }
    }

    /**
     * Turns the 0-based progress back into the real value by adding the minimum. Example: min 18
     * and progress 7 give 25.
     */
    protected Integer getCurrentSeekBarValue(SeekBar seekBar) {
        return getMinValue() + seekBar.getProgress();
    }

    /**
     * The next button's enabled flag records whether it is shown, so the slide-in animation runs
     * only on a change from hidden to shown.
     */
    protected void showNextButton(){
        if(!getActivity().findViewById(R.id.next_button).isEnabled()){
            getActivity().findViewById(R.id.next_button).setEnabled(true);
            LtgUtilities.showFromBottom(getActivity().findViewById(R.id.next_button));
        }
    }

    /**
     * Mirror of showNextButton: it disables the button and slides it out only if the button is
     * currently enabled.
     */
    protected void hideNextButton(){
        if(getActivity().findViewById(R.id.next_button).isEnabled()){
            getActivity().findViewById(R.id.next_button).setEnabled(false);
            LtgUtilities.hideToBottom(getActivity().findViewById(R.id.next_button));
        }
    }

    /**
     * Callback for the picker dialog, which reports the chosen option's position in answerTitles.
     */
    public class PickerDialogListener {
        /**
         * Replaces any previous choice with the picked option. The next button is shown only when
         * there was no answer before.
         */
        void onPickerItemSelected(int answerIndex){
            TextView dialogButton = (TextView) getView().findViewById(R.id.custom_dialog_button);
            dialogButton.setText(answerTitles.get(answerIndex));

            if (userAnswers.isEmpty())
                showNextButton();

            userAnswers.clear();
            userAnswers.add(answerValues.get(answerIndex));
        }
    }

    /**
     * Callback object for the multi-select dialog. onSelectorDialogCreated must run before
     * onSelectorItemSelected, because the latter reads selectorDialogView.
     */
    public class SelectorDialogListener {

        /**
         * Most titles joined into the selector button's summary before it is cut off with an
         * ellipsis.
         */
        protected final int NUM_TITLES_TO_SHOW = 3;
        public View selectorDialogView;

        /**
         * When the dialog opens with the second-part limit already reached, every unchecked box in
         * its list is disabled.
         */
        protected void onSelectorDialogCreated(View view){

            selectorDialogView = view;

            LinearLayout layoutList = (LinearLayout) selectorDialogView.findViewById(R.id.answer_list);

            // Uses at least, not exactly equal, so a saved list longer than the limit still locks
            // the remaining boxes.
            if(secondUserAnswers.size() >= getSecondNumAnswers())
            {
                for(int i = 0 ; i < layoutList.getChildCount() ; i++){
                    if(!((CheckBox)layoutList.getChildAt(i)).isChecked())
                        setCheckboxEnable((CheckBox)layoutList.getChildAt(i), false);
                }
            }
        }

        /**
         * selectedAnswers is the dialog's own working list. It drives the next button and the lock
         * at the second-part limit, and secondUserAnswers changes only on confirm.
         */
        protected void onSelectorItemSelected(ArrayList<Object> selectedAnswers, Object answerValue, boolean isChecked){

            LinearLayout layoutList = (LinearLayout) selectorDialogView.findViewById(R.id.answer_list);
            if(!isChecked){
                if (selectedAnswers.isEmpty())
                    hideNextButton();
                for(int i = 0 ; i < layoutList.getChildCount() ; i++)
                    setCheckboxEnable((CheckBox)layoutList.getChildAt(i), true);
            }
            else {
                showNextButton();
                if(selectedAnswers.size() >= getSecondNumAnswers())
                    for(int i = 0 ; i < layoutList.getChildCount() ; i++){
                        if(!((CheckBox)layoutList.getChildAt(i)).isChecked())
                            setCheckboxEnable((CheckBox)layoutList.getChildAt(i), false);
                    }
            }
        }

        /**
         * Dialog version of the enable toggle: it shows state by text colour instead of alpha.
         */
        protected void setCheckboxEnable(CheckBox checkBox, boolean isEnabled){
            if(isEnabled){
                checkBox.setEnabled(true);
                checkBox.setTextColor(getResources().getColor(R.color.signup_text));
            }
            else{
                checkBox.setEnabled(false);
                checkBox.setTextColor(getResources().getColor(R.color.light_gray));
            }
        }

        /**
         * Adopts the confirmed selection and shows its titles sorted and comma-separated. Example:
         * Math, Art, Biology, Chemistry become "Art, Biology, Chemistry...".
         */
        protected void onSelectorConfirm(ArrayList<Object> selectedAnswers){
            secondUserAnswers.clear();
            secondUserAnswers.addAll(selectedAnswers);
            TextView textView = (TextView) getView().findViewById(R.id.selector_button);

            // Titles are collected by looking up each id's index in secondAnswerValues, so every
            // confirmed value must be one of the second part's options.
            String[] titles = new String[secondUserAnswers.size()];

            for(int i = 0 ; i < secondUserAnswers.size() ; i++){
                int index= secondAnswerValues.indexOf(secondUserAnswers.get(i));
                titles[i] = secondAnswerTitles.get(index);
            }
            // Sorting happens before truncation, so the summary shows the alphabetically first
            // titles, not the first ones picked.
            Arrays.sort(titles);

            if(secondUserAnswers.size() > NUM_TITLES_TO_SHOW)
                titles = Arrays.copyOfRange(titles,0,NUM_TITLES_TO_SHOW);
            // Arrays.toString produces "[a, b]"; removing the brackets leaves the comma-separated
            // list. An empty selection gives an empty string, so the button's hint shows again.
            String textToShow = Arrays.toString(titles).replace("[", "").replace("]", "");

            if(secondUserAnswers.size() > NUM_TITLES_TO_SHOW)
                textToShow += "...";
            textView.setText(textToShow);
        }
    }
}
