/*
 * Chooses which cloud-game button variant to show for a package and maps it to the integer start
 * type passed at launch. getButtonType keeps DEFAULT when play-while-downloading is banned or
 * shouldShowDefaultType holds. Otherwise it picks DOWNLOAD for an uninstalled package, and UPDATE
 * when the local version code is below the known AppInfo's. The speed check returns only Fast on
 * Wi-Fi or Middle otherwise.
 */
package com.xiaomi.appuniverse.ui.cloudgame

import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.data.AutoDownloadManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.speed.SpeedTestManager

/**
 * <p>描述：云游戏类型</p>
 */
object CloudGameTypeUtil {
    private const val SIZE_M = 1024

    enum class StartType(val value: Int) {
        DEFAULT(1),
        DOWNLOAD(2),
        UPDATE(3);
    }

    enum class ButtonType(val value: String) {
        DEFAULT("cloudGame"),
        DOWNLOAD("cloudGame_download"),
        UPDATE("cloudGame_update");
    }

    enum class SpeedType() {
        Default, Slow, Middle, Fast;
    }

        /**
         * 最终按钮类型
         */
    fun getButtonType (packageName: String, isBanPlayWhileDownload: Boolean): ButtonType {
        var buttonType = ButtonType.DEFAULT
        if (isBanPlayWhileDownload) {
            return buttonType
        }
        if (shouldShowDefaultType(packageName)) {
            return buttonType
        }
        if (!isInstalled(packageName)) {
            buttonType = ButtonType.DOWNLOAD
        } else if(needUpdate(packageName)) {
            buttonType = ButtonType.UPDATE
        }
        return buttonType
    }

    /**
     * 启动参数语义
     */
    fun getStartType(buttonType: ButtonType): Int {
        // The mapping is one-to-one: DEFAULT gives 1, DOWNLOAD gives 2 and UPDATE gives 3.
        return when (buttonType) {
            ButtonType.DEFAULT -> StartType.DEFAULT.value
            ButtonType.DOWNLOAD -> StartType.DOWNLOAD.value
            ButtonType.UPDATE -> StartType.UPDATE.value
        }
    }

    fun needUpdate(packageName: String): Boolean {
        val versionCode = LocalAppManager.getManager().getLocalAppVersionCode(packageName)
        // A missing AppInfo gives a target of 0, so an update is reported only if the local
        // version code is below 0.
        return versionCode < (AppInfo.getByPackageName(packageName)?.versionCode ?: 0)
    }

    fun isInstalled(packageName: String): Boolean {
        val packageInfo = PkgUtils.getPackageInfo(packageName, 0)
        return packageInfo != null
    }

    fun getCurrentSpeed(): SpeedType {
        return if (SpeedTestManager.instance.networkTypeWifi()){
            SpeedType.Fast
        } else {
            SpeedType.Middle
        }
    }

    /**
     * Returns true, keeping the plain button, when there is no AppInfo, the experiment is off, the
     * connection is not Fast, or storage cannot fit the app. DOWNLOAD or UPDATE can be chosen only
     * when all of these checks pass.
     */
    private fun shouldShowDefaultType(packageName: String): Boolean {
        val appInfo = AppInfo.getByPackageName(packageName)
        appInfo?.let {
            if (!ExperimentManager.isPlayWhileDownload()) {
                return true
            }
            if (getCurrentSpeed() != SpeedType.Fast) {
                return true
            }
            return !AutoDownloadManager.getManager().isStorageSpaceEnough(mutableListOf(it))
        }
        return true
    }
}
