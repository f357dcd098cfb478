/*
 * A white popup that stacks buttons in a padded vertical column and drops below an anchor view.
 * Callers add buttons with createDailogButton, may register a listener, then call show.
 * darkForground and lightForground set and clear a translucent black layer over the activity's
 * content frame. The popup never calls them itself, so the caller pairs them, for example from the
 * show listener and on dismiss.
 */
package com.EvmeVan.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A column of buttons that drops from the action bar (the practice's end dialog). Touching
 * outside closes it; while it shows, the screen behind is dimmed by darkForground.
 */
public class SelectorDialog extends PopupWindow {

    public interface OnShowListener {
        void onShow();
    }

    private final Activity activity;
    private final LinearLayout buttons;
    private OnShowListener onShowListener;

    public SelectorDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = LtgUtilities.convertToPixels(12);
        buttons.setPadding(padding, padding, padding, padding);
        setContentView(buttons);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The white drawable goes in before outside touches are enabled, since on older platform
        // versions a PopupWindow needs a background to dismiss on an outside touch.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
    }

    /** A new button at the bottom of the column. */
    public Button createDailogButton() {
        Button button = new Button(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every button gets this top margin, the first one included, so the first sits 4 below the
        // column's 12 of padding.
        params.topMargin = LtgUtilities.convertToPixels(4);
        buttons.addView(button, params);
        return button;
    }

    public void setOnShowListener(OnShowListener onShowListener) {
        this.onShowListener = onShowListener;
    }

    /** Shows the column below the anchor. */
    public void show(View anchor) {
        // The listener runs after showAsDropDown, so it sees the popup already showing; with no
        // listener, show only displays it.
        showAsDropDown(anchor);
        if (onShowListener != null) {
            onShowListener.onShow();
        }
    }

    public void darkForground() {
        // 0x88000000 is black at alpha 0x88, roughly half opaque; if the content view is not a
        // FrameLayout, nothing is dimmed.
        View content = activity.findViewById(android.R.id.content);
        if (content instanceof FrameLayout) {
            ((FrameLayout) content).setForeground(new ColorDrawable(0x88000000));
        }
    }

    public void lightForground() {
        // Clearing to null removes the dimming; calling this when nothing was dimmed just leaves
        // no foreground.
        View content = activity.findViewById(android.R.id.content);
        if (content instanceof FrameLayout) {
            ((FrameLayout) content).setForeground(null);
        }
    }
}
