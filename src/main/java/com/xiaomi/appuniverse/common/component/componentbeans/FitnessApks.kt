package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass

/**
 * Description：安装包列表信息
 */
@JsonClass(generateAdapter = true)
data class FitnessApks (
    var unfitnessMsg: String? = null,
    var apks: MutableList<FitnessApk>? = null
)
