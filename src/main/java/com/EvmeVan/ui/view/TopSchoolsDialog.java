/*
 * Shows a popup that advertises the top-schools screen, with a two-stage frame animation.
 * onViewCreated starts the animation already in the image. After an estimated run of 50 ms per
 * frame, the ChangeAnimation runnable swaps in a second animation and starts it. The X button
 * closes the popup. Submit opens TopSchoolsActivity and logs the click.
 */
package com.EvmeVan.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.ui.schools.TopSchoolsActivity;

public class TopSchoolsDialog extends DialogFragment {

    private TextView mXButton;
    private TextView mSubmitButton;
    private ImageView mAnimationImage;
    /**
     * Created with the fragment, on the thread that builds it, and used only to schedule the
     * switch to the second animation.
     */
    private Handler mAnimationHandler = new Handler();
    /**
     * Second stage of the animation, posted from onViewCreated once the first stage should have
     * finished.
     */
    private Runnable ChangeAnimation = new Runnable() {
        @Override
        public void run() {
            // The popup may have been closed before the first stage ended.
            if (!isAdded()) return;
            mAnimationImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.animation_top_school_last, null));
            // The drawable resource must be an animation list, otherwise this cast fails.
            AnimationDrawable animationDrawable = (AnimationDrawable) mAnimationImage.getDrawable();
            animationDrawable.start();
        }
    };

    public static TopSchoolsDialog newInstance() {
        return new TopSchoolsDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_top_schools, container, false);
        return root;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mXButton = (TextView) view.findViewById(R.id.x_close);
        mSubmitButton = (TextView) view.findViewById(R.id.submit_button);
        mAnimationImage = (ImageView)view.findViewById(R.id.top_school_img);
        // The layout's image must hold an AnimationDrawable for this cast to succeed.
        AnimationDrawable animationDrawable = (AnimationDrawable) mAnimationImage.getDrawable();
        animationDrawable.start();
        // The delay assumes 50 ms per frame. For example, 20 frames give a 1000 ms delay before
        // the second stage starts.
        mAnimationHandler.postDelayed(ChangeAnimation, animationDrawable.getNumberOfFrames() * 50);
        mXButton.setOnClickListener(onClickListener);
        mSubmitButton.setOnClickListener(onClickListener);

        // Logged once per view creation, including after re-creation.
        new AnalyticsEvent("", "Popup").set("Popup Type", "Top Schools")
                .send();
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
                // Opens the top-schools screen without closing the popup.
                startActivity(new Intent(getActivity(), TopSchoolsActivity.class));
                // analytics
                new AnalyticsEvent("", "Top Schools Popup Click").send();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        final int width = getResources().getDimensionPixelSize(R.dimen.popup_width);
        final int height = getResources().getDimensionPixelSize(R.dimen.popup_height);

        if(getDialog() != null) {
        }
    }
}
