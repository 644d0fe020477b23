/*
 * Describes a cloud game search result. It is valid only with button text, an app id and brief
 * text. componentType comes from the locally known AppInfo for its package through
 * CloudGameTypeUtil, and falls back to the base type when that fails. initRefInfo gathers the
 * tracking parameters, including that componentType, the download size in KB and the current
 * SpeedTestManager speed.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameTypeUtil
import com.xiaomi.appuniverse.util.speed.SpeedTestManager

import java.util.HashMap

data class SearchCloudGameBean(
    var appId: Long? = null,
    var displayName: String? = null,
    var packageName: String? = null,
    var apkChannel: String? = null,
    var icon: String? = null,
    var buttonText: String? = null,
    var briefShow: String? = null,
   var relatedShowType : String? = null,
   var thumbnail : String ?= null,
   var host : String? = null
) : BaseNativeBean(itemType = "cloud_game") {
    /**
     * All three must be present, and an empty buttonText or briefShow makes the bean invalid.
     */
    override fun checkValid(): Boolean {
        return !buttonText.isNullOrEmpty() && appId != null && !briefShow.isNullOrEmpty()
    }

    override val componentType: String
        get() {
            // The base type is used when the package is null, when no AppInfo is found or when the
            // button type has no value.
            if (packageName != null) {
                val appInfo = AppInfo.getByPackageName(packageName)
                if (appInfo != null) {
                    val buttonTypeValue = CloudGameTypeUtil.getButtonType(packageName!!, appInfo.isBanPlayWhileDownload).value
                    if (buttonTypeValue != null) {
                        return buttonTypeValue
                    }
                }
            }
            return super.componentType
        }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        val refInfo = RefInfo(ref, refPosition)
        val map: MutableMap<String, Any?> = HashMap()

        // Only non-null fields become keys, so a key that is absent means the field was missing.
        if (relatedShowType != null){
            map["related_show_type"] = relatedShowType!!
        }
        if (appId != null) {
            map["item_id"] = appId!!
        }
        if (displayName != null){
            map["item_name"] = displayName!!
        }
        if (packageName != null){
            map["package_name"] = packageName!!
            val appInfo: AppInfo? = AppInfo.getByPackageName(packageName)
            if (appInfo != null) {
                // When diffSize is 0 the full APK size is used. The division is integer division,
                // so for example an APK size of 2048000 gives 2000.
                val downloadSize = if (appInfo.diffSize == 0) appInfo.getApkSize() else appInfo.diffSize.toLong()
                map["download_file_size"] = downloadSize / 1024
            }
        }
        // Reading componentType here runs the AppInfo lookup a second time.
        map["cloud_show_type"] = componentType

        // The speed is read at the moment the ref info is built, not stored with the bean.
        map["brand_width"] = SpeedTestManager.instance.speed


        if (apkChannel != null){
            map["apk_channel"] = apkChannel!!
        }
        refInfo.addLocalOneTrackParams(map)

        return refInfo
    }
}
