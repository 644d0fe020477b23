/*
 * Downloads the updates instead of reporting them. checkUpdate gets the update list and trims it
 * to what storage allows. It then arranges a download for each remaining app and returns an empty
 * Bundle.
 */
package com.xiaomi.appuniverse.data.marketcall

import android.os.Bundle
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.model.UpdateFailRecord
import com.xiaomi.appuniverse.ui.InstallChecker
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.SettingsUtils

class CheckAppsUpdateWithAutoDownload : CheckAppsUpdate() {

    override fun checkUpdate(packageCheckList: List<String>, ref: String?): Bundle
    {
        val result = Bundle()
        val updateAppList = getUpdateAppList(packageCheckList, ref)
        val downloadAppList = ArrayList<AppInfo>()
        generateDownloadAppList(updateAppList, downloadAppList)
        executeDownload(downloadAppList)
        return result
    }

    /**
     * Greedy fit in list order: each app is kept only if the whole list so far still fits. With A,
     * B, C where A fits but A+B does not, B is dropped and C is tested with A.
     */
    private fun generateDownloadAppList(updateAppList: List<AppInfo>, downloadAppList: ArrayList<AppInfo>) {
        for (appInfo in updateAppList) {
            downloadAppList!!.add(appInfo)
            if (!AutoUpdateManager.getManager().isStorageSpaceEnough(downloadAppList)) {
                downloadAppList!!.remove(appInfo)
                Log.toDisk.w(TAG, "[CheckUpdate] skip app " + appInfo.displayName + " for no enough space")
                // The fail record is written only when no earlier app fitted, leaving the list
                // empty after this removal.
                if (downloadAppList!!.isEmpty()) {
                    UpdateFailRecord.update(appInfo.appId, 16)
                }
            }
        }
    }

    private fun executeDownload(downloadAppList: ArrayList<AppInfo>) {
        for (appInfo in downloadAppList) {
            Log.d(TAG, "check apps update and install:" + appInfo.packageName)
            var downloadInfo = DownloadInstallInfo.get(appInfo.packageName)
            // Avoids duplicating a running download: a new one is arranged only when there is
            // none, the previous finished, or it paused for storage.
            if (downloadInfo == null || downloadInfo.isFinished || downloadInfo.isPausedForStorage) {
                val refInfo = RefInfo("localAutoUpdateOta", -1)
                refInfo.addExtraParam("ext_apm_updateSource", "unknown")
                // hide_download is added only while Wi-Fi auto-update is off; the other control
                // params are the same for every app.
                if (!SettingsUtils.shouldAutoUpdateViaWifi()) {
                    refInfo.addControlParam("marketClientControlParam_hide_download", true)
                }
                refInfo.addControlParam("marketClientControlParam_auto_download", true)
                refInfo.addControlParam("marketClientControlParam_force_update", true)
                refInfo.addControlParam("marketClientControlParam_force_update_when_playing_music", false)
                refInfo.addControlParam("marketClientControlParam_download_wifi_only", true)
                InstallChecker.arrangeDownload(appInfo, refInfo)
            }
        }
    }

    companion object {
        const val TAG = "CheckAppsUpdateWithAutoDownload"
    }

}
