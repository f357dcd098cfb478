/*
 * Shows a list of answer titles and reports the tapped one by its index to the question's picker
 * listener, then closes. The dialog's own title bar is removed in onCreateView, and the layout's
 * title view shows the dialog title instead. After the view is created, initTitle and initList
 * fill the inflated layout.
 */
package com.EvmeVan.ui.recommendationtool;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.R;

import java.util.ArrayList;

/** A list of answers to pick one from; the pick goes to the question's listener. */
public class PickerDialogFragment extends DialogFragment {

    private final String dialogTitle;
    private final ArrayList<String> answerTitles;
    private final SchoolMatcherQuestionFragment.PickerDialogListener listener;

    public PickerDialogFragment(String dialogTitle, ArrayList<String> answerTitles,
                                SchoolMatcherQuestionFragment.PickerDialogListener listener) {
        this.dialogTitle = dialogTitle;
        this.answerTitles = answerTitles;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The standard title bar is removed so only the layout's own title view shows; this has to
        // happen before the view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.dialog_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTitle(view);
        initList(view);
    }

    protected void initTitle(View dialogView) {
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        if (title != null) {
            title.setText(dialogTitle);
            // With a null title the view is hidden (GONE) and takes no space, so the list starts
            // at the top.
            title.setVisibility(dialogTitle == null ? View.GONE : View.VISIBLE);
        }
    }

    protected void initList(View dialogView) {
        ListView list = (ListView) dialogView.findViewById(R.id.item_list);
        // Each row is list_item_answer with its text in R.id.title, so row order matches
        // answerTitles.
        list.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.list_item_answer, R.id.title, answerTitles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the index in answerTitles, so the listener must map it back to
                // the same list it passed in.
                listener.onPickerItemSelected(position);
                dismiss();
            }
        });
    }
}
