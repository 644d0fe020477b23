/*
 * Wraps a DoubleTabActivity as the bottom-tab main page, marked through PageSettings with
 * second-floor and install-notification flags, and keeps the default close animation.
 */
package com.xiaomi.appuniverse.ui;

import com.xiaomi.appuniverse.common.anotations.PageSettings;

@PageSettings(pageTag = "mainBottom", needSecondFloor = true, needShowAppInstallNotification = true)
public class MainActivityWrapperWithBottomTab extends DoubleTabProxyActivityWrapper {
    public MainActivityWrapperWithBottomTab(DoubleTabActivity doubleTabActivity) {
        super(doubleTabActivity);
    }

    public boolean needOverrideCloseAnimation() {
        return false;
    }
}
