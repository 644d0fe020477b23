/*
 * Quick-app component data that counts as valid only with at least one app. initChildDataBean
 * copies the card's host and thumbnail onto every app bean, which keeps them in transient fields.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * 快应用组件的数据
 */
data class SearchMinaAppData(
    var hasMore: Boolean? = null,
    var host: String? = null,
    var thumbnail: String? = null,
    var minaApps:List<SearchMinaAppsBean>? = null
): Three2TwoData() {

    override fun checkValid(): Boolean = !minaApps.isNullOrEmpty()

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        minaApps?.forEach {
            it.host = this.host
            it.thumbnail = this.thumbnail
        }
    }

}
