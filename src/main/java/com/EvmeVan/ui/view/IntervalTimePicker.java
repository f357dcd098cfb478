/*
 * A TimePickerDialog whose minute wheel shows steps of a given size, such as 00, 15, 30, 45. The
 * minute wheel's value is an index, not a minute: the constructor passes minute / interval to the
 * dialog, onTimeChanged stores that index, and onClick multiplies it back before calling the
 * listener. The wheel is reset in onAttachedToWindow, once the dialog's views exist.
 */
package com.EvmeVan.ui.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.widget.NumberPicker;
import android.widget.TimePicker;

/**
 * A time picker whose minutes go in steps (every 30 minutes, say). The listener gets the real
 * minute.
 */
public class IntervalTimePicker extends TimePickerDialog {

    private final OnTimeSetListener listener;
    private final int interval;
    private int hour;
    private int minuteIndex;

    public IntervalTimePicker(Context context, OnTimeSetListener listener, int intervalMinutes,
                              int hourOfDay, int minute, boolean is24HourView) {
        // The minute is given as an index, e.g. 37 with a 15-minute interval becomes 2. The dialog
        // gets a null listener because onClick calls the stored one itself.
        super(context, android.R.style.Theme_Holo_Light_Dialog, null, hourOfDay, minute / intervalMinutes, is24HourView);
        this.listener = listener;
        this.interval = intervalMinutes;
        this.hour = hourOfDay;
        // Integer division rounds down, so 37 and 30 both map to index 2.
        this.minuteIndex = minute / intervalMinutes;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The system's own id for the minute wheel; if it is not found the standard wheel is left
        // as it is.
        int id = Resources.getSystem().getIdentifier("minute", "id", "android");
        NumberPicker minutes = id == 0 ? null : (NumberPicker) findViewById(id);
        if (minutes != null) {
            // With an interval of 15 this is 4 entries: "00", "15", "30", "45".
            int count = 60 / interval;
            String[] values = new String[count];
            for (int i = 0; i < count; i++) {
                values[i] = String.format("%02d", i * interval);
            }
            minutes.setMinValue(0);
            minutes.setMaxValue(count - 1);
            minutes.setDisplayedValues(values);
            // Clamped so a start index past the last entry selects the last one.
            minutes.setValue(Math.min(minuteIndex, count - 1));
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        hour = hourOfDay;
        // This is the wheel's index, not a minute, because the wheel's range was replaced.
        minuteIndex = minute;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && listener != null) {
            // The index becomes minutes again: index 2 with interval 15 gives 30, and the result
            // is capped at 59. The listener gets null for the view.
            listener.onTimeSet(null, hour, Math.min(minuteIndex * interval, 59));
        }
    }
}
