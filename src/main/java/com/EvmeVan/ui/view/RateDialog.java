/*
 * Shows a rate-the-app popup and rewards the user once a rating is recorded. The X button closes
 * the popup. Submit stops automatic point changes on the host PointsActivity, sends the user to
 * rate through UserInfo and logs the click. When the user comes back, onResume compares the stored
 * rating flag with its current value. If the flag has turned true, it shows a ThanksDialog, whose
 * dismissal refreshes the points and shows a toast, and it closes itself.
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

public class RateDialog extends DialogFragment {

    private TextView mXButton;
    private TextView mSubmitButton;
    /**
     * Read once when the fragment object is built. A null value counts as not rated in onResume.
     */
    private Boolean isAlreadyRated = User.singleton.get().is_rate_us.getValue();
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment RateDialog.
     */
    public static RateDialog newInstance() {
        return new RateDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_rate, container, false);

        return root;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mXButton = (TextView) view.findViewById(R.id.x_close);
        mSubmitButton = (TextView) view.findViewById(R.id.submit_button);

        // Both buttons share one listener, which tells them apart by comparing the clicked view.
        mXButton.setOnClickListener(onClickListener);
        mSubmitButton.setOnClickListener(onClickListener);

        // Logged each time the view is created, including after re-creation.
        new AnalyticsEvent("Popup").set("Popup Type", "Rate Us")
                .send();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    /**
     * Casting getActivity to PointsActivity means the popup must be hosted by that activity.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.equals(mXButton)) {
                if(getDialog() != null) {
                    getDialog().dismiss();
                }
            }

            if(v.equals(mSubmitButton)){
                ((PointsActivity)getActivity()).setChangePointsAutomatically(false);
                // Rating happens outside this popup, and the result is picked up in onResume when
                // the user returns.
                UserInfo.getInstance().rateTheApp(getActivity());
                new AnalyticsEvent("Rate").set("Source", "Popup").send();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        final int width = getResources().getDimensionPixelSize(R.dimen.popup_width);
        final int height = getResources().getDimensionPixelSize(R.dimen.popup_height_rate);

        if(getDialog() != null) {
            // The window gets 40 pixels more than the rate popup height resource.
            getDialog().getWindow().setLayout(width, height + 40);
        }

        // if the user has rated the app since this dialog was created,
        // show the thank you dialog with the rate points
        Boolean isNowRated = User.singleton.get().is_rate_us.getValue();
        // Example: null when built and true now shows the thanks popup. True when built does
        // nothing, so a user who had already rated gets no second reward.
        if(isAlreadyRated == null || !isAlreadyRated) {
            if (isNowRated != null && isNowRated) {
                // User rated the app
                final PointsActivity activity = (PointsActivity) getActivity();
                ThanksDialog thanksDialog = ThanksDialog.newInstance(getString(R.string.thank_you_rate));
                thanksDialog.show(getFragmentManager(), "thanks");
                // Points are refreshed only when the thanks popup closes, not when it opens.
                thanksDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        activity.updateUserPoints(true);
                        Toast.makeText(activity, activity.getString(R.string.extra_points_for_rating), Toast.LENGTH_LONG).show();
                    }
                });
                // Closes the rate popup so only the thanks popup remains.
                if(getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        }
    }
}
