/*
 * Draws a bendable caret as one stroked path of two segments that meet at the horizontal centre of
 * the bounds. setCaretProgress stores a clamped value and invalidates; draw reads that value with
 * the current bounds and rebuilds the path on every call. A change of progress or of bounds
 * therefore shows on the next draw, with nothing cached between them.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A caret of two strokes meeting in the middle. The progress bends it: 1 points it fully down,
 * 0 draws a flat line and -1 points it fully up.
 */
public class CaretDrawable extends Drawable {
    private static final float STROKE_WIDTH_DP = 2.5f;
    private static final int CARET_COLOR = 0x99000000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final float mStrokeWidth;
    private float mCaretProgress;

    public CaretDrawable(Context context) {
        // The dp width becomes pixels through the display density; at density 3 the stroke is 7.5
        // px.
        mStrokeWidth = STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density;
        mPaint.setColor(CARET_COLOR);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Clamped to -1..1; redraws when it changes.
     */
    public void setCaretProgress(float progress) {
        float clamped = Math.max(-1f, Math.min(1f, progress));
        // Comparing after clamping means a value that clamps to the current progress causes no
        // redraw, such as 5 while already at 1.
        if (clamped != mCaretProgress) {
            mCaretProgress = clamped;
            invalidateSelf();
        }
    }

    public float getCaretProgress() {
        return mCaretProgress;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        // Insetting by half the stroke keeps the stroke and its round caps inside the bounds.
        float inset = mStrokeWidth / 2f;
        float left = bounds.left + inset;
        float right = bounds.right - inset;
        float centerY = bounds.exactCenterY();
        float halfHeight = bounds.height() / 2f - inset;
        // The ends move against the middle, so the caret stays centred as it bends.
        float bend = mCaretProgress * halfHeight / 2f;
        // The path object is reused across draws, so it is reset first. With bounds 40 px high and
        // a 5 px stroke, halfHeight is 17.5, and progress 1 gives a bend of 8.75: the ends sit
        // 8.75 px above centre and the middle 8.75 px below.
        mPath.reset();
        mPath.moveTo(left, centerY - bend);
        mPath.lineTo(bounds.exactCenterX(), centerY + bend);
        mPath.lineTo(right, centerY - bend);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Setting alpha replaces the 0x99 alpha that came with the caret colour.
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The colour is partly transparent and the edges are antialiased, so the drawable is never
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
