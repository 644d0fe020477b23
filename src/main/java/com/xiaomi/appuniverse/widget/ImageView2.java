/*
 * Adds matrix-based scale modes to the image view: crops anchored to one edge, and fits to width
 * or height. The mode comes from the ImageView2 style attributes or from setScaleType(ScaleType2),
 * and each setFrame recomputes the image matrix in configureBounds. The matrix is only rebuilt
 * when the base scale type is MATRIX and the extra mode is not NONE. The scale is computed against
 * the view size or, when set, the full width and height.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.util.AttributeSet;

import com.xiaomi.appuniverse.R;

public class ImageView2 extends MarketImageView {

    /**
     * nativeInt equals the mode's position in sScaleType2Array, which maps the integer attribute
     * value to a mode.
     */
    public enum ScaleType2 {
        NONE(0), LEFT_CROP(1), RIGHT_CROP(2), TOP_CROP(3), BOTTOM_CROP(4), FIT_WIDTH(5), FIT_HEIGHT(
                6);
        final int nativeInt;

        private ScaleType2(int ni) {
            nativeInt = ni;
        }
    }

    /**
     * Indexed by the integer scale attribute read in the constructor, so only values 0 to 6 map to
     * a mode.
     */
    private static final ScaleType2[] sScaleType2Array = {
            ScaleType2.NONE,
            ScaleType2.LEFT_CROP,
            ScaleType2.RIGHT_CROP,
            ScaleType2.TOP_CROP,
            ScaleType2.BOTTOM_CROP,
            ScaleType2.FIT_WIDTH,
            ScaleType2.FIT_HEIGHT,
    };

    private ScaleType2 mScaleType2;
    /**
     * When nonzero, these replace the view's current height and width as the size the drawable is
     * scaled to; zero means use the current size.
     */
    private int mFullHeight;
    private int mFullWidth;

    /**
     * The larger of the two ratios makes the scaled drawable cover the content box in both
     * directions: for a 200×100 box and a 100×100 drawable, xScale 2 and yScale 1 give 2, so the
     * drawable becomes 200×200 and overflows vertically.
     */
    private float computeCropScale() {
        float xScale = computeXScale();
        float yScale = computeYScale();
        return yScale > xScale ? yScale : xScale;
    }
    
    private float computeXScale() {
        int w = mFullWidth == 0 ? getWidth() : mFullWidth;
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        // Padding is subtracted, so the ratio is content width over the drawable's intrinsic
        // width; configureBounds checks the drawable for null before calling this.
        float xScale = (float)(w - paddingWidth) / (float)getDrawable().getIntrinsicWidth();
        return xScale;
    }
    
    private float computeYScale() {
        int h = mFullHeight == 0 ? getHeight() : mFullHeight;
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        float yScale = (float)(h - paddingHeight) / (float)getDrawable().getIntrinsicHeight();
        return yScale;
    }

    private void configureBounds() {
        if (getDrawable() == null) {
            return;
        }
        // Under any other base scale type the parent class places the image, so the matrix is only
        // touched in MATRIX mode.
        if (getScaleType() != ScaleType.MATRIX || mScaleType2 == ScaleType2.NONE) {
            return;
        }

        // This matrix is reset by setScale, then translated, then applied again through
        // setImageMatrix.
        Matrix m = getImageMatrix();

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        int contentWidth = getWidth() - paddingWidth;
        int contentHeight = getHeight() - paddingHeight;
        int dwidth = getDrawable().getIntrinsicWidth();
        int dheight = getDrawable().getIntrinsicHeight();

        float scale = 0;
        switch (mScaleType2) {
        case LEFT_CROP:
        case RIGHT_CROP:
        case TOP_CROP:
        case BOTTOM_CROP:
            scale = computeCropScale();
            break;
        case FIT_WIDTH:
            scale = computeXScale();
            break;
        case FIT_HEIGHT:
            scale = computeYScale();
            break;
        }

        // The same factor is used on both axes, so the drawable keeps its aspect ratio.
        m.setScale(scale, scale);

        // Each offset is the box size minus the scaled size, halved when centering, and +0.5
        // before the int cast rounds it. For LEFT_CROP in the 200×100 example, y = (100 − 200) ×
        // 0.5 + 0.5 = −49.5, cast to −49, so the image stays at the left and its vertical middle
        // shows.
        switch (mScaleType2) {
        case LEFT_CROP:
            m.postTranslate(0, (int) ((contentHeight - dheight * scale) * 0.5f + 0.5f));
            break;
        case RIGHT_CROP:
            // x = box width − scaled width puts the right edges flush, and y centers.
            m.postTranslate((int) (contentWidth - dwidth * scale + 0.5f), (int) ((contentHeight - dheight * scale) * 0.5f + 0.5f));
            break;
        case TOP_CROP:
            m.postTranslate((int) ((contentWidth - dwidth * scale) * 0.5f + 0.5f), 0);
            break;
        case BOTTOM_CROP:
            // Centers horizontally and aligns the bottom edges.
            m.postTranslate((int) ((contentWidth - dwidth * scale) * 0.5f + 0.5f), (int) (contentHeight - dheight * scale + 0.5f));
            break;
        case FIT_WIDTH:
            m.postTranslate(0, (int) ((contentHeight - dheight * scale) * 0.5f + 0.5f));
            break;
        case FIT_HEIGHT:
            m.postTranslate((int) ((contentWidth - dwidth * scale) * 0.5f + 0.5f), 0);
            break;
        }

        setImageMatrix(m);
    }

    public ImageView2(Context context) {
        super(context);
        mScaleType2 = ScaleType2.NONE;

        mFullWidth = 0;
        mFullHeight = 0;
    }

    public ImageView2(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.imageView2Style);
    }

    public ImageView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Set before setScaleType below, so its change check compares against NONE.
        mScaleType2 = ScaleType2.NONE;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageView2,
                defStyle, 0);
        // Styleable indexes: 2 is the scale mode, 1 the full width and 0 the full height; missing
        // values give 0, which means NONE and no full size.
        int index = a.getInt(2, 0);
        setScaleType(sScaleType2Array[index]);
        
        mFullWidth = a.getDimensionPixelSize(1, 0);
        mFullHeight = a.getDimensionPixelSize(0, 0);
        
        a.recycle();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // configureBounds runs after the parent stores the new frame, so getWidth and getHeight
        // already hold the new size; it runs even when changed is false.
        boolean changed = super.setFrame(l, t, r, b);
        configureBounds();
        return changed;
    }

    /**
     * No layout is requested here; the value takes effect at the next setFrame.
     */
    public void setFullHeight(int heightPixel) {
        mFullHeight = heightPixel;
    }

    public void setFullWidth(int widthPixel) {
        mFullWidth = widthPixel;
    }

    public void setScaleType(ScaleType2 scaleType) {
        if (scaleType == null) {
            throw new NullPointerException();
        }
        // Only a real change requests a layout, which leads to setFrame and so to configureBounds.
        if (mScaleType2 != scaleType) {
            mScaleType2 = scaleType;
            requestLayout();
            invalidate();
        }
    }
}
