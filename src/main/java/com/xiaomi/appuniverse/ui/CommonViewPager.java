/*
 * ViewPager that shares horizontal drags with child views and fans page-change events out to
 * several listeners. A child calls startIntercept with direction bits; on later moves
 * onInterceptTouchEvent gives the gesture to the child when the move is mostly horizontal and
 * heads in a requested direction, asking the parent not to intercept, and endIntercept clears the
 * claim when the gesture ends. swipeEnabled turns off paging by touch and makes
 * canScrollHorizontally report false. setOnPageChangeListener adds to a set instead of replacing,
 * and an internal listener registered in the constructor forwards each callback to that set.
 */
package com.xiaomi.appuniverse.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.viewpager.widget.OriginalViewPager;
import androidx.viewpager.widget.PagerAdapter;

import com.xiaomi.appuniverse.customappbarlayout.IViewPager;
import com.xiaomi.appuniverse.customappbarlayout.IViewPagerAdapter;

import java.util.HashSet;
import java.util.Set;

import miuix.viewpager.widget.ViewPager;

public class CommonViewPager extends ViewPager implements ITouchInterceptor, IViewPager {
    private static final String TAG = "CommonViewPager";

    /**
     * True while a child owns the current gesture; onInterceptTouchEvent then stops consulting the
     * superclass until endIntercept.
     */
    private boolean interceptedByChild = false;
    /**
     * True once the superclass has claimed the drag; while set, startIntercept refuses new child
     * requests.
     */
    private boolean isBeingDragged = false;
    // direction bits requested by a child through startIntercept, -1 when none
    private int interceptDirection = -1;

    /**
     * MotionEvent.getX , in pixels relative to the left edge of the view;
     */
    private float lastX = -1.0f;

    private static final boolean DEBUG = false;
    private float downX = -1.0f;
    private float downY = -1.0f;
    private long touchStartTime = 0;
    /**
     * Milliseconds after the down event during which horizontal-leaning moves are not intercepted.
     */
    private static final long WAIT_INTERCEPT_TIME = 50;

    public CommonViewPager(Context context) {
        this(context, null);
    }

    @SuppressLint("RestrictedApi")
    public CommonViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers the forwarding listener once so every listener later added through
        // setOnPageChangeListener receives scroll callbacks.
        super.addOnPageChangeListener(mOnPageChangeListener);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
        // Each collected listener is told of the new item right after super.setCurrentItem.
        for (OriginalViewPager.OnPageChangeListener listener : mPageChangeListeners) {
            listener.onPageSelected(item);
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // With swiping off, views asking whether this pager can scroll are told it cannot in
        // either direction.
        if (!swipeEnabled) {
            return false;
        }
        return super.canScrollHorizontally(direction);
    }

    @Override
    public void endIntercept() {
        // The parent's disallow flag is released only if a child had claimed the gesture; the
        // request direction is always cleared.
        if (interceptedByChild) {
            ViewParent parent = getParent();
            if (null != parent) {
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }
        interceptedByChild = false;
        interceptDirection = -1;
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // On KitKat and later only the bottom inset is kept before the superclass applies them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            insets.left = 0;
            insets.top = 0;
            insets.right = 0;
        }
        return super.fitSystemWindows(insets);
    }

    @Override
    public IViewPagerAdapter getViewPagerAdapterInterface() {
        PagerAdapter adapter = getAdapter();
        // Null when there is no adapter or it does not implement IViewPagerAdapter.
        if (adapter instanceof IViewPagerAdapter) {
            return (IViewPagerAdapter) adapter;
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean verticalFirst = false;

        float x = ev.getX();
        float y = ev.getY();
        float offsetX = Math.abs(x - downX);
        float offsetY = Math.abs(y - downY);
        // True when horizontal travel exceeds vertical by more than 10 px: dx 30 and dy 15 gives
        // true, dx 20 and dy 15 gives false.
        verticalFirst = offsetX > offsetY + 10;

        int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                lastX = ev.getX();
                downX = lastX;
                downY = ev.getY();
                touchStartTime = SystemClock.elapsedRealtime();

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Returns before lastX is updated and before the superclass is asked, so up to 50
                // ms of such moves stay with the children.
                if (verticalFirst && SystemClock.elapsedRealtime() - touchStartTime <= WAIT_INTERCEPT_TIME) {
                    // 认为是由于多点事件的紧邻概率很大，因此等待它下个落点
                    return false;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Gesture end resets the tracking state and releases any child claim.
                lastX = -1;
                isBeingDragged = false;

                endIntercept();
                break;
        }

        // A child claim is considered only while the pager is not dragging and a direction was
        // requested; e.g. with direction 2, a horizontal move from lastX 100 to x 120 gives the
        // gesture to the child, while direction 1 would not.
        if (!isBeingDragged) {
            // 未被子类或者自己拦截
            if (-1 != interceptDirection && !interceptedByChild) {
                // 子类要求拦截
                interceptedByChild = verticalFirst && ((x > lastX && (interceptDirection & 2) != 0) || (x < lastX && (interceptDirection & 1) != 0));
            }
        }

        // Updated on every pass so direction checks compare consecutive events.
        lastX = x;

        ViewParent parent = getParent();
        if (null != parent) {
            // Sent on each event, so the parent is allowed to intercept again as soon as no child
            // holds the gesture.
            parent.requestDisallowInterceptTouchEvent(interceptedByChild);
        }

        // Once a child holds the gesture the superclass is not consulted, so the pager cannot
        // start its own drag.
        if (!interceptedByChild) {
            // 子类不拦截，则交给母类处理
            isBeingDragged = swipeEnabled && super.onInterceptTouchEvent(ev);
        }

        // With swiping off the pager never intercepts, even if a drag had been recorded.
        return swipeEnabled && isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Touch end also releases a child claim here, covering gestures this pager handles
        // directly.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                endIntercept();
                break;
            }
        }

        boolean result = false;
        try {
            // An IllegalArgumentException from the superclass is printed and the event is reported
            // as unhandled.
            if (swipeEnabled) {
                if (super.onTouchEvent(ev)) {
                    result = true;
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return result;
    }

    // 由子类调用进行拦截
    @Override
    public boolean startIntercept(int direction) {
        // 若ViewPager（母类）已经处于拖动状态，则子类的拦截负效果，不予处理
        if (!isBeingDragged && swipeEnabled) {
            // Only the direction is stored; whether the child actually gets the gesture is decided
            // on later moves in onInterceptTouchEvent.
            interceptDirection = direction;

            ViewParent parent = getParent();
            if (null != parent) {
                parent.requestDisallowInterceptTouchEvent(true);
            }

            // Returns true when the request was accepted, false when the pager is already dragging
            // or swiping is off.
            return true;
        }

        return false;
    }

    // 用来控制ViewPager是否响应用户滑动切换Fragment的事件
    private boolean swipeEnabled = true;
    /**
     * A HashSet, so adding the same listener twice keeps one entry and notification order is not
     * defined.
     */
    private Set<OriginalViewPager.OnPageChangeListener> mPageChangeListeners = new HashSet<OriginalViewPager.OnPageChangeListener>();

    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    public boolean isSwipeEnabled() {
        return this.swipeEnabled;
    }

    @Override
    public void setOnPageChangeListener(OriginalViewPager.OnPageChangeListener listener) {
        // Null is ignored and existing listeners are kept; this class has no path that removes
        // one.
        if (listener != null) {
            mPageChangeListeners.add(listener);
        }
    }

    /**
     * Passes every page event from the superclass to each listener in the set.
     */
    private OriginalViewPager.OnPageChangeListener mOnPageChangeListener = new OriginalViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            for (OriginalViewPager.OnPageChangeListener listener : mPageChangeListeners) {
                listener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
            for (OriginalViewPager.OnPageChangeListener listener : mPageChangeListeners) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            for (OriginalViewPager.OnPageChangeListener listener : mPageChangeListeners) {
                listener.onPageSelected(position);
            }
        }
    };
}
