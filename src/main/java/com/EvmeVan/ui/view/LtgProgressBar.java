/*
 * A custom View drawing a rounded track with a rounded fill whose width is progress / max of the
 * view's width. progress is a float so ObjectAnimator can change it smoothly: the
 * "animatedProgress" and "progressColor" property names reach setAnimatedProgress and
 * setProgressColor(int) by reflection. Every value set is clamped to 0 to max, and each change
 * redraws.
 */
package com.EvmeVan.ui.view;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.EvmeVan.R;

/** A rounded bar filled to its progress (0 to max, 100 by default), with animated changes. */
public class LtgProgressBar extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int max = 100;
    /**
     * A float so animations move between whole values; getProgress rounds it.
     */
    private float progress;

    public LtgProgressBar(Context context) {
        this(context, null);
    }

    public LtgProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setColor(context.getResources().getColor(R.color.lighter_gray));
        fill.setColor(context.getResources().getColor(R.color.primary));
    }

    public void setMax(int max) {
        // At least 1, so the division in onDraw never divides by zero.
        this.max = Math.max(1, max);
        invalidate();
    }

    public int getProgress() {
        return Math.round(progress);
    }

    public void setProgress(int value) {
        // Sets the value at once, without an animation.
        setAnimatedProgress(value);
    }

    /** Fills to the value over the given time. */
    public void setProgress(int value, int animMs) {
        // Starts at the current value, so a new animation continues from wherever the bar is now.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "animatedProgress", progress, clamp(value));
        animator.setDuration(animMs);
        animator.start();
    }

    private float clamp(float value) {
        return Math.max(0, Math.min(max, value));
    }

    /** For the animator. */
    public void setAnimatedProgress(float value) {
        progress = clamp(value);
        invalidate();
    }

    public void setProgressColor(int color) {
        fill.setColor(color);
        invalidate();
    }

    public void setProgressColor(int from, int to) {
        // Moves through colours with ArgbEvaluator over 300 ms, calling setProgressColor(int) on
        // each step.
        ObjectAnimator animator = ObjectAnimator.ofObject(this, "progressColor", new ArgbEvaluator(), from, to);
        animator.setDuration(300);
        animator.start();
    }

    /** Recolours the track. */
    @Override
    public void setBackgroundColor(int color) {
        // Recolours the track paint and leaves the view's own background untouched.
        track.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of half the height makes fully round ends.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, track);
        // For example a width of 200, progress 25 and max 100 give a fill 50 pixels wide.
        rect.right = getWidth() * progress / max;
        // At zero progress no fill is drawn, so nothing shows on top of the track.
        if (rect.right > 0) {
            canvas.drawRoundRect(rect, radius, radius, fill);
        }
    }
}
