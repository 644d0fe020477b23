/*
 * Describes an app that is not included, with its keywords and reason. It is valid only with at
 * least one keyword. Its reference info carries the app name and a style tag taken from the tips
 * flag.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass
import com.xiaomi.appuniverse.model.RefInfo

@JsonClass(generateAdapter = false)
data class NotIncludeData(
    var appIcon: String? = null, var appName: String? = null,
    var reason: String? = null, var keyWords: List<String>? = null, var packageName: String? = null,
    var source: String? = null, var isEnhanceTips: Boolean? = null,
) : BaseNativeBean() {
    override fun checkValid(): Boolean {
        return !keyWords.isNullOrEmpty()
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).also {
            it.addLocalOneTrackParams(hashMapOf<String, Any?>().apply {
                put("item_name", appName)
                // A null flag adds no style_id. True puts the strong-alert value and false the
                // weak-alert value.
                isEnhanceTips?.let {
                    put("style_id", if (it) "-1_strong_alert" else "-1_weak_alert")
                }
            },
            )
        }
    }

    /**
     * A null flag counts as false here.
     */
    fun isEnhanceTipsValid() =
        isEnhanceTips == true
}
