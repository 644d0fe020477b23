/*
 * Copies data's filtered apps into a new list, and the list is empty when data or its filtered
 * apps are null.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

abstract class MultiItemListAppsComponent : BaseListAppsComponent(), IListAppsInterface {
    override fun getIncludeAppInfo(): List<AppInfoNative> {
        val appInfoList = mutableListOf<AppInfoNative>()
        data?.getFilteredApps()?.forEach { appInfoList.add(it) }
        return appInfoList
    }
}
