/*
 * A FrameLayout that draws its children and then erases the area outside a rounded rectangle
 * through a RoundCornerPainter, giving each corner its own radius. mRegion follows the view's size
 * from onSizeChanged and is passed to the painter on every draw; setRadius forwards the four radii
 * and invalidates so the new shape is drawn.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RoundCornerFrameLayout extends FrameLayout {
    private RectF mRegion;
    private RoundCornerPainter mRoundCornerPainter;

    public RoundCornerFrameLayout(Context context) {
        this(context, null);
    }

    public RoundCornerFrameLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public RoundCornerFrameLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        prepareRoundCornerPainter();
    }

    private void prepareRoundCornerPainter() {
        this.mRoundCornerPainter = RoundCornerPainter.newInstance(this);
        this.mRegion = new RectF();
    }

    public void setRadius(float leftTopRadius, float rightTopRadius, float rightBottomRadius, float leftBottomRaidus) {
        if (this.mRoundCornerPainter != null) {
            this.mRoundCornerPainter.setRadius(leftTopRadius, rightTopRadius, rightBottomRadius, leftBottomRaidus);
            invalidate();
        }
    }

    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the painter's pass also removes their pixels in the corners.
        super.dispatchDraw(canvas);
        if (this.mRoundCornerPainter != null) {
            this.mRoundCornerPainter.clipRoundCorner(canvas, this.mRegion);
        }
    }

    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.mRegion.set(0.0f, 0.0f, (float) width, (float) height);
    }
}
