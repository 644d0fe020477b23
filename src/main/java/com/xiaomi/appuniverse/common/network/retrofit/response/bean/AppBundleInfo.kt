/*
 * Models an app bundle download response: metadata, APK and OBB split lists, and helpers that turn
 * those splits into DownloadSplitInfo entries. init() numbers dynamic splits, removes the default
 * host from hosts and corrects a lone standalone APK's size. isValid() checks the split structure,
 * and convert() orders the splits and tags each with its position. The downloadCtl codes are read
 * through extension predicates.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadSplitInfo
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.UriUtils

data class AppBundleInfo(
    val host: String = "http://file.market.example/mfc/download/",
    val fitness: Int,
    val unfitnessType: Int,
    val unfitnessDesc: String?,
    private val apkSize: Long,
    private val apkSizeV2: Long? = null,
    val releaseKeyHash: String?,
    val versionCode: Int,
    val versionName: String?,
    val hosts: MutableList<String>?,
    val bspatchVersion: Int,
    val compressType: Int? = -1,
    val compressLevel: String?,
    val downloadExtraParams: String?,
    val extraParamsSid: String?,
    val downloadCtl: Int,
    val useSelfEngine: Boolean = false,
    val useSpeedInstallV2: Boolean = false,
    val isVirtual: Boolean = false,
    val isSystemApp: Boolean = false,

    val apks: MutableList<ApkSplit>?,
    val obb: MutableList<ObbSplit>?,

    val failOverRules: MutableList<FailOverRule>?,
    val showDeskDynamicIcon: Boolean = true,
    val apkChannel: String? = null,
): Verifiable {

    // apkSizeV2 wins unless it is missing or zero
    fun getApkSize(): Long = apkSizeV2.takeUnless { it == 0L } ?: apkSize

    /**
     * Only a bundle whose sole APK is a main standalone split, with no OBB, gets its split size
     * overwritten by getApkSize().
     */
    private fun amendStandaloneSize() {
        val apks = apks
        if (!apks.isNullOrEmpty() && apks.size == 1 && this.obb.isNullOrEmpty()) {
            val apk = apks[0]
            if (apk.module == "main" && apk.type == "standalone") {
                apk.size = getApkSize()
            }
        }
    }

    fun init() {
        val splits: MutableList<BaseSplit> = mutableListOf()

        obb?.let { splits.addAll(it) }
        apks?.let { splits.addAll(it) }

        // OBB splits are numbered before APKs. Each distinct dynamic name gets an index from 1 in
        // order of first appearance; names a, b, a give 1, 2, 1. Every other split gets 0.
        val map = hashMapOf<String, Int>()
        var count = 0
        for (seg in splits) {
            if (seg.module == "dynamic") {
                if (!map.containsKey(seg.name)) {
                    map[seg.name!!] = ++count
                }
                seg.init(map[seg.name]!!)
            } else {
                seg.init(0)
            }
        }

        // Drops every entry equal to host, so hosts keeps only alternatives to the default host.
        hosts?.removeAll { it == host }

        amendStandaloneSize()
    }

    /**
     * A module's type set passes only if it contains standalone or base.
     */
    fun isValid(splits: Set<String>): Boolean {
        return splits.contains("standalone") || splits.contains("base")
    }

    override fun isValid(): Boolean {
        if (apks.isNullOrEmpty()) {
            return false
        }

        val mainSplit = linkedSetOf<String>()
        val dynamicSplit = linkedMapOf<String, MutableSet<String>>()

        for (seg in apks!!) {
            if (seg.module == "main") {
                // Two main splits with the same type make the bundle invalid.
                if (seg.type in mainSplit) {
                    return false
                } else {
                    mainSplit.add(seg.type!!)
                }
            } else if (seg.module == "dynamic") {
                // Dynamic types are grouped per split name, and a repeated type under one name
                // fails. Splits with any other module value skip these structure checks but still
                // get the per-split check.
                val set = dynamicSplit.getOrPut(seg.name!!) { LinkedHashSet() }
                if (seg.type in set) {
                    return false
                } else {
                    set.add(seg.type!!)
                }
            }
        }

        if (!isValid(mainSplit)) return false
        // Each dynamic name also needs its own standalone or base split.
        if (dynamicSplit.values.any { !isValid(it) }) return false

        // add all splits to one list to check
        val splits = mutableListOf<BaseSplit>()
        splits.addAll(apks!!)
        obb?.let { splits.addAll(it) }
        return splits.all { it.isValid() }
    }
}

fun AppBundleInfo.convert(info: DownloadInstallInfo): List<DownloadSplitInfo> {
    val list = mutableListOf<BaseSplit>()

    obb?.takeIf { it.isNotEmpty() }?.let {
        list.addAll(it)
    }
    apks?.takeIf { it.isNotEmpty() }?.let {
        list.addAll(it)
    }

    // The list was OBB then APKs, so it now starts with the last APK. With obb [o1] and apks [a1,
    // a2], the order is a2, a1, o1, and a2 becomes the first split.
    list.reverse()
    return list.convert(info, host)
}

fun getResolvedUrl(urlBase: String, url: String): String {
    var server = url
    // Absolute http or https URLs stay unchanged, and anything else is joined to urlBase.
    if (!server.startsWith("https://") && !server.startsWith("http://")) {
        server = UriUtils.connect(urlBase, server)
    }
    return server
}

fun AppBundleInfo.isServerDelayUpdate() = downloadCtl == 2

fun AppBundleInfo.isChildForbidDownload() = downloadCtl == 1001

/**
 * The debug flag makes this true whatever downloadCtl holds.
 */
fun AppBundleInfo.isServerRejected() = downloadCtl == 1 || MarketUtils.DEBUG_SERVER_REJECT_AUTO_UPDATE

fun AppBundleInfo.isDownloadIpIntercepted() = downloadCtl == 4

fun AppBundleInfo.isDownloadVerifyFailed() = downloadCtl == 3

fun AppBundleInfo.isWebAutoRejected() = downloadCtl == 5

fun <T : BaseSplit> List<T>.convert(info: DownloadInstallInfo, urlBase: String): List<DownloadSplitInfo> =
    ArrayList<DownloadSplitInfo>(size).apply {
        this@convert.forEachIndexed { index, item ->
            val splitInfo = item.convert(info, urlBase)
            // the first split gets state -1
            if (index == 0) {
                // Only index 0 is given state -1. The other splits keep whatever state
                // item.convert set.
                splitInfo.splitState = -1
            }
            // splitOrder is the split's index in the list as passed in, after any reordering by
            // the caller.
            splitInfo.splitOrder = index
            add(splitInfo)
        }
    }
