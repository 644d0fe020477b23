/*
 * Draws the image through a circular clip centred in the view, with a radius of half the smaller
 * side. The shadow circle is drawn first, outside the clip. Then the image is drawn inside the
 * clip, and the border ring is drawn last on top.
 */
package com.xiaomi.appuniverse.ui.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image clipped to a circle, with an optional border ring and a soft shadow under it (both on
 * by default).
 */
public class CircularImageView extends AppCompatImageView {
    private static final int DEFAULT_BORDER_WIDTH_DP = 1;
    private static final float SHADOW_RADIUS_DP = 2f;

    private final Path mClipPath = new Path();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBorderWidth;
    private boolean mShadowEnable = true;

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // The defaults scale with density. At density 3, the border is 3 px and the shadow radius
        // is 6 px.
        mBorderWidth = Math.round(DEFAULT_BORDER_WIDTH_DP * density);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        // A transparent fill means only the shadow layer of this paint shows.
        mShadowPaint.setColor(Color.TRANSPARENT);
        mShadowPaint.setShadowLayer(SHADOW_RADIUS_DP * density, 0f, 0f, 0x33000000);
    }

    /**
     * The width is in pixels, with no density scaling. A width of 0 hides the border.
     */
    public void setBorderWidth(int borderWidth) {
        mBorderWidth = borderWidth;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        mBorderPaint.setColor(borderColor);
        invalidate();
    }

    public void setShadowEnable(boolean shadowEnable) {
        mShadowEnable = shadowEnable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // A view with a zero side, such as one not yet laid out, draws nothing.
        if (radius <= 0) {
            return;
        }
        if (mShadowEnable) {
            // The shadow is drawn before clipping, so its blur can spread past the circle.
            canvas.drawCircle(centerX, centerY, radius - mBorderWidth, mShadowPaint);
        }
        mClipPath.reset();
        mClipPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (mBorderWidth > 0) {
            mBorderPaint.setStrokeWidth(mBorderWidth);
            // The stroke is centred half a width inside the radius, so its outer edge meets the
            // clip circle. For a 100x80 view with a 3 px border, radius 40 gives a stroke circle
            // of 38.5 covering 37 to 40.
            canvas.drawCircle(centerX, centerY, radius - mBorderWidth / 2f, mBorderPaint);
        }
    }
}
