/*
 * Merges the progress of several child loaders into one parent notifier. Each child is an
 * ItemNotifiable whose index stays in mLoadingIds while it loads. When a child finishes,
 * singleStopLoading records its outcome, removes its index, and stops the parent with hasMore true
 * while any index remains. The combined error code comes from the accumulated failure flags, which
 * resetStatus clears between refresh rounds.
 */
package com.xiaomi.appuniverse.data;

import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class GroupProgressNotifiable extends StatefulProgressNotifiable {
    private static final String TAG = "GroupProgressNotifiable";

    // 有错误时是否按无数据处理
    public boolean mFullSuccessOrNoData = false;

    // 是否已经要进入下一个单页面的刷新
    public boolean mIsWaitingNextStart = false;

    private int mFailedCount = 0;
    private boolean mHasNetworkError;
    private boolean mHasServerError;
    private boolean mHasSuccess;
    private Set<Integer> mLoadingIds = CollectionUtils.newHashSet();
    /**
     * 需要显示错误页的子项个数
     */
    private int mNeedErrorResultCount;

    private CopyOnWriteArrayList<OnSingleStopListener> mSingleStopListeners;

    public interface OnSingleStopListener {
        void onNoNewData(int index);
    }

    /**
     * Error choice: with 3 error-view children, 1 failure gives -5 (partial failure), while 3
     * failures give -1 if any was a network error and -2 otherwise. With no failures the code
     * stays 0.
     */
    private void allStopLoading(boolean hasData, boolean hasMore) {
        int errorCode = 0;
        if (mFailedCount > 0 && mFailedCount < mNeedErrorResultCount) {
            errorCode = -5;
        } else if (mHasNetworkError) {
            errorCode = -1;
        } else if (mHasServerError) {
            errorCode = -2;
        }
        if (errorCode != 0) {
            // In full-success-or-no-data mode any error is shown as no data; mRealHasData is
            // cleared only when nothing was loaded before.
            if (mFullSuccessOrNoData) {
                if (!mHasData) {
                    mRealHasData = mHasData; // 之前没有数据时，应当认为无数据
                }
                hasData = false;
            }
        }
        stopLoading(hasData, hasMore, false, errorCode);
    }

    /**
     * Returns true while at least one child is still loading, which callers pass on as hasMore.
     */
    private boolean updateLoadingIds(int index, boolean addOrRemove) { // 更新正在加载的 id 列表，返回 开始/结束之后 是否还有正在刷新的页面
        if (addOrRemove) {
            mLoadingIds.add(index);
        } else {
            mLoadingIds.remove(index);
        }
        return !mLoadingIds.isEmpty();
    }

    public void addOnStopListener(OnSingleStopListener listener) {
        if (mSingleStopListeners == null) {
            mSingleStopListeners = new CopyOnWriteArrayList<>();
        }
        mSingleStopListeners.add(listener);
    }

    /**
     * mNeedErrorResultCount is zeroed too; only ItemNotifiable construction raises it.
     */
    public void resetStatus() {
        mFailedCount = 0;
        mNeedErrorResultCount = 0;
        mHasServerError = false;
        mHasNetworkError = false;
        mHasSuccess = false;
        mLoadingIds.clear();
        if (!mKeepHasData) {
            mRealHasData = false;
            mHasData = false;
        }
        mErrorCode = 0;
    }

    @Override
    public void stopLoading(boolean hasData, boolean hasMore, boolean hasHeader, int errorCode) {
        // Keeps the parent in the has-more state while a child has announced the next single-page
        // refresh.
        super.stopLoading(hasData, hasMore || mIsWaitingNextStart, hasHeader, errorCode);
    }

    /**
     * Only -1 and -2 count as failures; other non-zero codes are neither failures nor successes.
     * Data loaded earlier keeps hasData true.
     */
    protected void singleStopLoading(int index, boolean hasData, int errorCode) {
        if (errorCode == -1) {
            ++mFailedCount;
            mHasNetworkError = true;
        } else if (errorCode == -2) {
            ++mFailedCount;
            mHasServerError = true;
        } else if (errorCode == 0) {
            mHasSuccess = true;
        }

        boolean hasLoadingPage = updateLoadingIds(index, false);
        allStopLoading(mRealHasData || hasData, hasLoadingPage);
    }

    public class ItemNotifiable implements ProgressNotifiable {
        private int mIndex;
        private boolean mNeedErrorResultView;

        public ItemNotifiable(int index, boolean needErrorResultView) {
            mIndex = index;
            mNeedErrorResultView = needErrorResultView;
            // Each child that needs an error page raises the parent's count, which is the
            // denominator for the partial-failure check.
            mNeedErrorResultCount += needErrorResultView ? 1 : 0;
        }

        @Override
        public void init(boolean keepShown, boolean hasRealData) {
            // A child that already has real data is counted as loading; otherwise its index is
            // dropped.
            updateLoadingIds(mIndex, hasRealData);
        }

        @Override
        public void startLoading(boolean keepShown) {
            updateLoadingIds(mIndex, true);
            GroupProgressNotifiable.this.startLoading(keepShown);
            mIsWaitingNextStart = false;
        }

        @Override
        public void stopLoading(boolean hasData, boolean hasMore, int errorCode) {
            Log.d(TAG, "GroupProgressNotifiable.stopLoading - hasData: %s, hasNext: %s, errorCode: %d", hasData, hasMore, errorCode);
            if (!hasMore) {
                // Children without an error view always report 0, so they never add to the failure
                // count.
                singleStopLoading(mIndex, hasData, mNeedErrorResultView ? errorCode : 0);
            }
            mIsWaitingNextStart = false;
        }

        @Override
        public void stopLoading(boolean hasData, boolean hasMore, boolean hasHeader, int errorCode) {
            stopLoading(hasData, hasMore, errorCode);
        }
    }
}
