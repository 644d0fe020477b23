/*
 * Describes one APK split from a network response, defaulting to the main module and the
 * standalone type, and passes every field to BaseSplit. It turns itself into download info through
 * the base conversion and adds a stricter validity rule for dynamic modules.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadSplitInfo

data class ApkSplit(
    override val module: String? = "main",
    override val name: String? = null,
    override val type: String? = "standalone",
    override val url: String? = null,
    override val hash: String? = null,
    override var size: Long = 0,
    override val diffUrl: String? = null,
    override val diffHash: String? = null,
    override val diffSize: Long = 0,
    override val compressUrl: String? = null,
    override val compressHash: String? = null,
    override val compressSize: Long = 0
) : BaseSplit(
    module, name, type, url, hash, size,
    diffUrl, diffHash, diffSize,
    compressUrl, compressHash, compressSize
)  {
    /**
     * Builds the entry through the base conversion, then copies this split's name into
     * dynamicName, so it stays null when no name was given.
     */
    override fun convert(info: DownloadInstallInfo, urlBase: String): DownloadSplitInfo {
        val downloadSplitInfo = super.convert(info, urlBase)
        downloadSplitInfo.dynamicName = name
        return downloadSplitInfo
    }

    /**
     * Stores the value as given, with no range check.
     */
    override fun init(tensPlace: Int) {
        this.tensPlace = tensPlace
    }

    override fun isValid(): Boolean {
        if (!super.isValid()) {
            return false
        }

        // A dynamic module split needs a name
        if (module == "dynamic") {
            // For example, module "dynamic" with a null or "" name fails, while module "main" with
            // no name passes.
            if (name.isNullOrEmpty()) {
                return false
            }
        }

        return true
    }
}
