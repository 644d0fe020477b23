package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that, in fill mode, ends with a blank footer tall enough for the rows to fill the
 * list, so a short list still scrolls like a full one and its last row can reach the bottom.
 */
public class FilledListView extends ListView {
    public static final int FILL_MODE_NONE = 0;
    public static final int FILL_MODE_FILL = 1;

    protected int mFillMode = FILL_MODE_NONE;
    protected View mFillFooterView;

    public FilledListView(Context context) {
        super(context);
    }

    public FilledListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilledListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFillMode(int fillMode) {
        if (mFillMode == fillMode) {
            return;
        }
        mFillMode = fillMode;
        if (fillMode != FILL_MODE_NONE && mFillFooterView == null) {
            mFillFooterView = new View(getContext());
            mFillFooterView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
            addFooterView(mFillFooterView, null, false);
        } else if (fillMode == FILL_MODE_NONE && mFillFooterView != null) {
            removeFooterView(mFillFooterView);
            mFillFooterView = null;
        }
        requestLayout();
    }

    /**
     * How far the rows are scrolled past the top, in pixels; 0 at the top. Rows above the first
     * shown one are counted at its height.
     */
    public int getScrollDistance() {
        View first = getChildAt(0);
        if (first == null) {
            return 0;
        }
        return getFirstVisiblePosition() * first.getHeight() - first.getTop() + getPaddingTop();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (mFillMode == FILL_MODE_NONE || mFillFooterView == null) {
            return;
        }
        // The rows fit on screen only when all of them are laid out; then the footer takes the
        // space left under them.
        int footerPosition = getCount() - 1;
        if (getFirstVisiblePosition() != 0 || getLastVisiblePosition() != footerPosition) {
            android.view.ViewGroup.LayoutParams footerParams = mFillFooterView.getLayoutParams();
            if (footerParams.height != 0) {
                footerParams.height = 0;
                mFillFooterView.setLayoutParams(footerParams);
            }
            return;
        }
        int rowsBottom = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mFillFooterView) {
                rowsBottom = Math.max(rowsBottom, child.getBottom());
            }
        }
        int fillHeight = Math.max(0, getHeight() - getPaddingBottom() - rowsBottom);
        android.view.ViewGroup.LayoutParams params = mFillFooterView.getLayoutParams();
        if (params.height != fillHeight) {
            params.height = fillHeight;
            mFillFooterView.setLayoutParams(params);
        }
    }
}
