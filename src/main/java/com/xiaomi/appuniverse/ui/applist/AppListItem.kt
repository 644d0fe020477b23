/*
 * A list row view that hands click and exposure tracking to its AppListInfo. On rebind it copies
 * that info's app and ref data onto the inherited fields, then refreshes the action container and
 * the common views.
 */
package com.xiaomi.appuniverse.ui.applist

import android.content.Context
import android.util.AttributeSet

import com.xiaomi.appuniverse.ui.CommonAppItem

class AppListItem(context: Context, attrs: AttributeSet) : CommonAppItem(context, attrs) {
    private var appListInfo: AppListInfo? = null
    override fun onFinishInflate() {
        super.onFinishInflate()
    }

    override fun onTrackClick() {
        appListInfo?.trackClick()
    }

    override fun onTrackExposure() {
        appListInfo?.trackExposure()
    }

    /**
     * 绑定新的应用条目数据，并附加埋点参数
     */
    fun rebind(appListInfo: AppListInfo) {
        ignoreDetachedFromWindow = true
        // Unbinds the previous data before the new appListInfo, appInfo and refInfo replace it.
        unbind()
        this.appListInfo = appListInfo
        appInfo = appListInfo.appInfo
        refInfo = appListInfo.refInfo
        // Each extra param reads the appInfo parsed just above, so all four are null when parsing
        // yields no app.
        refInfo.addExtraParam("ad", appInfo?.ads)
        refInfo.addExtraParam("ex", appInfo?.ext)
        refInfo.addExtraParam("pName", appInfo?.packageName)
        refInfo.addExtraParam("appId", appInfo?.appId)
        actionContainer?.rebind(appInfo, refInfo)
        rebindCommon()
    }
}
