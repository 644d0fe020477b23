/*
 * Replies with the current auto-update-via-Wi-Fi setting as the boolean result, ignoring caller,
 * arg and bundle.
 */
package com.xiaomi.appuniverse.data.marketcall

import android.os.Bundle
import com.xiaomi.appuniverse.util.SettingsUtils

class CheckAutoUpdateState : IMarketCall {

    override fun call(callingPackage: String?, arg: String?, bundle: Bundle?): Bundle
    {
        val result = Bundle()
        result.putBoolean("result", SettingsUtils.shouldAutoUpdateViaWifi())
        return result
    }

}
