/*
 * Builds a dialog of check boxes, one per answer title, paired by index with answerValues. A
 * working copy of the user's answers tracks the ticks; each change goes to the listener with the
 * whole current selection. On OK the listener gets a new copy of the selection. userAnswers itself
 * is never changed here, so closing without OK leaves the question's answers as they were.
 */
package com.EvmeVan.ui.recommendationtool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.EvmeVan.R;

import java.util.ArrayList;

/**
 * Check boxes for choosing several answers. The question's listener is told of each change and
 * of the choice on OK; the question's own list changes only then.
 */
public class SelectorDialogFragment extends DialogFragment {

    private final String title;
    private final ArrayList<String> answerTitles;
    /**
     * Parallel to answerTitles: the value at index i is what ticking the i-th box adds, so this
     * list must be at least as long.
     */
    private final ArrayList<Object> answerValues;
    /**
     * The answers already chosen; only read, to set the boxes' first state and to seed the working
     * copy.
     */
    private final ArrayList<Object> userAnswers;
    private final SchoolMatcherQuestionFragment.SelectorDialogListener listener;

    public SelectorDialogFragment(String title, ArrayList<String> answerTitles, ArrayList<Object> answerValues,
                                  ArrayList<Object> userAnswers, SchoolMatcherQuestionFragment.SelectorDialogListener listener) {
        this.title = title;
        this.answerTitles = answerTitles;
        this.answerValues = answerValues;
        this.userAnswers = userAnswers;
        this.listener = listener;
    }

    public SchoolMatcherQuestionFragment.SelectorDialogListener getSelectorDialogListener() {
        return listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A copy, so ticking boxes does not touch userAnswers before OK.
        final ArrayList<Object> selected = new ArrayList<>(userAnswers);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_selector, null);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.answer_list);
        for (int i = 0; i < answerTitles.size(); i++) {
            final Object value = answerValues.get(i);
            CheckBox box = new CheckBox(getActivity());
            box.setText(answerTitles.get(i));
            box.setTextColor(getResources().getColor(R.color.signup_text));
            // The box is checked before its listener is set, so this first state does not reach
            // the listener.
            box.setChecked(selected.contains(value));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (isChecked) {
                        // The contains check keeps each value at most once even if the box is
                        // checked again.
                        if (!selected.contains(value)) selected.add(value);
                    } else {
                        selected.remove(value);
                    }
                    // The listener gets the live working list, not a copy, so it sees later
                    // changes too.
                    listener.onSelectorItemSelected(selected, value, isChecked);
                }
            });
            list.addView(box);
        }
        // Called with the filled view before the AlertDialog is built, so the listener can adjust
        // it first.
        listener.onSelectorDialogCreated(view);
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.choice_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new copy, so the listener can keep it while the working list goes away
                        // with the dialog.
                        listener.onSelectorConfirm(new ArrayList<>(selected));
                    }
                })
                .create();
    }
}
