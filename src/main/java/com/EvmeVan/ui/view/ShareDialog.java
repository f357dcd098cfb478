/*
 * Shows a share-the-app popup and rewards the user after sharing. Submit sets isShareButtonClicked
 * and starts sharing through UserInfo. If the fragment then stops while that flag is set, onStop
 * records the share: it turns off automatic point changes, logs the share, marks isUserShareTheApp
 * and calls userSharedTheApp. On the next onResume that mark shows a ThanksDialog, whose dismissal
 * refreshes points and shows a toast, and the popup closes. Both flags are cleared again in onStop
 * and onResume.
 */
package com.EvmeVan.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsActivity;
import com.EvmeVan.user.UserInfo;

public class ShareDialog extends DialogFragment {

    private TextView mXButton;
    private TextView mSubmitButton;
    /**
     * Set in onStop after a share attempt and read in the next onResume.
     */
    private boolean isUserShareTheApp = false;
    /**
     * True only between a submit click and the following onStop or onResume.
     */
    private boolean isShareButtonClicked = false;
    private Boolean isAlreadyShared = User.singleton.get().is_share.getValue();

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ShareDialog.
     */
    public static ShareDialog newInstance() {
        return new ShareDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_share, container, false);
        return root;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mXButton = (TextView) view.findViewById(R.id.x_close);
        mSubmitButton = (TextView) view.findViewById(R.id.submit_button);

        mXButton.setOnClickListener(onClickListener);
        mSubmitButton.setOnClickListener(onClickListener);

        new AnalyticsEvent("Popup").set("Popup Type", "Share Us")
                .send();
    }

    /**
     * Casts the host to PointsActivity, so the popup must live in that activity.
     */
    @Override
    public void onStop() {
        super.onStop();
        // leaving for the share screen counts as the user having shared the app
        if(isShareButtonClicked) {
            ((PointsActivity) getActivity()).setChangePointsAutomatically(false);
            new AnalyticsEvent("Share").set("Source", "Popup").send();
            isUserShareTheApp = true;
            UserInfo.getInstance().userSharedTheApp();
        }

        // Cleared so a later stop without a new click, such as the app going to the background, is
        // not counted as a share.
        isShareButtonClicked = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.equals(mXButton)) {
                if(getDialog() != null) {
                    getDialog().dismiss();
                }
            }

            if(v.equals(mSubmitButton)){
                // Set before starting the share so the stop it causes is recognised in onStop.
                isShareButtonClicked = true;
                UserInfo.getInstance().shareTheApp(getActivity());
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        final int width = getResources().getDimensionPixelSize(R.dimen.popup_width);
        final int height = getResources().getDimensionPixelSize(R.dimen.popup_height);

        if(getDialog() != null) {
            getDialog().getWindow().setLayout(width, height);
        }

        // Example: submit, then the share screen stops the fragment, then the user returns. onStop
        // set this flag, so the thanks popup appears once and the flag is cleared below.
        if (isUserShareTheApp) {
            final PointsActivity activity = (PointsActivity) getActivity();
            ThanksDialog thanksDialog = ThanksDialog.newInstance(getString(R.string.thank_you_share));
            thanksDialog.show(getFragmentManager(), "share");
            // Points are refreshed only when the thanks popup is closed.
            thanksDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    activity.updateUserPoints(true);
                    Toast.makeText(activity, activity.getString(R.string.extra_points_for_sharing), Toast.LENGTH_LONG).show();
                }
            });

            if(getDialog() != null) {
                getDialog().dismiss();
            }
        }

        // Resetting both flags here keeps a later resume from showing the thanks popup again.
        isShareButtonClicked = false;
        isUserShareTheApp = false;
    }
}
