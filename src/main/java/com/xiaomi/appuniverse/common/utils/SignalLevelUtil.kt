/*
 * Reports the active network type and a signal level as a pair, or null. Wi-Fi is rated 0 to 4 by
 * WifiManager.calculateSignalLevel with 5 levels. Mobile data is rated only on Android Q and
 * later, from 0 to 5, using the dBm of the first LTE or NR cell and the RSRP thresholds. Both
 * return -1 when the level cannot be read.
 */
package com.xiaomi.appuniverse.common.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.CellSignalStrength
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils

object SignalLevelUtil {
    private val TAG = SignalLevelUtil::class.java.simpleName

    private const val NET_TYPE_WIFI = "wifi"
    private const val NET_TYPE_MOBILE = "mobile"

    // Number of levels used when calculating the wifi signal level.
    private const val WIFI_SIGNAL_LEVEL_NUM = 5

    /**
     * Signal strength levels for mobile data.
     */
    private const val STRENGTH_NONE = 0
    private const val STRENGTH_POOR = 1
    private const val STRENGTH_MODERATE = 2
    private const val STRENGTH_GOOD = 3
    private const val STRENGTH_GREAT = 4
    private const val STRENGTH_EXCELLENT = 5
    private const val STRENGTH_DEFAULT = -1

    /**
     * Valid LTE RSRP range in dBm.
     */
    private const val MAX_LTE_RSRP = -44
    private const val MIN_LTE_RSRP = -140

    /**
     * Lenient RSRP thresholds, from excellent down to poor.
     */
    private val RSRP_LENIENT = arrayListOf(-102, -110, -115, -125, -140)

    private fun getMobileDataSignalLevel(): Int {
        var signalLevel = STRENGTH_DEFAULT
        val telephonyManager: TelephonyManager? =
            AppGlobals.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        if (telephonyManager != null) {
            // Any exception here is logged and leaves the level at -1.
            try {
                val signalStrength: SignalStrength? = telephonyManager.getSignalStrength()
                if (signalStrength == null) {
                    Log.d(TAG, "signalStrength is null")
                } else {
                    val cellSignalStrengths: List<CellSignalStrength> = signalStrength.getCellSignalStrengths()
                    // Once a SignalStrength exists the result starts at 0, so a list with no LTE
                    // or NR cell reports no signal rather than -1.
                    signalLevel = STRENGTH_NONE

                    for (strength in cellSignalStrengths) {
                        // Only the first LTE or NR entry counts, and NR values are binned with the
                        // same thresholds as LTE.
                        if (strength is CellSignalStrengthLte
                            || strength is CellSignalStrengthNr
                        ) {
                            signalLevel = getRsrpBin(strength.getDbm())
                            break
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "signalStrength found an error: $e")
            }
        }
        return signalLevel

    }

    /**
     * Values outside -140 to -44 dBm give 0. Example: -108 is below -102 but at least -110, so it
     * yields 4, and -140 yields 1.
     */
    private fun getRsrpBin(lteRsrp: Int): Int {

        var rsrpLevel: Int = STRENGTH_NONE
        if (lteRsrp in MIN_LTE_RSRP..MAX_LTE_RSRP) {
            rsrpLevel = when {
                lteRsrp >= RSRP_LENIENT[0] -> STRENGTH_EXCELLENT
                lteRsrp >= RSRP_LENIENT[1] -> STRENGTH_GREAT
                lteRsrp >= RSRP_LENIENT[2] -> STRENGTH_GOOD
                lteRsrp >= RSRP_LENIENT[3] -> STRENGTH_MODERATE
                lteRsrp >= RSRP_LENIENT[4] -> STRENGTH_POOR
                else -> STRENGTH_NONE
            }
        }
        return rsrpLevel
    }


    private fun getWifiSignalLevel(): Int {
        val wifiManager: WifiManager? = MarketUtils.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wifiManager != null) {
            try {
                val currentWifiInfo: WifiInfo? = wifiManager.connectionInfo
                if (currentWifiInfo != null) {
                    // The rssi is mapped into 5 levels, 0 to 4. Any exception is swallowed and -1
                    // is returned.
                    return WifiManager.calculateSignalLevel(
                        currentWifiInfo.rssi,
                        WIFI_SIGNAL_LEVEL_NUM
                    )
                }
            } catch (e: Exception) {

            }
        }
        return -1
    }

    public fun getSignalLevel(): Pair<String, Int>? {
        val connectivityManager: ConnectivityManager? = MarketUtils.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager?.activeNetworkInfo
        var result: Pair<String, Int>? = null
        // Null when there is no active or connected network, or for network types other than Wi-Fi
        // and mobile.
        if (activeNetwork != null && activeNetwork.isConnected) {
            when (activeNetwork.type) {
                ConnectivityManager.TYPE_WIFI -> {
                    result = Pair(NET_TYPE_WIFI, getWifiSignalLevel())
                }
                ConnectivityManager.TYPE_MOBILE -> {
                    // SignalStrength.getCellSignalStrengths needs API 29, so older devices on
                    // mobile data get null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        result = Pair(NET_TYPE_MOBILE, getMobileDataSignalLevel())
                    }
                }

            }
        }
        return result
    }

}
