/*
 * Builds a two-button alert. The positive button reports that the test should finish, and the
 * negative one reports going back over all questions. Both go through the listener set with
 * setOnChoiceListener.
 */
package com.EvmeVan.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.EvmeVan.R;

/** Asks whether to finish the test or go back over the questions; it can't be cancelled. */
public class TestFinishDialog extends DialogFragment {

    public interface OnChoiceSelected {
        void onFinishTest();
        void onRevisitAll();
    }

    private OnChoiceSelected listener;

    public void setOnChoiceListener(OnChoiceSelected listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With cancelling off, back and outside taps don't close the dialog, so the user leaves
        // only through one of the two buttons, and each button closes the dialog after its
        // callback.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.finish_test_question)
                .setPositiveButton(R.string.finish_test, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, the button only closes the dialog.
                        if (listener != null) listener.onFinishTest();
                    }
                })
                .setNegativeButton(R.string.revisit_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onRevisitAll();
                    }
                })
                .create();
    }
}
