/*
 * A market call that stores the Wi-Fi auto-update setting from the incoming bundle's
 * "autoUpdateState" flag.
 */
package com.xiaomi.appuniverse.data.marketcall

import android.os.Bundle

import com.xiaomi.appuniverse.util.SettingsUtils

class SetAutoUpdateState : IMarketCall {
    override fun call(callingPackage: String, arg: String?, bundle: Bundle?): Bundle? {
        bundle?.let {
            // A missing key reads as false, which turns the setting off.
            SettingsUtils.setAutoUpdateViaWifi(it.getBoolean("autoUpdateState"))
        }
        // An empty bundle is returned even when no bundle was given.
        return Bundle()
    }
}
