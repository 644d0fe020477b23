/*
 * Positions a bubble built from one upper-left-arrow drawable and mirrors that drawable to the
 * wanted corner and direction. Mirroring is decided by comparing the bubble's corner and direction
 * bits with the drawable's own corner and direction. The inner Views class sets the bubble's
 * margins against the target. It places an optional dot beside the bubble and vertically centred
 * on the target. It also sets the outline corner radius on the bubble drawable.
 */
package com.xiaomi.appuniverse.ui.bubble;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.Position;
import com.xiaomi.appuniverse.util.ResourceUtils;

@SuppressLint("DefaultLocale")
public class CornerArrowedFloatBubble extends BaseFloatBubble<CornerArrowedFloatBubble.Views> {
    private static final String TAG = "ConnerArrowedFloatBubble";
    protected static final int ORIGINAL_CORNER = Corner.UPPER_LEFT;
    protected static final int ORIGINAL_DIRECTION = Direction.LEFT;
    /**
     * Radius in dp for the outline's rounded corners; it is converted by dp2px before use.
     */
    protected int CORNER_RADIUS = 5;

    @Override
    protected Drawable getBubbleDrawable() {
        return getTarget().getResources().getDrawable(R.drawable.float_bubble_upper_left_arrow);
    }

    @Override
    protected boolean shouldBubbleFlipHorizental() {
        // Only the direction's sign bit is compared with LEFT (3). RIGHT (1) ^ 3 = 2 and DOWN (0)
        // ^ 3 = 3 both have bit 1 set, so they flip; LEFT and UP (2 ^ 3 = 1) do not.
        return ((direction ^ ORIGINAL_DIRECTION) & Direction.MASK_DIRECTION) != 0;
    }

    @Override
    protected boolean shouldBubbleFlipVertical() {
        // Compares the vertical bit with UPPER_LEFT (0), so both lower corners flip; LOWER_RIGHT
        // is 3, and 3 & 1 = 1.
        return ((corner ^ ORIGINAL_CORNER) & 1) != 0;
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

            // Horizontal margins always stay zero; only the vertical margin on the aligned side
            // changes.
            int marginLeft = 0;
            int marginTop = 0;
            int marginBottom = 0;
            int marginRight = 0;

            // Against a top-aligned target, the bubble is pushed down by half the target height,
            // e.g. 80 px tall gives 40 px. The bottom case mirrors this, lifting the bubble with a
            // positive bottom margin.
            if ((corner & Corner.MASK_VERTICAL) == Corner.TOP) {
                // The margin is applied only when the layout already carries an ALIGN_TOP rule; a
                // zero entry in getRules means the rule is absent.
                if (layoutParams.getRules()[RelativeLayout.ALIGN_TOP] != 0) {
                    marginTop = targetPosition.height / 2;
                }
            } else {
                if (layoutParams.getRules()[RelativeLayout.ALIGN_BOTTOM] != 0) {
                    marginBottom = targetPosition.height / 2;
                }
            }

            layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            bubbleView.setLayoutParams(layoutParams);
        }

        @Override
        protected void adjustDotForTarget(Position targetPosition) {
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) dotView.getLayoutParams();
            int marginBottom = 0;
            // Centres the dot on the target vertically; with y 100, target height 80 and dot
            // height 20, the top margin is 100 + 40 - 10 = 130.
            int marginTop =
                    targetPosition.y + targetPosition.height / 2 - dotView.getMeasuredHeight() / 2;
            int marginLeft = 0;
            int marginRight = 0;

            layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            dotView.setLayoutParams(layoutParams);
        }

        @Override
        protected void applyBubbleDrawable() {
            super.applyBubbleDrawable();
            // Adds no extra inset and sets only the outline corner radius.
            bubbleDrawable.setAdditionalInset(new Rect(0, 0, 0, 0), ResourceUtils.dp2px(CORNER_RADIUS));
        }

        @Override
        protected void initView(ViewGroup container) {
            super.initView(container);

            if (showDotView) {
                // The dot goes left of the bubble for a LEFT direction and right of it for every
                // other direction.
                RelativeLayout.LayoutParams layoutParams
                        = (RelativeLayout.LayoutParams) dotView.getLayoutParams();
                layoutParams.addRule(direction == Direction.LEFT ? RelativeLayout.LEFT_OF
                                : RelativeLayout.RIGHT_OF
                        , bubbleView.getId());
                dotView.setLayoutParams(layoutParams);
            }
        }
    }
}
