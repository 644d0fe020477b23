/*
 * Extends single-item app setup so that an AppInfoNative data bean also initializes its child
 * data.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

open class SearchTopAdComponent : SingleItemListAppsComponent() {
    override fun initThree2TwoComponentBean(
        componentData: IDataInterface,
        componentBean: BaseNativeBean
    ) {
        super.initThree2TwoComponentBean(componentData, componentBean)
        // This is read after the super call so it sees any bean the parent set.
        val data = dataBean
        if (data is AppInfoNative) {
            data.initChildDataBean()
        }
    }
}
