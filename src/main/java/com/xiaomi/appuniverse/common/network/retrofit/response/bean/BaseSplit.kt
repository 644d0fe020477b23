/*
 * Base for a downloadable split of an app module: it checks that its metadata is usable, orders
 * splits by module priority and turns itself into a DownloadSplitInfo. convert resolves each URL
 * against a base, picks the diff, compressed or full download with the matching size, and chooses
 * an engine from flags on the install info. Subclasses must supply init, and tensPlace feeds the
 * priority used by compareTo.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.net.Uri
import com.xiaomi.appuniverse.business_core.downloadinstall.ModuleType
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadSplitInfo
import com.xiaomi.appuniverse.util.UriUtils
import kotlin.jvm.Transient

abstract class BaseSplit(
        @Transient
        open val module: String?,
        @Transient
        open val name: String?,
        @Transient
        open val type: String?,
        @Transient
        open val url: String?,
        @Transient
        open val hash: String?,
        @Transient
        open val size: Long,
        @Transient
        open val diffUrl: String?,
        @Transient
        open val diffHash: String?,
        @Transient
        open val diffSize: Long,
        @Transient
        open val compressUrl: String?,
        @Transient
        open val compressHash: String?,
        @Transient
        open val compressSize: Long
) : Verifiable, Comparable<BaseSplit>, Convertable {

    /**
     * Extra input to ModuleType.getPiority when sorting; it stays 0 until set.
     */
    var tensPlace: Int = 0

    abstract fun init(tensPlace: Int)

    override fun convert(info: DownloadInstallInfo, urlBase: String): DownloadSplitInfo {
        val splitInfo = DownloadSplitInfo()
        splitInfo.init(info)
        splitInfo.packageName = info.packageName
        splitInfo.moduleName = module
        splitInfo.splitType = type
        splitInfo.splitUrl = url?.let { getResolvedUrl(urlBase, it) }
        splitInfo.splitHash = hash
        splitInfo.splitSize = size
        splitInfo.diffUrl = diffUrl?.let { getResolvedUrl(urlBase, it) }
        splitInfo.diffHash = diffHash
        splitInfo.diffSize = diffSize
        splitInfo.isDeltaUpdate = splitInfo.isDeltaUpdate()
        splitInfo.compressUrl = compressUrl?.let { getResolvedUrl(urlBase, it) }
        splitInfo.compressHash = compressHash
        splitInfo.compressSize = compressSize
        splitInfo.isDownloadCompressApk = splitInfo.canUseCompress()
        // Delta update wins over compression: diffUrl when isDeltaUpdate is true, otherwise
        // compressUrl if the compressed APK is usable, otherwise the full splitUrl.
        splitInfo.downloadUrl = when (splitInfo.isDeltaUpdate) {
            true -> splitInfo.diffUrl
            false -> if (splitInfo.isDownloadCompressApk) splitInfo.compressUrl else splitInfo.splitUrl
        }
        // totalBytes follows the same choice, so it matches the file at downloadUrl.
        splitInfo.totalBytes = when (splitInfo.isDeltaUpdate) {
            true -> splitInfo.diffSize
            false -> if (splitInfo.isDownloadCompressApk) splitInfo.compressSize else size
        }
        splitInfo.splitHost = UriUtils.getHost(splitInfo.downloadUrl)
        splitInfo.splitScheme = UriUtils.getScheme(splitInfo.downloadUrl)
        splitInfo.downloadUrlPath = Uri.parse(splitInfo.downloadUrl).path
        // 1: self engine, 2: XL engine, 3: JS engine, 0: default
        splitInfo.downloadEngineType = when {
            info.shouldDownloadBySelfEngine() -> 1
            info.shouldUseXLEngine -> 2
            info.shouldUseJSEngine -> 3
            else -> 0
        }
        return splitInfo
    }

    override fun isValid(): Boolean {
        return !module.isNullOrEmpty() && !type.isNullOrEmpty() && !url.isNullOrEmpty() && size > 0
    }

    override fun compareTo(other: BaseSplit): Int {
        // module and type must be non-null here or the !! throws; isValid guarantees both. The
        // result is the difference of the two priorities.
        val me: Int = ModuleType.getPiority(module!!, type!!, tensPlace)
        val you: Int = ModuleType.getPiority(other.module!!, other.type!!, other.tensPlace)

        return me - you
    }
}
