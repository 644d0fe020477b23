/*
 * Decides whether to queue a hidden background download of a fixed cloud-game plugin package, and
 * starts that download off the calling thread. The gate passes only when an experiment switch is
 * on, the plugin is not installed, no removal flag is stored and no usable download record exists.
 * remove stores a persisted flag that blocks every later attempt.
 */
package com.xiaomi.appuniverse.ui.cloudgame

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.InstallChecker
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.ThreadUtils

/**
 * <p>描述：云游戏预下载逻辑控制</p>
 */
object CloudGamePreDownloadController {

    private const val TAG = "CloudGamePreDownloadController"
    private const val SP_CLOUD_GAME_REMOVED = "sp_cloud_game_removed"
    private const val DEF_CLOUD_GAME_POS: Long = 1

    /**
     * 静默下载
     */
    const val CLOUD_GAME_DOWNLOAD_SILENT = "cloud_game_download_silent"

    fun startCloudServicePreDownload() {
        if (!needPreDownload()) {
            return
        }
        ThreadUtils.runInAsyncTask {
            // A null AppInfo from this server lookup ends the task without a download or a log
            // entry.
            val appInfo = AppInfo.getFromServer("1452967", "com.cloudgame.plugin.mi")
            appInfo?.let {
                try {
                    val refInfo = createDownloadRefInfo(it.packageName)
                    refInfo.setOnlyDownload(true)
                    InstallChecker.arrangeDownload(appInfo, refInfo, false)
                } catch (e: Exception) {
                    Log.e(TAG, "arrangeDownload exception", e)
                }
            }
        }
    }

    /**
     * The source is the silent-download constant at position 1, and the control param asks for the
     * download to stay hidden. package_name is added to the tracking params only when it is
     * non-null.
     */
    private fun createDownloadRefInfo(packageName: String?): RefInfo {
        val refInfo = RefInfo(CLOUD_GAME_DOWNLOAD_SILENT, DEF_CLOUD_GAME_POS)
        refInfo.addControlParam("marketClientControlParam_hide_download", true)
        refInfo.addLocalOneTrackParams("ref", CLOUD_GAME_DOWNLOAD_SILENT)
        refInfo.addLocalOneTrackParams("item_type", "cloud_game")
        packageName?.let {
            refInfo.addLocalOneTrackParams("package_name", it)
        }
        return refInfo
    }

    private fun needPreDownload(): Boolean {
        if (!ExperimentManager.enablePreDownloadCloudGame()) {
            return false
        }
        val packageInfo = PkgUtils.getPackageInfo("com.cloudgame.plugin.mi", 0)
        if (packageInfo != null) {
            return false
        }
        if (packageRemoved()) {
            return false
        }
        val downholdInfo = DownloadInstallInfo.get("com.cloudgame.plugin.mi")
        val visibleList = DownloadInstallInfo.getVisibleList()
        // No record means the plugin was never queued. A record that is neither in the visible
        // list nor finished is treated as stale and requested again. A visible or finished record
        // blocks a second request.
        if (downholdInfo == null) {
            return true
        } else if (!visibleList.contains(downholdInfo) && !DownloadInstallInfo.isDownloadFinish("com.cloudgame.plugin.mi")) {
            return true
        }
        return false
    }

    private fun packageRemoved(): Boolean {
        return PrefUtils.getBoolean(SP_CLOUD_GAME_REMOVED, false)
    }

    /**
     * Only the plugin's package name sets the flag, and nothing here clears it. Once it is set,
     * needPreDownload returns false on every later call.
     */
    fun remove(packageName: String?) {
        if (packageName == "com.cloudgame.plugin.mi") {
            PrefUtils.setBoolean(SP_CLOUD_GAME_REMOVED, true)
        }
    }

}
