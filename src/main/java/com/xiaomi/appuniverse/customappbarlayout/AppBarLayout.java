package com.xiaomi.appuniverse.customappbarlayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.math.MathUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Material's app bar with two additions: it can collapse while keeping part of its height on
 * screen (setExpanded with a retained offset), and its behavior lets a subclass change how the bar
 * animates to an offset, for the snap at the end of a scroll and for those collapses.
 */
public class AppBarLayout extends com.google.android.material.appbar.AppBarLayout {

    /**
     * Told each time the offset of the bar changes; 0 is fully expanded, -getTotalScrollRange()
     * fully collapsed. Being a material listener, it is added with addOnOffsetChangedListener.
     */
    public interface OnOffsetChangedListener
            extends com.google.android.material.appbar.AppBarLayout.OnOffsetChangedListener {

        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);

        @Override
        default void onOffsetChanged(com.google.android.material.appbar.AppBarLayout appBarLayout,
                int verticalOffset) {
            onOffsetChanged((AppBarLayout) appBarLayout, verticalOffset);
        }
    }

    public AppBarLayout(@NonNull Context context) {
        this(context, null);
    }

    public AppBarLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Like setExpanded(expanded, animate), but a collapse stops retainOffset pixels short of the
     * full scroll range, so that much of the bar stays on screen. Before the bar is laid out in a
     * CoordinatorLayout with a Behavior, it falls back to the plain setExpanded.
     */
    public void setExpanded(boolean expanded, boolean animate, int retainOffset) {
        ViewGroup.LayoutParams params = getLayoutParams();
        CoordinatorLayout.Behavior<?> behavior = params instanceof CoordinatorLayout.LayoutParams
                ? ((CoordinatorLayout.LayoutParams) params).getBehavior() : null;
        if (!(behavior instanceof Behavior) || !(getParent() instanceof CoordinatorLayout)
                || !ViewCompat.isLaidOut(this)) {
            setExpanded(expanded, animate);
            return;
        }
        int offset = expanded ? 0 : Math.min(0, -getTotalScrollRange() + Math.max(0, retainOffset));
        ((Behavior) behavior).moveOffsetTo((CoordinatorLayout) getParent(), this, offset, animate);
    }

    @Override
    @NonNull
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CoordinatorLayout.Behavior<com.google.android.material.appbar.AppBarLayout> getBehavior() {
        return (CoordinatorLayout.Behavior) new Behavior();
    }

    /**
     * The behavior of this bar inside a CoordinatorLayout. Scrolling, flinging and dragging are
     * material's; the snap after a nested scroll and the offset animations started here go through
     * animateOffsetTo, which subclasses may override.
     */
    public static class Behavior extends BaseBehavior<AppBarLayout> {
        private static final int MAX_OFFSET_ANIMATION_DURATION = 600;

        /**
         * Decides whether the user may drag the bar itself.
         */
        public abstract static class DragCallback extends BaseDragCallback<AppBarLayout> {
        }

        private ValueAnimator offsetAnimator;
        private int lastStartedType;
        // The consumed array of the nested scroll being handled, passed on by the 8-argument
        // onNestedScroll that subclasses override.
        private int[] nestedScrollConsumed;

        public Behavior() {
            super();
        }

        public Behavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child,
                @NonNull View directTargetChild, View target, int nestedScrollAxes, int type) {
            boolean started = super.onStartNestedScroll(parent, child, directTargetChild, target,
                    nestedScrollAxes, type);
            if (started) {
                if (offsetAnimator != null) {
                    offsetAnimator.cancel();
                }
                lastStartedType = type;
            }
            return started;
        }

        @Override
        public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout child,
                @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                int type, @NonNull int[] consumed) {
            nestedScrollConsumed = consumed;
            try {
                onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed,
                        dyUnconsumed, type);
            } finally {
                nestedScrollConsumed = null;
            }
        }

        /**
         * The nested scroll with the scroll type; subclasses override this one to change the
         * distances before the bar takes them.
         */
        @Override
        public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout child,
                @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                int type) {
            int[] consumed = nestedScrollConsumed != null ? nestedScrollConsumed : new int[2];
            super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed,
                    dyUnconsumed, type, consumed);
        }

        @Override
        public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout abl,
                @NonNull View target, int type) {
            // A fling starts its nested scroll before the touch scroll stops, so lastStartedType is
            // the fling's while the fling runs; the snap waits for the fling's end.
            if (lastStartedType == ViewCompat.TYPE_TOUCH || type == ViewCompat.TYPE_NON_TOUCH) {
                int snapOffset = getSnapOffset(abl);
                if (snapOffset != Integer.MIN_VALUE) {
                    animateOffsetTo(coordinatorLayout, abl, snapOffset, 0);
                    return;
                }
            }
            super.onStopNestedScroll(coordinatorLayout, abl, target, type);
        }

        /**
         * The offset the bar's content is moved by, 0 when expanded.
         */
        protected int getTopBottomOffsetForScrollingSibling() {
            return getTopAndBottomOffset();
        }

        /**
         * Animates the bar to the offset; the duration follows the velocity (pixels per second),
         * or the distance when the velocity is 0.
         */
        protected void animateOffsetTo(CoordinatorLayout coordinatorLayout, AppBarLayout child, int offset,
                float velocity) {
            int distance = Math.abs(getTopBottomOffsetForScrollingSibling() - offset);
            float absVelocity = Math.abs(velocity);
            int duration;
            if (absVelocity > 0) {
                duration = 3 * Math.round(1000 * (distance / absVelocity));
            } else {
                float distanceRatio = (float) distance / child.getHeight();
                duration = (int) ((distanceRatio + 1) * 150);
            }
            animateOffsetWithDuration(coordinatorLayout, child, offset, duration);
        }

        protected void animateOffsetWithDuration(final CoordinatorLayout coordinatorLayout, final AppBarLayout child,
                int offset, int duration) {
            int currentOffset = getTopBottomOffsetForScrollingSibling();
            if (currentOffset == offset) {
                if (offsetAnimator != null && offsetAnimator.isRunning()) {
                    offsetAnimator.cancel();
                }
                return;
            }
            if (offsetAnimator == null) {
                offsetAnimator = new ValueAnimator();
                offsetAnimator.setInterpolator(new DecelerateInterpolator());
            } else {
                offsetAnimator.cancel();
                offsetAnimator.removeAllUpdateListeners();
            }
            offsetAnimator.addUpdateListener(animator ->
                    setOffset(coordinatorLayout, child, (int) animator.getAnimatedValue()));
            offsetAnimator.setDuration(Math.min(duration, MAX_OFFSET_ANIMATION_DURATION));
            offsetAnimator.setIntValues(currentOffset, offset);
            offsetAnimator.start();
        }

        void moveOffsetTo(CoordinatorLayout coordinatorLayout, AppBarLayout child, int offset, boolean animate) {
            if (animate) {
                animateOffsetTo(coordinatorLayout, child, offset, 0);
            } else {
                if (offsetAnimator != null) {
                    offsetAnimator.cancel();
                }
                setOffset(coordinatorLayout, child, offset);
            }
        }

        /**
         * Moves the bar through material's own nested scroll handling, so the offset is clamped to
         * the scroll range and the bar's offset listeners are told: upwards as a pre-scroll that
         * the bar takes first, downwards as the scroll its sibling left over.
         */
        private void setOffset(CoordinatorLayout coordinatorLayout, AppBarLayout child, int offset) {
            int delta = offset - getTopBottomOffsetForScrollingSibling();
            if (delta < 0) {
                super.onNestedPreScroll(coordinatorLayout, child, child, 0, -delta, new int[2],
                        ViewCompat.TYPE_NON_TOUCH);
            } else if (delta > 0) {
                super.onNestedScroll(coordinatorLayout, child, child, 0, 0, 0, -delta,
                        ViewCompat.TYPE_NON_TOUCH, new int[2]);
            }
        }

        /**
         * The nearer edge of the child under the current offset when that child snaps, clamped to
         * the scroll range; Integer.MIN_VALUE when there is nothing to snap.
         */
        private int getSnapOffset(AppBarLayout abl) {
            int offset = getTopBottomOffsetForScrollingSibling();
            for (int i = 0, count = abl.getChildCount(); i < count; i++) {
                View offsetChild = abl.getChildAt(i);
                LayoutParams lp = (LayoutParams) offsetChild.getLayoutParams();
                int flags = lp.getScrollFlags();
                boolean snapMargins = (flags & LayoutParams.SCROLL_FLAG_SNAP_MARGINS) != 0;
                int top = offsetChild.getTop() - (snapMargins ? lp.topMargin : 0);
                int bottom = offsetChild.getBottom() + (snapMargins ? lp.bottomMargin : 0);
                if (top > -offset || bottom < -offset) {
                    continue;
                }
                if ((flags & LayoutParams.SCROLL_FLAG_SNAP) == 0
                        || (flags & LayoutParams.SCROLL_FLAG_SCROLL) == 0) {
                    return Integer.MIN_VALUE;
                }
                int snapTop = -offsetChild.getTop();
                int snapBottom = -offsetChild.getBottom();
                if (i == count - 1) {
                    // The last child stops below the status bar inset.
                    snapBottom += getTopInset(abl);
                }
                if ((flags & LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED) != 0) {
                    snapBottom += ViewCompat.getMinimumHeight(offsetChild);
                } else if ((flags & LayoutParams.SCROLL_FLAG_ENTER_ALWAYS) != 0) {
                    int seam = snapBottom + ViewCompat.getMinimumHeight(offsetChild);
                    if (offset < seam) {
                        snapTop = seam;
                    } else {
                        snapBottom = seam;
                    }
                }
                if (snapMargins) {
                    snapTop += lp.topMargin;
                    snapBottom -= lp.bottomMargin;
                }
                int newOffset = offset < (snapBottom + snapTop) / 2 ? snapBottom : snapTop;
                return MathUtils.clamp(newOffset, -abl.getTotalScrollRange(), 0);
            }
            return Integer.MIN_VALUE;
        }

        private static int getTopInset(AppBarLayout abl) {
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(abl);
            return insets != null && ViewCompat.getFitsSystemWindows(abl) ? insets.getSystemWindowInsetTop() : 0;
        }
    }
}
