/*
 * Positions a bubble whose drawable has an arrow on its bottom edge, with the reference corner at
 * lower right. For a horizontal direction the drawable is turned 90 degrees. It is then mirrored
 * by comparing against the rotated reference: pointing LEFT from the lower-left corner. The
 * margins offset the bubble from half of the target shadow's width or height by the arrow offset.
 * The outline is inset on the arrow side.
 */
package com.xiaomi.appuniverse.ui.bubble;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.Position;
import com.xiaomi.appuniverse.util.ResourceUtils;

public class EdgeArrowedFloatBubble extends BaseFloatBubble<EdgeArrowedFloatBubble.Views> {
    protected int ARROW_OFFSET = 31;
    protected int ARROW_LENGTH = 7;
    protected int CORNER_RADIUS = 5;

    protected int ORIGINAL_DIRECTION = Direction.DOWN;
    protected int ORIGINAL_CORNOR = Corner.LOWER_RIGHT;
    protected int ROTATED_DIRECTION = Direction.LEFT;
    protected int ROTATED_CORNOR = Corner.LOWER_LEFT;

    @Override
    protected Drawable getBubbleDrawable() {
        return getTarget().getResources().getDrawable(R.drawable.float_bubble_bottom_arrow);
    }

    @Override
    protected int getBubbleRotation() {
        // The axis bits differ: RIGHT (1) ^ DOWN (0) = 1 gives 90 degrees, while UP (2) ^ 0 = 2
        // has no axis bit and gives 0.
        if (((direction ^ ORIGINAL_DIRECTION) & Direction.MASK_AXIS) != 0) {
            return 90;
        }

        return 0;
    }

    @Override
    protected boolean shouldBubbleFlipHorizental() {
        if (((direction ^ ORIGINAL_DIRECTION) & Direction.MASK_AXIS) != 0) {
            // When rotated, only the sign is compared with LEFT, so RIGHT (1 ^ 3 = 2) flips
            // horizontally.
            return ((direction ^ ROTATED_DIRECTION) & Direction.MASK_DIRECTION) != 0;
        }

        // When not rotated, the corner's horizontal bit is compared with LOWER_RIGHT (3), so the
        // left corners, 0 and 1, flip.
        return ((corner ^ ORIGINAL_CORNOR) & Corner.MASK_HORIZENTAL) != 0;
    }

    @Override
    protected boolean shouldBubbleFlipVertical() {
        if (((direction ^ ORIGINAL_DIRECTION) & Direction.MASK_AXIS) != 0) {
            // When rotated, the vertical bit is compared with LOWER_LEFT (1), so top corners flip
            // vertically.
            return ((corner ^ ROTATED_CORNOR) & Corner.MASK_VERTICAL) != 0;
        }
        // When not rotated, only UP differs in sign from DOWN (2 ^ 0 = 2), so UP flips the arrow
        // to the top.
        return ((direction ^ ORIGINAL_DIRECTION) & Direction.MASK_DIRECTION) != 0;
    }

    @Override
    protected Views getViewsImpl() {
        return new Views();
    }

    protected class Views extends BaseFloatBubble.Views {
        protected Views() {
        }

        @Override
        protected void adjustBubbleForTarget(Position targetPosition) {
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) bubbleView.getLayoutParams();

            int marginBottom = 0;
            int marginTop = 0;
            int marginLeft = 0;
            int marginRight = 0;

            // Arrow offset in px, subtracted from half the target shadow's extent.
            int arrowOffset = ResourceUtils.dp2px(ARROW_OFFSET);

            if ((direction & Direction.MASK_AXIS) == Direction.AXIS_HORIZENTAL) {
                // For a horizontal direction the bubble shifts along the vertical axis; if the
                // shadow is 200 px tall and dp2px gives 93, the margin is 100 - 93 = 7 px.
                int adjust = targetShadow.shadowView.getHeight() / 2;
                if ((corner & Corner.MASK_VERTICAL) == Corner.TOP) {
                    marginTop = adjust - arrowOffset;
                } else {
                    marginBottom = adjust - arrowOffset;
                }
            } else {
                // For a vertical direction the same calculation uses the shadow width on the left
                // or right side.
                int adjust = targetShadow.shadowView.getWidth() / 2;
                if ((corner & Corner.MASK_HORIZENTAL) == Corner.LEFT) {
                    marginLeft = adjust - arrowOffset;
                } else {
                    marginRight = adjust - arrowOffset;
                }
            }


            layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            bubbleView.setLayoutParams(layoutParams);
        }

        @Override
        protected void applyBubbleDrawable() {
            super.applyBubbleDrawable();
            // The bottom inset is given in the unrotated drawable's frame; FlipDrawable.getOutline
            // rotates and flips it to match how the bubble is drawn.
            bubbleDrawable.setAdditionalInset(new Rect(0, 0, 0,
                    ResourceUtils.dp2px(ARROW_LENGTH)), ResourceUtils.dp2px(CORNER_RADIUS));
        }
    }


}
