package com.xiaomi.appuniverse.business_ui.secondfloor;

/**
 * Asked by the pull-down view before a pull starts and while it goes on.
 */
public interface SecondFloorPullInterceptor {
    boolean canPullDown();

    boolean canStartPullDown();
}
