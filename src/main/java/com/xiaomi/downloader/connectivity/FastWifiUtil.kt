package com.xiaomi.downloader.connectivity

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.xiaomi.downloader.SuperDownload

/**
 * Link speed (Mbps) from which a Wi-Fi connection counts as fast.
 */
private const val FAST_WIFI_LINK_SPEED = 1000

/**
 * ScanResult.WIFI_STANDARD_11BE (Wi-Fi 7), named on API 33 and later.
 */
private const val WIFI_STANDARD_11BE = 8

/**
 * The fast-Wi-Fi toast is shown at most once per process.
 */
@Volatile
private var fastWifiToastShown = false

@Suppress("DEPRECATION")
private fun wifiConnectionInfo() = (SuperDownload.context?.applicationContext
    ?.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.connectionInfo
    ?.takeIf { it.networkId != -1 }

private fun isWifi7(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
    return wifiConnectionInfo()?.wifiStandard == WIFI_STANDARD_11BE
}

/**
 * True on a Wi-Fi 7 connection or on a Wi-Fi link of at least 1000 Mbps.
 */
fun supportFastWifiDownload(): Boolean {
    val info = wifiConnectionInfo() ?: return false
    return isWifi7() || info.linkSpeed >= FAST_WIFI_LINK_SPEED
}

fun shouldPopupOnWifi7(): Boolean = !fastWifiToastShown && isWifi7()

/**
 * True when a download is running over fast Wi-Fi and the toast has not been shown yet.
 */
fun fastWifiDwnldshouldPopup(): Boolean =
    !fastWifiToastShown && SuperDownload.inited && SuperDownload.getDownloadingTaskCount() > 0 && supportFastWifiDownload()

fun showFastWifiToast(text: String) {
    val context = SuperDownload.context ?: return
    fastWifiToastShown = true
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
