package com.xiaomi.appuniverse.business_ui.secondfloor;

/**
 * The page under the second floor: a short pull that does not reach the second floor refreshes it.
 */
public interface SecondFloorRefreshable {
    boolean canRefresh();

    void refreshData();
}
