/*
 * Wraps a ScrollView in an on/off switch: while scrolling is off it neither takes touches from its
 * children nor scrolls on the touches that reach it.
 */
package com.EvmeVan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/** A ScrollView that can stop scrolling (while the page inside handles a long press). */
public class LtgScrollView extends ScrollView {

    /**
     * Starts true, so the view scrolls normally until setScrollingEnabled(false) is called.
     */
    private boolean scrollingEnabled = true;

    public LtgScrollView(Context context) {
        super(context);
    }

    public LtgScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With scrolling off this returns false before the parent runs, so the ScrollView never
        // starts a drag of its own.
        return scrollingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scrollingEnabled && super.onTouchEvent(event);
    }
}
