package com.xiaomi.appuniverse.business_ui.zone;

import com.xiaomi.appuniverse.ui.PagerWebFragmentInPrimaryTab;

/**
 * Bottom tab fragment used by ZoneConfig for a tab with sub tabs: the pager of the zone's primary
 * tab, receiving the tab layout as "tabConfig".
 */
public class ZonePagerWebFragment extends PagerWebFragmentInPrimaryTab {

    @Override
    public boolean isZonePage() {
        return true;
    }
}
