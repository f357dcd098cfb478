/*
 * Changes pages with a chosen duration and interpolator by putting its own Scroller into the
 * ViewPager's private scroller field through reflection, and can ignore every swipe. Each timing
 * or curve setter installs a fresh Scroller, so the latest interpolator takes effect, while the
 * duration field is read again at each scroll start.
 */
package com.EvmeVan.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/** A ViewPager whose page changes take a set time and curve, and that can refuse swipes. */
public class LtgViewPager extends ViewPager {

    private boolean pagingEnabled = true;
    /**
     * Milliseconds; until one of the two setters runs, the pager keeps its own scroller and
     * timing.
     */
    private int scrollDuration = 250;
    private Interpolator interpolator;

    public LtgViewPager(Context context) {
        super(context);
    }

    public LtgViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollDuration(int ms) {
        scrollDuration = ms;
        installScroller();
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        installScroller();
    }

    /** With paging off, pages change only from code. */
    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    private void installScroller() {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            // The subclass drops the duration the pager asks for and uses scrollDuration as it
            // stands at each start; a null interpolator leaves the Scroller's default curve.
            scroller.set(this, new Scroller(getContext(), interpolator) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    super.startScroll(startX, startY, dx, dy, scrollDuration);
                }
            });
        } catch (ReflectiveOperationException e) {
            // the pager keeps its own timing
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here means a swipe is never consumed, so with paging off the pages move
        // only through code.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
