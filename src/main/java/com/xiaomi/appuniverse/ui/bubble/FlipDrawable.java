/*
 * Draws a wrapped drawable turned by a normalised angle and mirrored about its centre, and reports
 * padding and outline in the turned frame. setBounds keeps the bounds the caller asked for and
 * gives the wrapped drawable the bounds of that rect after rotation. draw rotates the canvas, then
 * scales it by -1 on each flipped axis around the same centre. getOutline reads the wrapped
 * drawable's outline rect and turns it into insets from the rotated bounds. It rotates and flips
 * those insets and the extra inset, then applies both to the unrotated bounds as a rounded rect.
 */
package com.xiaomi.appuniverse.ui.bubble;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.xiaomi.appuniverse.util.ReflectUtils;
import com.xiaomi.appuniverse.util.ViewUtils;

public class FlipDrawable extends DrawableWrapper {
    private static final String TAG = "FlipDrawable";
    protected boolean flipHorizontal;
    protected boolean flipVertical;
    /**
     * Stored after regulateDegree, so draw and the inset maths always use the regulated angle.
     */
    protected int roataion;
    protected Rect additionalInset = new Rect();
    protected int outlineRadius;
    /**
     * Bounds as the caller requested them; rotatedBounds holds what the wrapped drawable actually
     * receives.
     */
    Rect unRotatedBounds = new Rect();
    Rect rotatedBounds = new Rect();

    public FlipDrawable(Drawable drawable, boolean flipHorizontal, boolean flipVertical,
                        int roataion) {
        super(drawable);
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;

        this.roataion = ViewUtils.regulateDegree(roataion);
    }

    @Override
    public void draw(Canvas canvas) {
        int saveCount = canvas.save();

        // Copied so the rotation centre is computed from a rect that cannot change during drawing.
        Rect rect = new Rect(drawable.getBounds());

        float centerX = (rect.left + rect.right) / 2f;
        float centerY = (rect.top + rect.bottom) / 2f;

        canvas.rotate(roataion, centerX, centerY);
        // Set after the rotation, so each point is mirrored first and then rotated.
        canvas.scale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1, centerX, centerY);

        drawable.draw(canvas);

        // Restores the canvas so the rotation and mirroring do not carry over to later drawing.
        canvas.restoreToCount(saveCount);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void getOutline(Outline outline) {
        super.getOutline(outline);

        Rect rect = null;

        // Outline.getRect is public only from API 24; older levels read the field by reflection
        // and keep the wrapped drawable's outline if it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            rect = new Rect();
            outline.getRect(rect);
        } else {
            rect = (Rect) ReflectUtils.getFieldValue(Outline.class, outline, "mRect",
                    Rect.class);
            if (rect == null) {
                return;
            }
        }

        Rect insets = new Rect();

        // Distance of the outline from each edge of the rotated bounds; a rotated left of 0 and an
        // outline left of 4 give an inset of 4.
        insets.left = rect.left - rotatedBounds.left;
        insets.right = rotatedBounds.right - rect.right;
        insets.top = rect.top - rotatedBounds.top;
        insets.bottom = rotatedBounds.bottom - rect.bottom;

        Rect outlineInset = ViewUtils.flipInsets(ViewUtils.rotateInsets(insets, roataion),
                flipHorizontal, flipVertical);
        Rect viewInset = ViewUtils.flipInsets(ViewUtils.rotateInsets(additionalInset, roataion),
                flipHorizontal, flipVertical);

        // Result rect: the unrotated bounds shrunk by both the mapped outline insets and the extra
        // inset.
        Rect left = new Rect(unRotatedBounds);
        left.left += outlineInset.left + viewInset.left;
        left.right -= outlineInset.right + viewInset.right;
        left.top += outlineInset.top + viewInset.top;
        left.bottom -= outlineInset.bottom + viewInset.bottom;

        // outlineRadius stays 0 until setAdditionalInset is called.
        outline.setRoundRect(left, outlineRadius);
    }

    @Override
    public boolean getPadding(Rect padding) {
        Rect originalPadding = new Rect();
        boolean result = drawable.getPadding(originalPadding);
        padding
                .set(ViewUtils.flipInsets(ViewUtils.rotateRect(originalPadding, roataion),
                        flipHorizontal, flipVertical));
        return result;
    }

    public void setAdditionalInset(Rect inset, int radius) {
        // Both values are read only in getOutline, so call this before the outline is requested.
        additionalInset = inset;
        outlineRadius = radius;

    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // Recorded before rotation, because getOutline maps the insets back onto these bounds.
        unRotatedBounds.set(left, top, right, bottom);

        Rect fullRect = new Rect(left, top, right, bottom);

        Rect rotatedRect = ViewUtils.rotateRect(fullRect, roataion);

        Rect bounds = ViewUtils.rectToBounds(rotatedRect);

        rotatedBounds = bounds;

        super.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }
}
