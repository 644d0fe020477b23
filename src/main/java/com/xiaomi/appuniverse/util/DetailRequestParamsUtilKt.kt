/*
 * Reads a package's installed version code and name through PkgUtils. It either writes them into a
 * request map or hands them to a callback. Both functions do nothing when packageName is null.
 */
@file:JvmName("DetailRequestParamsUtilKt")

package com.xiaomi.appuniverse.util

fun MutableMap<String, Any>.appendAppVersionInfo(packageName: String?) {
    packageName?.let {
        val versionCode = PkgUtils.getVersionCodeFromMemoryOrPMS(it)
        val versionName = PkgUtils.getVersionNameFromMemoryOrPMS(it)
        // A negative code is left out of the map, and so is a null or empty name.
        if (versionCode >= 0) {
            this["oldVersionCode"] = versionCode
        }
        if (!versionName.isNullOrEmpty()) {
            this["oldVersionName"] = versionName
        }
    }
}

fun queryAppVersionInfo(packageName:String?,consumer: (versionCode: Long, versionName: String?) -> Unit) {
    packageName?.let {
        val versionCode = PkgUtils.getVersionCodeFromMemoryOrPMS(it)
        val versionName = PkgUtils.getVersionNameFromMemoryOrPMS(it)
        // Unlike appendAppVersionInfo, the values reach the consumer unfiltered, including a
        // negative code or a null name.
        consumer(versionCode, versionName)
    }
}
