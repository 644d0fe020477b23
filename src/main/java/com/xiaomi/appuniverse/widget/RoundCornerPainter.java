/*
 * Erases the corners of a view: on each draw it builds the full rectangle minus a rounded
 * rectangle and paints that difference with DST_OUT, which clears the destination pixels under the
 * path.
 */
package com.xiaomi.appuniverse.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

public class RoundCornerPainter {
    private Paint mPaint;
    private Path mRectPath;
    private RectF mRegion;
    /**
     * Eight values, an x and y radius per corner, clockwise from top-left as addRoundRect expects;
     * setRadius writes the same value to both, so each corner is a circular arc. While all are
     * zero the rounded rectangle equals the rectangle and nothing is erased.
     */
    private float[] mRadius = new float[8];
    private Path mRoundPath;
    private PorterDuffXfermode mXferMode;

    private RoundCornerPainter(View view) {
        preparePaint();
        prepareRegion();
        // A hardware layer makes DST_OUT act on the view's own offscreen layer, leaving the
        // corners transparent.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public static RoundCornerPainter newInstance(View view) {
        return new RoundCornerPainter(view);
    }

    private void preparePaint() {
        this.mPaint = new Paint();
        this.mPaint.setColor(-1);
        this.mPaint.setStyle(Paint.Style.FILL);
        this.mPaint.setAntiAlias(true);
        this.mXferMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    }

    private void prepareRegion() {
        this.mRoundPath = new Path();
        this.mRectPath = new Path();
        this.mRegion = new RectF();
    }

    private void resetRegion() {
        this.mRoundPath.reset();
        this.mRectPath.reset();
        this.mRegion.setEmpty();
    }

    public void clipRoundCorner(Canvas canvas, RectF canvasRegion) {
        resetRegion();
        this.mRegion.left = canvasRegion.left;
        this.mRegion.top = canvasRegion.top;
        this.mRegion.right = canvasRegion.right;
        this.mRegion.bottom = canvasRegion.bottom;
        this.mRectPath.addRect(this.mRegion, Path.Direction.CW);
        this.mRoundPath.addRoundRect(this.mRegion, this.mRadius, Path.Direction.CW);
        this.mRectPath.op(this.mRoundPath, Path.Op.DIFFERENCE);
        this.mPaint.setXfermode(this.mXferMode);
        canvas.drawPath(this.mRectPath, this.mPaint);
        // The mode is removed after drawing so the shared paint holds no transfer mode between
        // calls.
        this.mPaint.setXfermode(null);
    }

    public void setRadius(float leftTopRadius, float rightTopRadius, float rightBottomRadius, float leftBottomRaidus) {
        this.mRadius[0] = leftTopRadius;
        this.mRadius[1] = leftTopRadius;
        this.mRadius[2] = rightTopRadius;
        this.mRadius[3] = rightTopRadius;
        this.mRadius[4] = rightBottomRadius;
        this.mRadius[5] = rightBottomRadius;
        this.mRadius[6] = leftBottomRaidus;
        this.mRadius[7] = leftBottomRaidus;
    }
}
