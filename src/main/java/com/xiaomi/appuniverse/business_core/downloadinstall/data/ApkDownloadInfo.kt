/*
 * Holds the download metadata for one APK and its optional diff patch, and turns relative paths
 * into full URLs under urlBase.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.data

import com.xiaomi.appuniverse.util.UriUtils

class ApkDownloadInfo {

    var urlBase = "http://file.market.example/mfc/download/"

    var hash: String? = null
    var signature: String? = null
    var apkPath: String? = null
    var apkSize: Long = 0
    var diffFilePath: String? = null
    var diffFileHash: String? = null
    var diffSize = 0L
    var bspatchVersion: Int = 0
    var fitness: Int = 0

    /**
     * Null or empty paths come back unchanged, paths starting with "http" (so https too) are used
     * as is, and anything else is joined onto urlBase.
     */
    private fun getResolvedUrl(path: String?): String? {
        var url: String? = path
        if (path != null && path.isNotEmpty()) {
            url = if (path.startsWith("http")) {
                path
            } else {
                UriUtils.connect(urlBase, path)
            }
        }
        return url
    }

    fun getDownloadFileSize(useDiffApp: Boolean): Long {
        return if (useDiffApp) {
            diffSize
        } else {
            apkSize
        }
    }

    /**
     * Unlike getUrl, a diffFilePath is always joined onto urlBase, and an empty path gives null
     * rather than itself.
     */
    fun getDiffUrl(): String? {
        return if (diffFilePath.isNullOrEmpty()) {
            null
        } else {
            UriUtils.connect(urlBase, diffFilePath)
        }
    }

    fun getUrl(): String? {
        return getResolvedUrl(apkPath)
    }
}
