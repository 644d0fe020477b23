/*
 * Decides whether an automatic background update may run now by checking device conditions in a
 * fixed order. getUnmetAutoUpdateCondition returns a short code for the first failed condition, or
 * null when all pass, and canAutoUpdateByConditions turns that into a Boolean. The ExcludeWifi
 * variant runs the same chain without the network check. Thresholds come from ClientConfig, and
 * when several conditions fail, the order decides which code is reported.
 */
package com.xiaomi.appuniverse.util

import com.xiaomi.appuniverse.business_core.update.auto.UpdateLevelManager
import com.xiaomi.appuniverse.business_core.update.huanji.HuanjiManager
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.data.SystemInfoManager
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.receiver.BatteryMonitor

object SilentUpdateUtils {
    private const val TAG = "SilentUpdateUtils"
    /**
     * Codes returned by the getUnmet functions to name the first condition that failed.
     */
    private const val VIOLATE_CHARGE_DEVICES_AND_NO_CHARGE = "chargeDevicesAndNoCharge"
    private const val VIOLATE_HIGH_TEMPERATURE = "highTemp"
    private const val VIOLATE_LOW_BATTERY = "lowBattery"
    private const val VIOLATE_POWER_SAVE_AND_NO_CHARGE = "powerSaveAndNoCharge"
    private const val VIOLATE_SCREEN_STATE_ON = "scrOn"
    private const val VIOLATE_IN_CTS_MODE = "cts"
    private const val VIOLATE_FIRST_INITIAL_DAY = "sysInitTime"
    private const val VIOLATE_NO_WIFI = "noWifi"
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private const val AUTO_UPDATE_DISABLE_TIME_AFTER_SYS_INIT = 24 * 60 * 60 * 1000L

    @JvmStatic
    fun canAutoUpdateByConditions(): Boolean {
        return getUnmetAutoUpdateCondition() == null
    }


    @JvmStatic
    fun canAutoUpdateBySysInitTime(): Boolean {
        val installTime = Client.getInstallTime()
        val currentTime = System.currentTimeMillis()
        // Allowed when the clock reads earlier than the install time, when at least a full day has
        // passed since it, or when HuanjiManager.canAutoUpdateByHuanji allows it. Example: install
        // time 0 and now 3,600,000 gives false unless HuanjiManager allows.
        return currentTime < installTime || (currentTime - installTime) >= AUTO_UPDATE_DISABLE_TIME_AFTER_SYS_INIT || HuanjiManager.canAutoUpdateByHuanji()
    }

    @JvmStatic
    fun isCheckUpdateTest(updateSource: String): Boolean {
        return updateSource == "testCheckUpdate"
    }

    @JvmStatic
    fun isAutoUpdateTest(updateSource: String): Boolean {
        return updateSource == "testAutoUpdate"
    }


    @JvmStatic
    fun canAutoUpdateByBatteryLevel(): Boolean {

        val currentLevel = BatteryMonitor.getPowerLevel()
        // Charging and discharging use separate minimums; e.g. with 20 while charging and 40
        // otherwise, level 30 passes only while charging.
        val criticalLevel = if (BatteryMonitor.isCharging()) {
            ClientConfig.get().autoUpdateBatteryLevelCharging
        } else {
            ClientConfig.get().autoUpdateBatteryLevel
        }

        return currentLevel >= criticalLevel
    }

    @JvmStatic
    fun getUnmetAutoUpdateCondition(): String? {
        // 1. under compatibility test
        return if (Client.isCtsMode()) {
            VIOLATE_IN_CTS_MODE
        } else if (!canAutoUpdateBySysInitTime()) {
            VIOLATE_FIRST_INITIAL_DAY
        } else if (!canAutoUpdateByScreenState()) { // When you are actively using the phone, it is not allowed to update automatically.
            VIOLATE_SCREEN_STATE_ON
        } else if (!ConnectivityManagerCompat.isFreeNetworkConnected()) { // network not satisfied
            VIOLATE_NO_WIFI
        } else if (BatteryMonitor.getTemperature() >= ClientConfig.get().autoUpdateMaxTemperature) {
            VIOLATE_HIGH_TEMPERATURE
        } else if (SystemInfoManager.isPowerSaveAndDischarging()) {
            VIOLATE_POWER_SAVE_AND_NO_CHARGE
        } else if (!SystemInfoManager.isCharging()
            && ClientConfig.get().autoUpdateOnlyWhenChargeDevices
                .contains(Client.getDevice())
        ) {
            // Reached only when the device is not charging and its model is in the configured list
            // of devices that update only while charging.
            VIOLATE_CHARGE_DEVICES_AND_NO_CHARGE
        } else if (!canAutoUpdateByBatteryLevel()) {
            VIOLATE_LOW_BATTERY
        }else {
            null
        }
    }

    /**
     * Same order and codes as getUnmetAutoUpdateCondition minus the free-network check, so it can
     * return null while no such network is connected.
     */
    @JvmStatic
    fun getUnmetAutoUpdateConditionExcludeWifi(): String? {

        // 1. under compatibility test
        return if (Client.isCtsMode()) {
            VIOLATE_IN_CTS_MODE
        } else if (!canAutoUpdateBySysInitTime()) {
            VIOLATE_FIRST_INITIAL_DAY
        } else if (!canAutoUpdateByScreenState()) { // When you are actively using the phone, it is not allowed to update automatically.
            VIOLATE_SCREEN_STATE_ON
        } else if (BatteryMonitor.getTemperature() >= ClientConfig.get().autoUpdateMaxTemperature) {
            VIOLATE_HIGH_TEMPERATURE
        } else if (SystemInfoManager.isPowerSaveAndDischarging()) {
            VIOLATE_POWER_SAVE_AND_NO_CHARGE
        } else if (!SystemInfoManager.isCharging()
            && ClientConfig.get().autoUpdateOnlyWhenChargeDevices
                .contains(Client.getDevice())
        ) {
            VIOLATE_CHARGE_DEVICES_AND_NO_CHARGE
        } else if (!canAutoUpdateByBatteryLevel()) {
            VIOLATE_LOW_BATTERY
        } else {
            null
        }
    }

    @JvmStatic
    fun canAutoUpdateByScreenState(): Boolean {
        // Passes regardless of the screen when UpdateLevelManager has installWhenScreenOn
        // activated; otherwise it passes only when the screen is off.
        return UpdateLevelManager.getManager().isConditionActivated("installWhenScreenOn")
                || SystemInfoManager.isScreenOff()
    }

}
