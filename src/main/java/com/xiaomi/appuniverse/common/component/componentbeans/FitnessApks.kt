package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Description：安装包列表信息
 */
data class FitnessApks (
    var unfitnessMsg: String? = null,
    var apks: MutableList<FitnessApk>? = null
)
