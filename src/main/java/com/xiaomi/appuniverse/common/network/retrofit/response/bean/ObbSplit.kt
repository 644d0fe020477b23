/*
 * Models one OBB or patch split from a response and turns it into a DownloadSplitInfo for download
 * and install. The default type is mainPatch. A gamePatch gets its name in init, so init should
 * run before isValid, which rejects an empty name.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadSplitInfo

data class ObbSplit(
    override val module: String = "obb",
    override var name: String? = null,
    override val type: String = "mainPatch",
    override val url: String? = null,
    override val hash: String? = null,
    override val size: Long = 0,
    override val diffUrl: String? = null,
    override val diffHash: String? = null,
    override val diffSize: Long = 0,
    override val compressUrl: String? = null,
    override val compressHash: String? = null,
    override val compressSize: Long = 0,
    val unZipPath: String? = null,
) : BaseSplit(module, name, type, url, hash, size, diffUrl, diffHash, diffSize, compressUrl, compressHash, compressSize) {
    /**
     * Builds on the base conversion, then copies this split's name (as patchName) and unzip path
     * onto the result.
     */
    override fun convert(info: DownloadInstallInfo, urlBase: String): DownloadSplitInfo {
        return super.convert(info, urlBase).apply {
            patchName = this@ObbSplit.name
            this.unZipPath = this@ObbSplit.unZipPath
        }
    }

    /**
     * Example: a gamePatch with hash abc and no name becomes abc.zip, while other types keep their
     * name.
     */
    override fun init(tensPlace: Int) {
        // A game patch without a name is named after its hash
        if (name.isNullOrEmpty() && type == "gamePatch") {
            name = hash + ".zip"
        }
        this.tensPlace = tensPlace
    }

    override fun isValid(): Boolean {
        // A game patch also needs a path to unzip into
        return super.isValid() && !hash.isNullOrEmpty() && !name.isNullOrEmpty() && !(unZipPath.isNullOrEmpty() && type == "gamePatch")
    }
}
