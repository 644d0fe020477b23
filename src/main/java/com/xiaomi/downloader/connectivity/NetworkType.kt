package com.xiaomi.downloader.connectivity

import android.content.Context
import android.net.ConnectivityManager
import com.xiaomi.downloader.SuperDownload

/**
 * The kind of network the device is on, as far as downloads care: none, one billed by volume
 * (metered), or one that is not.
 */
enum class NetworkType {
    NONE,
    METERED,
    UNMETERED;

    companion object {

        @Suppress("DEPRECATION")
        fun current(): NetworkType {
            val connectivityManager = SuperDownload.context
                ?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return NONE
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo == null || !networkInfo.isConnected) return NONE
            return if (connectivityManager.isActiveNetworkMetered) METERED else UNMETERED
        }

        /**
         * A task may download when there is a network and, on a metered one, when it allows that.
         */
        fun allowDownload(allowedOverMetered: Boolean): Boolean = when (current()) {
            NONE -> false
            METERED -> allowedOverMetered
            UNMETERED -> true
        }
    }
}
