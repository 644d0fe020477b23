/*
 * Cloud config item that holds a debugMode flag. getDebugMode falls back to false when configs or
 * its debugMode is null. enableDebugMode reads the item from CloudConfig.get() and also returns
 * false when the item is absent.
 */
package com.xiaomi.appuniverse.model

import com.google.gson.annotations.SerializedName
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfig
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfigItem

class DebugModeConfig: CloudConfigItem<DebugModeConfig.Config>() {
    data class Config(@SerializedName("debugMode")val debugMode: Boolean?)
    fun getDebugMode(): Boolean {
        return configs?.debugMode ?: false
    }
    companion object {
        fun enableDebugMode(): Boolean {
            return CloudConfig.get().debugModeConfig?.getDebugMode() ?: false
        }
    }
}
