/*
 * Stores a persisted flag saying the merged update setting was written, and writes the Wi-Fi
 * auto-update choice alongside it.
 */
package com.xiaomi.appuniverse.business_core.update.self

import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.SettingsUtils

class SelfUpdate {
    companion object {
        const val PREF_HAS_MERGE_UPDATE_SETTING = "prefHasMergeUpdateSetting"

        fun hasMerge(): Boolean {
            return PrefUtils.getBoolean(PREF_HAS_MERGE_UPDATE_SETTING, false)
        }

        fun setMergeUpdateSetting(autoUpdate: Boolean) {
            // The flag is set to true whatever autoUpdate is, so hasMerge reports that this call
            // ran, not the chosen value.
            PrefUtils.setBoolean(PREF_HAS_MERGE_UPDATE_SETTING, true)
            SettingsUtils.setAutoUpdateViaWifi(autoUpdate)
        }
    }
}
