/*
 * Holds a topic's app list, which counts as valid only if it has at least one app;
 * initChildDataBean links each app back to this object and tags it with the "topicApps" component
 * type.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class TopicAppsData (
    var clickUrl: String? = null,
    var subTitle: String? = null,
    var listApp: List<AppInfoNative>? = null,
    var link: String? = null,
    var clientClickUrl: String? = null,
): BaseNativeData() {

    override fun checkValid(): Boolean {
        return !listApp.isNullOrEmpty()
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        if (!listApp.isNullOrEmpty()) {
            for (item in listApp!!) {
                item.apply {
                    setNativeDataCallback(this@TopicAppsData)
                    initComponentType("topicApps")
                }
            }
        }
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        // Built directly rather than through super, so the ref info carries only rId.
        return RefInfo(ref, refPosition).addRId(rId)
    }
}
