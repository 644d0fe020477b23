/*
 * Decides whether a bottom tab should open on a particular sub-tab. isExistTargetTabTag searches
 * the given tab views for the target tags and caches the indices it finds, and
 * getInterveneSubTabIndex uses that search to answer for one bottom position.
 */
package com.xiaomi.appuniverse.business_ui.main.tab

import com.xiaomi.appuniverse.model.TabInfo
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.widget.TabView

/**
 * 干预首页
 */
class InterveneTabBean(
    var tabTag: String? = null,               // 底部TAB TAG
    var targetSubTabTag: String? = null,      // 子TAB TAG
    var thumbnail: String? = null,            // 封面
    var icon: String? = null,                 // 图标
    var appId: String? = null,                // 应用ID
    var tabFloatIcon: String? = null,         // 底部TAB 浮动icon
    var darkTabFloatIcon: String? = null,     // 暗黑模式对应的 tabFloatIcon
) {

    // 缓存
    var bottomTabIndex: Int? = null
    /**
     * Both indices are written only by isExistTargetTabTag, so they describe the last list
     * searched; targetSubTabIndex stays null until a sub-tab tag matches.
     */
    var targetSubTabIndex: Int? = null

    /**
     * 返回需要干预的 index
     * -1 不需要进行干预
     */
    fun getInterveneSubTabIndex(position: Int, mTabViews: List<TabView>): Int {
        // The search runs first so the cached indices match this list; if the tags are found at
        // bottom 2 and sub-tab 1, position 2 returns 1 and position 0 returns -1.
        if (isExistTargetTabTag(mTabViews)) {
            if (position == bottomTabIndex && targetSubTabIndex != null) {
                return targetSubTabIndex!!
            }
        }
        return -1
    }

    fun isExistTargetTabTag(mTabViews: List<TabView>): Boolean {
        if (!isValidData()) return false

        for ((bottomIndex, tabView) in mTabViews.withIndex()) {
            val tabInfo = tabView.tabInfo
            // Only the first bottom tab whose tag equals tabTag is examined; later tabs with the
            // same tag are never checked.
            if (!TextUtils.equals(tabInfo.tag, tabTag)) {
                continue
            }

            // The bottom index is cached even when the sub-tab search below then fails.
            bottomTabIndex = bottomIndex
            val subTabs = tabInfo.subTabs
            subTabs ?: return false
            for ((subIndex, tab) in subTabs.withIndex()) {
                if (TextUtils.equals(tab.tag, targetSubTabTag)) {
                    targetSubTabIndex = subIndex
                    return true
                }
            }
            return false
        }
        return false
    }

    fun isValidData(): Boolean {
        // Both tags must be non-empty, or no search runs and nothing is overridden.
        return !tabTag.isNullOrEmpty() && !targetSubTabTag.isNullOrEmpty()
    }

    fun isValidIcon(): Boolean {
        return !icon.isNullOrEmpty()
    }

    fun isValidFloatIcon(): Boolean {
        return !tabFloatIcon.isNullOrEmpty()
    }

    fun isValidDarkFloatIcon(): Boolean {
        return !darkTabFloatIcon.isNullOrEmpty()
    }
}
