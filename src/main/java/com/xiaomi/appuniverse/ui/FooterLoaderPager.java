/*
 * Loads a list page by page: when scrolling goes idle and another page is needed, it loads the
 * next page and shows progress or errors in a footer view. attachToListView must be called first.
 * It inflates the footer, adds it as a non-selectable footer and registers this pager as the
 * scroll listener that leads to onIdleState. Tapping retry in the footer reloads the current page.
 * Once no pages remain, the footer is switched to its end state a single time.
 */
package com.xiaomi.appuniverse.ui;

import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.ListView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.loader.IPagerLoader;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.widget.FooterLoadingView;
import com.xiaomi.appuniverse.widget.Refreshable;

/**
 * <h1>滚动到底部加载的Pager</h1>
 */
public class FooterLoaderPager extends LoaderPager {
    /**
     * Guards the end-of-list stopLoading call so it runs only once, however many idle scroll
     * states follow.
     */
    private boolean mIsNoMorePageSet;
    private FooterLoadingView mFooterLoadingView;

    public FooterLoaderPager() {
    }

    public FooterLoaderPager(AbsListView.OnScrollListener onScrollListener) {
        super(onScrollListener);
    }

    private void initFooterLoadingView(ListView listView) {
        mFooterLoadingView = (FooterLoadingView) LayoutInflater.from(listView.getContext())
                .inflate(R.layout.loading_footer, listView, false);
        mFooterLoadingView.setRefreshable(new Refreshable() {
            @Override
            public void refreshData() {
                if (mLoader != null) {
                    mLoader.reloadCurrentPage();
                }
            }
        });
    }

    public void attachToListView(ListView listView) {
        // The null check makes attaching happen once. A second call, even with another ListView,
        // does nothing.
        if (mFooterLoadingView == null) {
            initFooterLoadingView(listView);
            // Null data and false make the footer non-selectable, so taps on it are not list item
            // clicks.
            listView.addFooterView(mFooterLoadingView, null, false);
            listView.setOnScrollListener(this);
        }
    }

    @Override
    protected void onIdleState() {
        if (!needLoadNextPage()) {
            return;
        }
        if (mLoader != null && mFooterLoadingView != null) {
            // If the footer's last load failed and there is no network, idle scrolling does not
            // retry. The user can still retry through the footer's refresh.
            if (mFooterLoadingView.mNotifiable.mErrorCode != 0
                    && !MarketUtils.isConnected()) {
                return;
            }
            if (mLoader.hasMorePage()) { // 加载更多
                // Loader progress is routed to the footer before loading so the footer shows this
                // page's spinner or error.
                mLoader.setProgressNotifiable(mFooterLoadingView.mNotifiable);
                mLoader.loadNextPage();
            } else if (!mIsNoMorePageSet) {
                mIsNoMorePageSet = true;
                mFooterLoadingView.mNotifiable.stopLoading(true, false, false, 0);
            }
        }
    }

    @Override
    public void setLoader(IPagerLoader loader) {
        mLoader = loader;
    }
}
