/*
 * Offers a stepped range of numbers. The NumberPicker runs over the indexes 0 to count - 1 and
 * shows text labels, and valueAt maps an index back to min + index × offset. Title, min, max and
 * the starting value travel in the fragment arguments; the offset and the listener are set on the
 * instance after newInstance and before the dialog is built.
 */
package com.EvmeVan.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.NumberPicker;

/** Picks a number from min to max in steps of the offset. */
public class NumberPickerDialog extends DialogFragment {

    public interface OnNumberSetListener {
        void onNumberSet(int selectedValue);
    }

    private OnNumberSetListener listener;
    private int offset = 1;
    private NumberPicker picker;

    public static NumberPickerDialog newInstance(String title, int min, int max, int value) {
        NumberPickerDialog dialog = new NumberPickerDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("min", min);
        args.putInt("max", max);
        args.putInt("value", value);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOffset(int offset) {
        // Steps below 1 become 1, so the count in onCreateDialog is always divided by at least 1.
        this.offset = Math.max(1, offset);
    }

    public void SetOnNumberSetListener(OnNumberSetListener listener) {
        this.listener = listener;
    }

    int valueAt(int index) {
        return getArguments().getInt("min") + index * offset;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int min = args.getInt("min");
        // Example: min 10, max 20, offset 3 gives 10 / 3 + 1 = 4 values (10, 13, 16, 19); max
        // shows only when it falls on a step.
        int count = (args.getInt("max") - min) / offset + 1;
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            values[i] = String.valueOf(valueAt(i));
        }
        picker = new NumberPicker(getActivity());
        picker.setMinValue(0);
        picker.setMaxValue(count - 1);
        picker.setDisplayedValues(values);
        picker.setWrapSelectorWheel(false);
        // The starting value is rounded down to a step and clamped to the list: value 15 in the
        // example gives 5 / 3 = 1, so 13 is shown.
        picker.setValue(Math.max(0, Math.min(count - 1, (args.getInt("value") - min) / offset)));
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // Reports the value, not the index, so picking the last row of the
                            // example reports 19.
                            listener.onNumberSet(valueAt(picker.getValue()));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
