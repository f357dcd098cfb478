/*
 * Adds one global-layout listener per content view. On each layout pass the listener measures the
 * window's visible frame; when that height changes, it sizes the content to the frame while the
 * keyboard is up, or back to MATCH_PARENT once it is down.
 */
package com.EvmeVan.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.EvmeVan.R;

/**
 * Keeps a screen's content above the soft keyboard where the window does not resize for it:
 * the content's height follows the visible part of the window.
 */
public class AndroidBug5497Workaround {

    private final View content;
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        FrameLayout frame = (FrameLayout) activity.findViewById(android.R.id.content);
        View child = frame.getChildAt(0);
        // The tag marks a view that is already handled, so repeated calls add no second listener.
        if (child == null || child.getTag(R.id.keyboard_workaround) != null) {
            return;
        }
        child.setTag(R.id.keyboard_workaround, new AndroidBug5497Workaround(child));
    }

    private AndroidBug5497Workaround(View content) {
        this.content = content;
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeToVisibleFrame();
            }
        });
    }

    private void resizeToVisibleFrame() {
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        int usableHeight = visible.bottom - visible.top;
        // Because the previous height starts at 0, the first layout always applies. Skipping
        // unchanged heights stops requestLayout from starting this listener again and again.
        if (usableHeight > 0 && usableHeight != usableHeightPrevious) {
            int fullHeight = content.getRootView().getHeight();
            int keyboard = fullHeight - usableHeight;
            // A gap over a quarter of the root counts as the keyboard. With a root of 1920 and a
            // visible 1100, the gap is 820 > 480, so the height becomes 1100. A visible 1800
            // leaves only 120, so MATCH_PARENT.
            content.getLayoutParams().height = keyboard > fullHeight / 4 ? fullHeight - keyboard : FrameLayout.LayoutParams.MATCH_PARENT;
            content.requestLayout();
            usableHeightPrevious = usableHeight;
        }
    }
}
