/*
 * Binds one app item from a ListAppsData to this component. getComponentDataBean stores the item
 * and stamps it with its place in the filtered list. getIncludeAppInfo returns only that stored
 * item, so it returns an empty list until binding has run.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * item类型
 */
abstract class SingleItemListAppsComponent(
    var data: AppInfoNative? = null
) : Three2TwoComponent(), IListAppsInterface {
    override fun getComponentDataBean(
        componentData: IDataInterface, componentBean: BaseNativeBean
    ): BaseNativeBean {
        val bean: AppInfoNative = componentBean as AppInfoNative
        data = bean
        val familyListApp = componentData as ListAppsData
        val allAppClassifyList: List<BaseNativeBean>? =
            familyListApp.getFilteredApps()
        allAppClassifyList?.let { list ->
            val index = list.indexOf(componentBean)
            // Only the first item gets the shared label, and only when the list has a title.
            if (index == 0 && !familyListApp.title.isNullOrEmpty()) {
                bean.labelData = familyListApp.commonLabelData
            }
            bean.indexInList = index
            bean.listSize = list.size
            componentBean.initCardPosition(familyListApp.cardPosition)
            componentBean.initItemPosition(index)
        }
        return componentBean
    }

    override fun getIncludeAppInfo(): List<AppInfoNative> {
        val ret = mutableListOf<AppInfoNative>()
        data?.let {
            ret.add(it)
        }
        return ret
    }
}
