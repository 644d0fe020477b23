/*
 * Forwards a refresh-button click to the given Refreshable's refreshData.
 */
package com.xiaomi.appuniverse.widget;

public final class RefreshableKt {
    /**
     * 刷新按钮点击响应。
     */
    public static void clickToRefresh(Refreshable refreshable) {
        refreshable.refreshData();
    }
}
