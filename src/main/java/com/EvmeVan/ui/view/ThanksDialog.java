/*
 * Shows a message taken from its arguments, with an icon and a single OK button that only closes
 * it. onDismiss then hands the dismissal to the listener that was set before showing.
 */
package com.EvmeVan.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.EvmeVan.R;

/** Thanks the user (for rating, for sharing); the listener runs when it closes. */
public class ThanksDialog extends DialogFragment {

    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * The message goes into the fragment arguments, which the framework keeps when it recreates
     * the fragment.
     */
    public static ThanksDialog newInstance(String message) {
        ThanksDialog dialog = new ThanksDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_gift_stars)
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(R.string.choice_ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first so the fragment finishes its own dismissal before the listener runs;
        // closing by OK, by back or by an outside tap all arrive here.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
