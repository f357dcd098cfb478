/*
 * Draws one line of text inside its bounds, moved in by the margins, and reports its size from the
 * paint's text metrics so layouts can size it to the text. Each setter calls invalidateSelf so the
 * host redraws it; alpha and colour filter go straight to the paint.
 */
package com.EvmeVan.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** A short text drawn as an icon (the overtime clock in the action bar). */
public class TextDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Never null, because setText turns null into empty text, which measures zero width.
     */
    private String text = "";
    private int marginX;
    private int marginY;

    public TextDrawable() {
        paint.setTextSize(32);
    }

    public void setMargins(int x, int y) {
        marginX = x;
        marginY = y;
        invalidateSelf();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidateSelf();
    }

    public void setSize(int px) {
        paint.setTextSize(px);
        invalidateSelf();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // ascent is negative, so subtracting it moves the baseline down by the text's height above
        // it, and the tops of the letters line up with the top margin.
        canvas.drawText(text, bounds.left + marginX, bounds.top + marginY - paint.ascent(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Negative margins still move the drawing but never shrink the reported size below the
        // text's own.
        return Math.round(paint.measureText(text)) + Math.max(0, marginX);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(paint.descent() - paint.ascent()) + Math.max(0, marginY);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
