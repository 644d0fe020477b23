/*
 * A Pager that, when the list goes idle and the base class reports a next page is needed, asks its
 * IPagerLoader for that page, or shows a no-data toast when the loader has none left.
 */
package com.xiaomi.appuniverse.ui;

import android.widget.AbsListView;

import com.xiaomi.appuniverse.data.Pager;
import com.xiaomi.appuniverse.loader.IPagerLoader;

public class LoaderPager extends Pager {

    protected IPagerLoader mLoader;

    public LoaderPager() {
        super();
    }

    public LoaderPager(AbsListView.OnScrollListener hostScrollListener) {
        super(hostScrollListener);
    }

    @Override
    protected void onIdleState() {
        if (!needLoadNextPage()) {
            return;
        }
        // With no loader set nothing loads, but the base idle handling still runs.
        if (mLoader != null) {
            if (mLoader.hasMorePage()) {
                mLoader.loadNextPage();
            } else {
                tryShowNoDataToast();
            }
        }
        super.onIdleState();
    }

    public void setLoader(IPagerLoader loader) {
        mLoader = loader;
    }
}
