/*
 * Shows a popup under an anchor view with the profile completion percent from UserProfileProgress.
 * The open popup is held in a static field shared by all instances. Because of that,
 * toggleVisibility on any instance, even a new one, closes whichever popup is open instead of
 * opening a second.
 */
package com.EvmeVan.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.user.UserProfileProgress;

/** A note under the profile bar on what completes the profile; a second tap closes it. */
public class ProfileProgressDialog {

    /**
     * Points to the instance whose popup is open, or is null; it is cleared when toggleVisibility
     * dismisses the popup.
     */
    private static ProfileProgressDialog showing;
    private final View anchor;
    private PopupWindow popup;

    private ProfileProgressDialog(View anchor) {
        this.anchor = anchor;
    }

    public static ProfileProgressDialog newInstance(View anchor) {
        return new ProfileProgressDialog(anchor);
    }

    public static boolean isShowing() {
        return showing != null && showing.popup.isShowing();
    }

    public void toggleVisibility() {
        if (isShowing()) {
            showing.popup.dismiss();
            showing = null;
            return;
        }
        Context context = anchor.getContext();
        View content = LayoutInflater.from(context).inflate(R.layout.popup_profile_progress, null);
        ((TextView) content.findViewById(R.id.title)).setText(context.getString(R.string.profile_progress) + " "
                + UserProfileProgress.getInstance().getProgress() + "%");
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(false);
        popup.showAsDropDown(anchor);
        showing = this;
    }
}
