/*
 * Provides a FilledListView that, when given a movable view, splits vertical scrolling between
 * that view and its own rows. In a fill mode other than 0, offsetChildrenTopAndBottom first lets
 * mMoveableView absorb the offset by scrolling within [0, mMaxMoveDistance] and passes only the
 * rest to the rows. mDeltaYWhenMove adds up what the view absorbed, and onTouchEvent shifts each
 * event's y by that amount so the list's drag tracking stays consistent with rows that did not
 * move. During a drag, onTouchEvent also shifts the rows by one pixel at the list's top or bottom
 * edge.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.xiaomi.appuniverse.widget.FilledListView;

public class AppCommentsListView extends FilledListView {
    private final float MOTION_EVENT_MINIMUM_MOVE_DISTANCE = 1;
    private View mMoveableView;
    private int mMaxMoveDistance;
    private int mDeltaYWhenMove;
    private float mPreEvY;
    private boolean mMobility = true;

    public AppCommentsListView(Context context) {
        super(context);
        offsetChildrenTopAndBottom(0);
    }

    public AppCommentsListView(Context context, AttributeSet attrs){
        super(context, attrs);
        offsetChildrenTopAndBottom(0);
    }

    public AppCommentsListView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        offsetChildrenTopAndBottom(0);
    }


    /**
     * With a fill footer, the bottom is reached only when the last item is visible and the
     * footer's bottom edge meets the list's bottom.
     */
    private boolean reachListBottom() {
        if (mFillFooterView == null) {
            return getLastVisiblePosition() == (getCount() - 1);
        }
        return getLastVisiblePosition() == (getCount() - 1) && mFillFooterView.getTop()
                + mFillFooterView.getHeight() == getHeight();
    }

    private boolean reachListTop() {
        return getScrollDistance() == 0;
    }

    /**
     * Shifts every visible child without touching the movable view; an offset of 0 does nothing.
     */
    private void superOffsetChildTopAndBottom(int offset) {
        if (offset == 0) {
            return;
        }
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).offsetTopAndBottom(offset);
        }
    }

    /**
     * The list counts as empty when headers and footers are its only entries.
     */
    public boolean isDataEmpty() {
        final int count = getCount();
        return (count == (getHeaderViewsCount() + getFooterViewsCount()));
    }

    @Override
    public void offsetChildrenTopAndBottom(int offset) {
        if (offset == 0) {
            return;
        }
        // Fill mode 0 shifts the rows only; otherwise mMobility decides whether the movable view
        // absorbs part of the offset.
        if (mFillMode == 0) {
            superOffsetChildTopAndBottom(offset);
        } else {
            offsetChildrenTopAndBottom(offset, mMobility);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction() & MotionEvent.ACTION_MASK;

        if (action == MotionEvent.ACTION_DOWN) {
            // Each gesture starts with no accumulated shift and no previous y.
            mDeltaYWhenMove = 0;
            mPreEvY = 0;
        }
        // The correction is applied to every event, so the list's drag tracking sees y values
        // offset by what the movable view has absorbed.
        ev.setLocation(ev.getX(), ev.getY() + mDeltaYWhenMove);

        if (action == MotionEvent.ACTION_MOVE && mMoveableView != null) {
            // A downward drag of more than 1 px shifts the rows up one pixel when the list is at
            // its top and the view is scrolled; an upward drag shifts them down one pixel at the
            // bottom while the view has room.
            if (ev.getY() - mPreEvY > MOTION_EVENT_MINIMUM_MOVE_DISTANCE) {
                if (mMoveableView.getScrollY() > 0 && reachListTop()) {
                    offsetChildrenTopAndBottom(-1, false);
                }
            } else if (mPreEvY - ev.getY() > MOTION_EVENT_MINIMUM_MOVE_DISTANCE) {
                if (mMoveableView.getScrollY() < mMaxMoveDistance && reachListBottom()) {
                    offsetChildrenTopAndBottom(1, false);
                }
            } else {
                // A move of 1 px or less is consumed without reaching the list, and mPreEvY is not
                // updated, so small moves add up until they pass the threshold.
                return false;
            }
        }
        mPreEvY = ev.getY();
        return super.onTouchEvent(ev);
    }

    public void setMobility(boolean mobility) {
        mMobility = mobility;
    }

    public void setMoveableView(View moveableView, int maxMoveDistance) {
        mMoveableView = moveableView;
        mMaxMoveDistance = maxMoveDistance;
    }

    /**
     * Example with mMaxMoveDistance 100: at scrollY 90, an offset of -25 gives delta 25, capped to
     * 10; the view scrolls to 100, mDeltaYWhenMove drops by 10, and the rows move -15. At scrollY
     * 5 with an offset of 20, delta -20 is capped to -5; the view returns to 0, mDeltaYWhenMove
     * rises by 5, and the rows move 15.
     */
    private void offsetChildrenTopAndBottom(int offset, boolean moveAttachedView) {
        if (mMoveableView != null && moveAttachedView) {
            int delta = -offset;
            if (offset < 0) {
                if (mMoveableView.getScrollY() < mMaxMoveDistance &&
                        getScrollDistance() >= 0) {
                    if ((mMoveableView.getScrollY() + delta) > mMaxMoveDistance) {
                        delta = mMaxMoveDistance - mMoveableView.getScrollY();
                    }
                    mDeltaYWhenMove -= delta;
                    mMoveableView.scrollBy(0, delta);
                    offset += delta;
                }
            } else {
                if (mMoveableView.getScrollY() > 0 &&
                        (getScrollDistance() - offset) <= 0) {
                    if (mMoveableView.getScrollY() + delta < 0) {
                        delta = -mMoveableView.getScrollY();
                    }
                    mDeltaYWhenMove -= delta;
                    mMoveableView.scrollBy(0, delta);
                    offset += delta;
                }
            }
        }

        superOffsetChildTopAndBottom(offset);
    }
}
