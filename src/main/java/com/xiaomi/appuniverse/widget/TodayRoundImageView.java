/*
 * Shows its image scaled to fill and cropped, clipping the whole view to a rounded rectangle
 * through an outline that follows its current size.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The picture of a Today card, clipped to a rectangle with rounded corners.
 */
public class TodayRoundImageView extends AppCompatImageView {
    private static final float CORNER_RADIUS_DP = 12f;

    private final float mCornerRadius;

    public TodayRoundImageView(Context context) {
        this(context, null);
    }

    public TodayRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // For example, 12 dp at density 3.0 gives a 36 px radius.
        mCornerRadius = CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
        setScaleType(ScaleType.CENTER_CROP);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is built from the view's current width and height, so the corners
                // follow resizes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mCornerRadius);
            }
        });
        // Clipping to the outline cuts the drawn image at the rounded corners.
        setClipToOutline(true);
    }
}
