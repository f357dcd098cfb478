/*
 * Shows a dialog saying this version is no longer supported, whose only button opens this app's
 * page in the store.
 */
package com.EvmeVan.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.EvmeVan.R;

/** Says this version is no longer supported; the button opens the app's store page. */
public class UpdateVersionDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set on the fragment, not on the dialog, so the back key and taps outside do not dismiss
        // it and the user can only leave through the button.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.update_version_title)
                .setMessage(R.string.update_version_text)
                .setPositiveButton(R.string.update_version_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listing is looked up by this build's own package name, so no id is
                        // written into the code.
                        String packageName = getActivity().getPackageName();
                        try {
                            // The market: link opens an installed store app. When no activity
                            // handles it, startActivity throws ActivityNotFoundException and the
                            // https store page opens instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                })
                .create();
    }
}
