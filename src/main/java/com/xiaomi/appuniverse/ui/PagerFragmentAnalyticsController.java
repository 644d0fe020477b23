/*
 * Reports tab switches in a pager web fragment as analytics events. It remembers the last selected
 * index, starting from the constructor's index or 0 when that index is out of range. Each change
 * to a different index records the type, direction, and tags and indices of both tabs, then stores
 * the new index. Nothing is reported when the page tag is empty.
 */
package com.xiaomi.appuniverse.ui;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.util.TextUtils;

class PagerFragmentAnalyticsController {

    private PagerWebFragment pagerFragment;
    private String tag;
    private int lastIndex;

    public static final String TYPE_SCROLL = "scroll";
    public static final String TYPE_CLICK_TAB = "clickTab";

    public PagerFragmentAnalyticsController(PagerWebFragment pagerFragment,
                                       int index) {
        this.pagerFragment = pagerFragment;
        this.tag = pagerFragment.getPageTag();
        this.lastIndex = index < 0 || index >= pagerFragment.pagerTabsInfo.tabCount() ? 0 : index;
    }

    public void reportPageSelected(String type, int index) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        if (lastIndex == index) {
            return;
        }
        AnalyticParams params = AnalyticParams.commonParams()
            .add("type", type)
            .addExt("orientation", lastIndex < index ? 1 : 0)
            .addExt("fromTag", pagerFragment.pagerTabsInfo.getTag(lastIndex))
            .addExt("toTag", pagerFragment.pagerTabsInfo.getTag(index))
            .addExt("fromIndex", lastIndex)
            .addExt("toIndex", index);
        AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK",
            "pagerTabSwitch__" + tag, params);
        // Updated only after a report, so reselecting the same index is never reported twice.
        lastIndex = index;
    }
}
