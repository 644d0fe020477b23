package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadSplitInfo
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.UriUtils

fun AppBundleInfo.convert(info: DownloadInstallInfo): List<DownloadSplitInfo> {
    val list = mutableListOf<BaseSplit>()

    obb?.takeIf { it.isNotEmpty() }?.let {
        list.addAll(it)
    }
    apks?.takeIf { it.isNotEmpty() }?.let {
        list.addAll(it)
    }

    // Reversing puts apks ahead of obb, last apk first: obb [o1] and apks [a1, a2] become [a2, a1,
    // o1], so a2 gets order 0.
    list.reverse()
    return list.convert(info, host)
}

fun getResolvedUrl(urlBase: String, url: String): String {
    var server = url
    // Only relative urls are joined to urlBase; absolute http or https urls pass through
    // unchanged.
    if (!server.startsWith("https://") && !server.startsWith("http://")) {
        server = UriUtils.connect(urlBase, server)
    }
    return server
}

fun AppBundleInfo.isServerDelayUpdate() = downloadCtl == 2

fun AppBundleInfo.isChildForbidDownload() = downloadCtl == 1001

/**
 * The debug flag reports rejection whatever downloadCtl holds.
 */
fun AppBundleInfo.isServerRejected() = downloadCtl == 1 || MarketUtils.DEBUG_SERVER_REJECT_AUTO_UPDATE

fun AppBundleInfo.isDownloadIpIntercepted() = downloadCtl == 4

fun AppBundleInfo.isDownloadVerifyFailed() = downloadCtl == 3

fun AppBundleInfo.isWebAutoRejected() = downloadCtl == 5

fun <T : BaseSplit> List<T>.convert(info: DownloadInstallInfo, urlBase: String): List<DownloadSplitInfo> =
    ArrayList<DownloadSplitInfo>(size).apply {
        forEachIndexed { index, item ->
            val splitInfo = item.convert(info, urlBase)
            // the first split gets state -1
            if (index == 0) {
                splitInfo.splitState = -1
            }
            // Order follows list position, starting at 0.
            splitInfo.splitOrder = index
            add(splitInfo)
        }
    }
