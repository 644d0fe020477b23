/*
 * Scroll listener that records two flags from list scrolling and passes every callback on to an
 * optional wrapped listener. needLoadNextPage reports whether the view is near the end, and
 * tryShowNoDataToast shows a bottom-reached toast once per reach. Subclasses react to scrolling
 * stopping through onIdleState.
 */
package com.xiaomi.appuniverse.data;

import android.view.View;
import android.widget.AbsListView;
import android.widget.Toast;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.ActivityMonitor;

public class Pager implements AbsListView.OnScrollListener {

    private AbsListView.OnScrollListener mWrapped;
    private boolean mNeedLoadNextPage;
    private boolean mReachedBottom = false;

    public boolean needLoadNextPage() {
        return mNeedLoadNextPage;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Near the end means the list exceeds one screen and the last visible position is within
        // half a screen of the total. Example: 50 items, 10 visible and first 35 give 45 ≤ 45,
        // true; first 34 gives false.
        mNeedLoadNextPage = totalItemCount > visibleItemCount
                            && totalItemCount - visibleItemCount / 2 <= firstVisibleItem + visibleItemCount;
        // The bottom counts as reached only when the last item is visible and its bottom plus the
        // list's bottom padding equals the list's bottom.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            View child = view.getChildAt(view.getChildCount() - 1);
            if (child != null) {
                if (view.getBottom() == child.getBottom() + view.getPaddingBottom()) {
                    mReachedBottom = true;
                }
            }
        }

        if (mWrapped != null) {
            mWrapped.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * Final so the idle hook always runs before the wrapped listener; subclasses override
     * onIdleState instead.
     */
    @Override
    final public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            onIdleState();
        }

        if (mWrapped != null) {
            mWrapped.onScrollStateChanged(view, scrollState);
        }
    }

    public void tryShowNoDataToast() {
        // Clears the flag so one bottom reach shows at most one toast.
        if (mReachedBottom) {
            mReachedBottom = false;
            MarketApp.showToast(ActivityMonitor.getCurrentActivity(), R.string.already_bottom,
                    Toast.LENGTH_SHORT);
        }
    }

    protected void onIdleState() {

    }

    public Pager() {
    }

    public Pager(AbsListView.OnScrollListener listener) {
        this.mWrapped = listener;
    }

}
