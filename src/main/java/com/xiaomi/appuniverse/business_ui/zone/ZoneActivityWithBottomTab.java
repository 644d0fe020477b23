/*
 * Wrapper that CommonZoneActivity creates for ZoneConfig pages. It adds nothing to
 * DoubleTabProxyActivityWrapper except its page settings: the page tag zoneBottom and showing
 * app-install notifications.
 */
package com.xiaomi.appuniverse.business_ui.zone;

import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.ui.DoubleTabActivity;
import com.xiaomi.appuniverse.ui.DoubleTabProxyActivityWrapper;

@PageSettings(pageTag = "zoneBottom",
        needShowAppInstallNotification = true)
public class ZoneActivityWithBottomTab extends DoubleTabProxyActivityWrapper {

    public ZoneActivityWithBottomTab(DoubleTabActivity bottomTabActivity) {
        super(bottomTabActivity);
    }

}
