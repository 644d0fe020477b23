/*
 * Makes a WebView take part in nested scrolling as a child, so a scrolling parent gets first claim
 * on each vertical drag and receives the part the page could not scroll. onTouchEvent copies each
 * touch event, shifts the copy by how far the view has moved in its window during the gesture, and
 * feeds it to a VelocityTracker. It then runs the pre-scroll, WebView scroll and post-scroll steps
 * through the NestedScrollingChildHelper. On lift it reports the fling, and on lift or cancel it
 * ends the nested scroll. All other NestedScrollingChild2 methods pass straight through to the
 * helper.
 */
package com.xiaomi.appuniverse.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild2;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

/**
 * A WebView that takes part in nested scrolling as a child: vertical drags are offered to the
 * scrolling parent first and flings are reported to it, so a parent such as NestedScrollView can
 * hand scrolling between itself and the page.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild2 {
    private final NestedScrollingChildHelper mChildHelper;
    /**
     * Reused for every move so no arrays are allocated per event; index 1 holds the vertical value
     * given back by the helper.
     */
    private final int[] mScrollConsumed = new int[2];
    /**
     * Receives how far this view moved in its window during the last dispatch; index 1 is the
     * vertical shift.
     */
    private final int[] mScrollOffset = new int[2];
    /**
     * Caps the fling velocity computed on lift, in pixels per second.
     */
    private final int mMaximumVelocity;
    private VelocityTracker mVelocityTracker;
    /**
     * Y of the previous event in view coordinates, corrected by the window shifts caused by the
     * parent, so that the next delta counts only finger movement.
     */
    private int mLastY;
    /**
     * Total vertical shift of the view in its window since the gesture's ACTION_DOWN. It is added
     * back to each event so the velocity tracker sees one steady frame even while the parent moves
     * this view.
     */
    private int mNestedOffsetY;

    public NestedScrollWebView(Context context) {
        this(context, null);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mChildHelper = new NestedScrollingChildHelper(this);
        // Read once from the platform's scaled configuration for this context's density.
        mMaximumVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        setNestedScrollingEnabled(true);
    }

    /**
     * True while the page is scrolled down, so it can still scroll toward its top.
     */
    public boolean canScrollUp() {
        return canScrollVertically(-1);
    }

    /**
     * True while the page has content below what is shown.
     */
    public boolean canScrollDown() {
        return canScrollVertically(1);
    }

    /**
     * On pages whose header collapses in a CoordinatorLayout, the page's drags are offered to the
     * layout first.
     */
    public void enableNestedScrollInCoordinateLayout() {
        setNestedScrollingEnabled(true);
    }

    /**
     * On the detail page the page sits in the given scroll view, which is offered the page's drags
     * first and hands the rest back.
     */
    public void enableNestedScrollInDetailPage(NestedScrollView scrollView) {
        scrollView.setNestedScrollingEnabled(true);
        setNestedScrollingEnabled(true);
    }

    public void scrollToTop() {
        scrollTo(getScrollX(), 0);
    }

    public void scrollToBottom() {
        // Scroll range minus visible extent is the largest scrollY; for example, a range of 3000
        // and an extent of 1200 give 1800. A page shorter than the view gives a negative value,
        // which the max clamps to 0.
        int bottom = computeVerticalScrollRange() - computeVerticalScrollExtent();
        scrollTo(getScrollX(), Math.max(bottom, 0));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Works on a copy so the offsets applied below never change the event the caller passed
        // in; the copy is recycled before returning.
        MotionEvent event = MotionEvent.obtain(ev);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts with no window shift.
            mNestedOffsetY = 0;
        }
        // Read before the offset is applied, so deltas use the position the finger really has in
        // the view.
        int eventY = (int) event.getY();
        event.offsetLocation(0, mNestedOffsetY);
        // Created lazily on the first event and released on lift or cancel, so each gesture has
        // its own tracker.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        boolean result;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                result = super.onTouchEvent(event);
                mLastY = eventY;
                // Announces the vertical nested scroll so a parent can accept it before any move
                // is offered.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, which scrolls the content down.
                int deltaY = mLastY - eventY;
                // The parent gets first claim on the drag. Whatever it consumes is taken out of
                // deltaY, and if it moved this view, the event is shifted back so the WebView does
                // not read that movement as a finger move.
                if (dispatchNestedPreScroll(0, deltaY, mScrollConsumed, mScrollOffset,
                        ViewCompat.TYPE_TOUCH)) {
                    deltaY -= mScrollConsumed[1];
                    event.offsetLocation(0, -mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                }
                // Corrects for the window shift in mScrollOffset. If the view moved up 20 px, the
                // same finger position reads 20 px larger on the next event, so mLastY is raised
                // by 20 to match.
                mLastY = eventY - mScrollOffset[1];
                int oldScrollY = getScrollY();
                result = super.onTouchEvent(event);
                // How far the WebView itself scrolled for this move, measured from scrollY before
                // and after.
                int scrolledY = getScrollY() - oldScrollY;
                // Reports what the page scrolled and hands the rest on. If deltaY is 10 but the
                // page could only scroll 4 before reaching its end, 6 goes to the parent as
                // unconsumed.
                if (dispatchNestedScroll(0, scrolledY, 0, deltaY - scrolledY, mScrollOffset,
                        ViewCompat.TYPE_TOUCH)) {
                    event.offsetLocation(0, mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                    mLastY -= mScrollOffset[1];
                }
                break;
            case MotionEvent.ACTION_UP:
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                // Negated so that a finger moving up gives a positive velocity, matching the sign
                // used for deltaY.
                float velocityY = -mVelocityTracker.getYVelocity();
                // The parent may take the whole fling; only if it declines is the fling reported
                // as handled here, and the WebView flings on its own in super.onTouchEvent.
                if (!dispatchNestedPreFling(0, velocityY)) {
                    dispatchNestedFling(0, velocityY, true);
                }
                result = super.onTouchEvent(event);
                stopNestedScroll(ViewCompat.TYPE_TOUCH);
                recycleVelocityTracker();
                break;
            default:
                result = super.onTouchEvent(event);
                // Other actions, such as extra pointers, pass through unchanged; only
                // ACTION_CANCEL ends the gesture like a lift, without a fling.
                if (action == MotionEvent.ACTION_CANCEL) {
                    stopNestedScroll(ViewCompat.TYPE_TOUCH);
                    recycleVelocityTracker();
                }
                break;
        }
        event.recycle();
        return result;
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // The helper is created after WebView's constructor, which may call this first.
        if (mChildHelper != null) {
            mChildHelper.setNestedScrollingEnabled(enabled);
        }
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        // Also false while the helper does not exist yet, during WebView's constructor.
        return mChildHelper != null && mChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public boolean startNestedScroll(int axes, int type) {
        return mChildHelper.startNestedScroll(axes, type);
    }

    @Override
    public void stopNestedScroll() {
        mChildHelper.stopNestedScroll();
    }

    @Override
    public void stopNestedScroll(int type) {
        mChildHelper.stopNestedScroll(type);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean hasNestedScrollingParent(int type) {
        return mChildHelper.hasNestedScrollingParent(type);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow, int type) {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed, offsetInWindow, type);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow,
                                           int type) {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Lets the helper end any nested scroll still open, so no parent is left in the middle of
        // a scroll from this view.
        mChildHelper.onDetachedFromWindow();
    }
}
