package com.xiaomi.appuniverse.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/**
 * A card container: it fills its rounded shape with the paint color, clips its children to that
 * shape, draws a thin border over them and casts a shadow around the shape.
 */
public class ShadowLayout extends FrameLayout {
    // Border and shadow of a card: black at 4% opacity.
    private static final int DEFAULT_LINE_COLOR = 0x0A000000;
    private static final float SHADOW_ELEVATION_DP = 4f;
    private static final float BORDER_WIDTH_DP = 0.5f;

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private final float[] mRadii = new float[8];
    private final float mShadowElevation;

    private float mCornerRadius;
    // 0: all four corners are rounded, 1: the top two, 2: the bottom two.
    private int mCornerSides;
    private int mBorderColor = DEFAULT_LINE_COLOR;
    private int mShadowColor = DEFAULT_LINE_COLOR;
    private boolean mShadowShown = true;

    public ShadowLayout(Context context) {
        this(context, null);
    }

    public ShadowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mShadowElevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHADOW_ELEVATION_DP,
                getResources().getDisplayMetrics());
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(Math.max(1f, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                BORDER_WIDTH_DP, getResources().getDisplayMetrics())));
        mBorderPaint.setColor(mBorderColor);
        // The fill is drawn in onDraw, which a ViewGroup skips unless told otherwise.
        setWillNotDraw(false);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int width = view.getWidth();
                int height = view.getHeight();
                int radius = (int) mCornerRadius;
                // The unrounded side is pushed out by the radius, so only its opposite corners
                // show round.
                if (mCornerSides == 1) {
                    outline.setRoundRect(0, 0, width, height + radius, mCornerRadius);
                } else if (mCornerSides == 2) {
                    outline.setRoundRect(0, -radius, width, height, mCornerRadius);
                } else {
                    outline.setRoundRect(0, 0, width, height, mCornerRadius);
                }
            }
        });
        setClipToOutline(true);
        updateShadow();
    }

    public void setPaintDefaultColor(int color) {
        mFillPaint.setColor(color);
        invalidate();
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
        mBorderPaint.setColor(color);
        invalidate();
    }

    public void setShadowColor(int color) {
        mShadowColor = color;
        updateShadow();
    }

    public void setShadowShown(boolean shown) {
        mShadowShown = shown;
        updateShadow();
    }

    public void setCornerRadius(float cornerRadius) {
        setCornerSides(mCornerSides, cornerRadius);
    }

    /**
     * Rounds the corners of the given sides: 0 all four, 1 the top two, 2 the bottom two.
     */
    public void setCornerSides(int sides, float cornerRadius) {
        mCornerSides = sides;
        mCornerRadius = Math.max(0f, cornerRadius);
        invalidateOutline();
        invalidate();
    }

    private void updateShadow() {
        // A transparent shadow color casts no shadow.
        boolean visible = mShadowShown && Color.alpha(mShadowColor) != 0;
        setElevation(visible ? mShadowElevation : 0f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setOutlineAmbientShadowColor(mShadowColor);
            setOutlineSpotShadowColor(mShadowColor);
        }
    }

    private Path getShapePath(float inset) {
        float radius = Math.max(0f, mCornerRadius - inset);
        float top = mCornerSides == 2 ? 0f : radius;
        float bottom = mCornerSides == 1 ? 0f : radius;
        mRadii[0] = top;
        mRadii[1] = top;
        mRadii[2] = top;
        mRadii[3] = top;
        mRadii[4] = bottom;
        mRadii[5] = bottom;
        mRadii[6] = bottom;
        mRadii[7] = bottom;
        mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        mPath.reset();
        mPath.addRoundRect(mRect, mRadii, Path.Direction.CW);
        return mPath;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Color.alpha(mFillPaint.getColor()) != 0) {
            canvas.drawPath(getShapePath(0f), mFillPaint);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The border goes over the children, half its width inside the shape.
        if (Color.alpha(mBorderColor) != 0) {
            canvas.drawPath(getShapePath(mBorderPaint.getStrokeWidth() / 2f), mBorderPaint);
        }
    }
}
