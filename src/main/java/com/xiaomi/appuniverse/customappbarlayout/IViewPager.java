package com.xiaomi.appuniverse.customappbarlayout;

/**
 * A pager under an AppBarLayout.
 */
public interface IViewPager {

    /**
     * @return null when the adapter is not an IViewPagerAdapter.
     */
    IViewPagerAdapter getViewPagerAdapterInterface();
}
