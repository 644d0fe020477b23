/*
 * Describes one app list section: its apps, whether more can be loaded, its position, display
 * text, colors, links and install-filter settings.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class AppsData(
    val external: Boolean,
    val adsTagId: String,
    val bgBanner: String,
    val bgColor: String,
    val filterTag: String,
    val hasMore: Boolean,
    val host: String,
    val link: String,
    val linkTitle: String,
    val listApp: List<AppJsonInfo>,
    val needFilterInstalled: NeedFilterInstalled,
    val position: Int,
    val rId: String,
    val thumbnail: String,
    val title: String,
    val uid: String
)
