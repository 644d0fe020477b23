/*
 * Decides whether a download may use speed install, in two stages.
 * supportSpeedInstallBeforeRequest combines the sdcardfs state with local settings and RefInfo
 * flags. supportSpeedInstallAfterRequest then adds checks on the server-returned
 * DownloadInstallInfo.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.install

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.compat.PackageInstallerCompat
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.SettingsUtils

/**
 * 秒装相关工具类
 */
object SpeedInstallUtils {

    /**
     * 判断某个状态下应用是否是可秒装
     */
    private fun supportSpeedInstall(refInfo: RefInfo): Boolean {
        // Every condition must hold. The preference counts as true when unset, and auto-update or
        // hide-download references are excluded.
        return PrefUtils.getBoolean("pref_speed_install_permission", true)
                && PackageInstallerCompat.isSpeedInstallSupportedV2()
                && SettingsUtils.shouldDeleteInstalledPackage()
                && !MarketUtils.isXSpace()
                && !refInfo.isAutoUpdate
                && !refInfo.getControlParamAsBoolean("marketClientControlParam_hide_download")
    }

    /**
     * 请求服务端下发之后，判断某个应用是否可以被秒装
     */
    fun supportSpeedInstallAfterRequest(downloadInstallInfo: DownloadInstallInfo): Boolean {
        // Requires session install, exactly one split, and a size strictly above the threshold in
        // MiB; a threshold of 50 needs more than 52,428,800 bytes. Delta updates pass only when
        // config allows them.
        return supportSpeedInstallBeforeRequest(downloadInstallInfo.refInfo) && downloadInstallInfo.useSessionInstall()
                && downloadInstallInfo.splitCount == 1
                && (ClientConfig.get().isDeltaUpdateUseSpeedInstall || !downloadInstallInfo.isDeltaUpdate()) // 增量更新仅在配置允许时使用秒装
                && downloadInstallInfo.downloadSize > ClientConfig.get().useSpeedInstallThresholdSize * 1024 * 1024
    }

    /**
     * 请求之前，是否可以使用秒装
     */
    fun supportSpeedInstallBeforeRequest(refInfo: RefInfo) : Boolean {
        val hasDaemon = Client.isSdcardFsEnable() // 此条件决定是否无法秒装，进而决定上报对应无法秒装的原因
        val supportSpeedInstall = supportSpeedInstall(refInfo)   // 其他条件决定是否可以秒装

        // Null uses only the other conditions, true always yields false, and false yields
        // supportSpeedInstall.
        if (hasDaemon == null) {
            // 无此条件时只需要判断其他条件
            return supportSpeedInstall
        }

        // The reason is recorded only when sdcardfs alone blocks speed install.
        if(hasDaemon && supportSpeedInstall) {
            // 上报其他条件支持秒装但因 sdcardfs 开启而无法秒装的情况
            refInfo.addLocalOneTrackParams("speed_install_nonsupport_reason", 1)
        }

        return !hasDaemon && supportSpeedInstall
    }

}
