/*
 * Holds the fields of a single-app card with a transparent background. It counts as valid only
 * when listApp has at least one entry. Its rId is added to the ref info it builds.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class SingleAppBgTransparentData(
    var clickUrl: String? = null,
    var thumbnail: String? = null,
    var positionType: String? = null,
    var headImg: String? = null,
    var host: String? = null,
    var listApp: List<AppInfoNative>? = null,
    var link: String? = null,
    var clientClickUrl: String? = null,
    var titleColor: String? = null,
    var subTitle: String? = null
) : BaseNativeData() {

    override fun checkValid(): Boolean {
        return listApp.isNullOrEmpty().not()
    }

    override fun initChildDataBean(log: Boolean) {
        // Each app gets this data as its callback and the shared component type, so all apps in
        // the card report the same type.
        listApp?.forEach {
            it.setNativeDataCallback(this)
            it.initComponentType("singleAppBgTransparent")
        }
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addRId(rId)
    }
}
