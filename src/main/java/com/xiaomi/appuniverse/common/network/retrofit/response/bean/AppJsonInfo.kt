package com.xiaomi.appuniverse.common.network.retrofit.response.bean

/**
 * One app of a list ("listApp") as the server sends it. Readers hand it back to
 * DataParser.getApp by writing it out as JSON again, so the field names are the server's keys.
 */
data class AppJsonInfo(
    val appId: Int = 0,
    val packageName: String? = null,
    val displayName: String? = null,
    val versionCode: Int = 0,
    val versionName: String? = null,
    val publisherName: String? = null,
    val icon: String? = null,
    val screenshot: String? = null,
    val briefShow: String? = null,
    val apkSize: Long = 0,
    val updateTime: Long = 0,
    val downloadCount: Long = 0,
    val ratingScore: Double = 0.0,
    val ratingTotalCount: Int = 0,
    val level1CategoryId: Int = 0,
    val level1CategoryName: String? = null,
    val level2CategoryName: String? = null,
    val categoryId: String? = null,
    val ads: Int = 0,
    val adsTagId: String? = null,
    val ext: String? = null
)
