package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Description：安装包适配信息
 */
data class FitnessApk(
    var apkId: Long?= null,
    var versionCode: Long?= null,
    var versionName: String? = null,
    var apkSize: Long?= null,
    var minAppVersion: Int? = null,
    var maxAppVersion: Int? = null,
    var appVersionBlack: String? = null,
    var isAdaptExceptVersion: Boolean? = null,
    var downloadDisable: Boolean? = null,
    var unfitnessMsg: String? = null
)
