/*
 * Makes a vertical layout whose top view scrolls out of sight before nested scrolling content
 * moves, and scrolls back in only once that content reaches its own top. Nested pre-scroll and
 * drag deltas both pass through clampPositionVertical, which moves this layout's own scrollY
 * between 0 and mTopViewHeight and reports how much of the delta it took. The layout is measured
 * taller by the top view's height so the rest still fills the screen when the top view is hidden.
 * A fling that starts while the top view is partly shown is run by mScroller and advanced frame by
 * frame in computeScroll.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.widget.ScrollerCompat;

import com.xiaomi.appuniverse.R;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingParent;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * 说明：StickNavigateLayout作为ScrollingParent,处理之类嵌套结构下的拦截滑动事件
 *
 */
public class StickyNavigateLayout extends LinearLayout implements NestedScrollingParent {

    private View mTopView;
    /**
     * Distance in pixels the layout can scroll to hide the top view; it stays 0 until
     * onSizeChanged reads the measured height of mTopView.
     */
    private int mTopViewHeight;
    private int mTopViewId;
    private NestedScrollingParentHelper mNestedScrollingParentHelper;
    private ScrollerCompat mScroller;

    /**
     * Drag handling for children that do not take part in nested scrolling: the layout scrolls
     * itself instead of moving the child.
     */
    private class ViewDragHelperCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            //只处理非NestedScrollingChild的子view滑动
            return !(child instanceof NestedScrollingChild);
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // The sign is flipped because dragging down (positive dy) should pull the top view
            // back in, which clampPositionVertical expects as a negative delta; returning the
            // child's current Y keeps the child at its place.
            clampPositionVertical(child, 0, -dy);
            return (int) child.getY();
        }

        @Override
        public int getOrderedChildIndex(int index) {
            return super.getOrderedChildIndex(index);
        }
    }

    public StickyNavigateLayout(Context context) {
        this(context, null);
    }

    public StickyNavigateLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickyNavigateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StickyNavigateLayout, defStyleAttr, 0);
        mTopViewId = a.getResourceId(0, 0);
        a.recycle();

        mNestedScrollingParentHelper = new NestedScrollingParentHelper(this);
        mScroller = ScrollerCompat.create(context);
    }


    /**
     * Takes from consumeY (positive means scroll content up) only what keeps scrollY within
     * 0..mTopViewHeight and returns that amount. With height 200, scrollY 150 and consumeY 80, it
     * scrolls by 50 and returns 50, so 30 is left to the child; with scrollY 30 and consumeY -80
     * on a child already at its top, it returns -30.
     */
    private int clampPositionVertical(View child, int dx, int consumeY) {
        //拦截消耗滑动事件
        final int topViewMaxDy = mTopViewHeight;
        final int scrollY = getScrollY();
        final boolean interceptUpEvent = consumeY > 0 && scrollY < topViewMaxDy;
        // The top view is pulled back only when the child cannot scroll further up.
        final boolean interceptDownEvent = consumeY < 0 && scrollY > 0 && !ViewCompat.canScrollVertically(child, -1);

        int interceptDy = 0;
        if (interceptUpEvent) {
            // can only scroll to mTopViewHeight
            interceptDy = Math.min(topViewMaxDy - scrollY, consumeY);
            scrollBy(0, interceptDy);
        }
        if (interceptDownEvent) {
            // can only scroll to 0
            interceptDy = -Math.min(Math.abs(scrollY), Math.abs(consumeY));
            scrollBy(0, interceptDy);
        }

        return interceptDy;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (mTopViewId != 0) {
            mTopView = findViewById(mTopViewId);
        }
    }

    /**
     * For a 1000 px height spec and a 200 px top view the layout is measured at exactly 1200 px,
     * so after scrolling 200 px the remaining children still cover the full 1000 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 额外加上顶部视图高度，使其滑出后内容仍能填满
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(heightMeasureSpec) + mTopViewHeight
                , MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        // Accepts any nested scroll whose axes include vertical, whatever the child or target.
        return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        mNestedScrollingParentHelper.onNestedScrollAccepted(child, target, axes);
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // 顶部视图处于部分展开时，由自身处理惯性滑动
        boolean hasTouch = getScrollY() < mTopViewHeight && getScrollY() > 0;
        // The fling runs from the current scrollY and is bounded to 0..mTopViewHeight; returning
        // true stops the child from flinging itself, and invalidate starts the computeScroll loop.
        if (hasTouch) {
            mScroller.fling(0, getScrollY(), 0, (int) velocityY, 0, 0, 0, mTopViewHeight);
            invalidate();
        }
        return hasTouch;
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return false;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // Reports the amount taken by this layout in the vertical slot so the target scrolls only
        // by the remainder.
        consumed[1] = clampPositionVertical(target, dx, dy);
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {

    }

    @Override
    public void onStopNestedScroll(View target) {
        mNestedScrollingParentHelper.onStopNestedScroll(target);
    }

    @Override
    public int getNestedScrollAxes() {
        return mNestedScrollingParentHelper.getNestedScrollAxes();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The top view height is read here, after a size change, and then used by the next measure
        // and by all scroll clamping.
        int oldViewHeight = mTopViewHeight;
        int newViewHeight = 0;
        if (mTopView != null) {
            newViewHeight = mTopView.getMeasuredHeight();
        }
        if (oldViewHeight != newViewHeight) {
            mTopViewHeight = newViewHeight;
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Keeps invalidating while the scroller still runs, moving to its current Y on each frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            invalidate();
        }
    }
}
