package com.xiaomi.appuniverse.customappbarlayout;

import android.view.View;

/**
 * Adapter of a pager under an AppBarLayout: gives the root view of a page, in which the app bar
 * looks for the scrolling child.
 */
public interface IViewPagerAdapter {

    /**
     * @return null while the page has no view.
     */
    View getPageRootView(int position);
}
