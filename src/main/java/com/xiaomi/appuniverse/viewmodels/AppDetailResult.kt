/*
 * Bundles an app's info, related and same-developer app lists, and permission and download-auth
 * values into one result. shallowClone copies each field into a new instance, so both objects
 * share the same AppInfo and list references.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.data.ShallowCloneable
import com.xiaomi.appuniverse.model.AppInfo
import java.util.ArrayList

data class AppDetailResult(
        var appInfo: AppInfo? = null,
        var relateApps: ArrayList<AppInfo>? = null,
        var sameDeveloperApps: ArrayList<AppInfo>? = null,
        var hasMoreSameDeveloperApps: Boolean = false,
        var needPermissions: Boolean = false,
        var downloadAuthCode: Int = 0
) : BaseResult() {
    override fun shallowClone(): ShallowCloneable {
        // Mutating a list through the clone also changes the original's list.
        val clone = AppDetailResult()
        clone.appInfo = appInfo
        clone.relateApps = relateApps
        clone.sameDeveloperApps = sameDeveloperApps
        clone.hasMoreSameDeveloperApps = hasMoreSameDeveloperApps
        clone.needPermissions = needPermissions
        clone.downloadAuthCode = downloadAuthCode
        return clone
    }
}
