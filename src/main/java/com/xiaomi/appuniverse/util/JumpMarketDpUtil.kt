/*
 * Fetches a market deeplink for a package from the server and then either starts a float-card
 * download or opens the link. The request runs on the IO dispatcher through CoroutineRepository.
 * When detailStyle is 5, a MarketDownloadRecord is cached and MarketSdkManager downloads by the
 * link; any other style opens the link with an ACTION_VIEW intent. Both AppInfo entry points go
 * through one private helper, and the package-name overload repeats the same flow. Every call
 * returns at once, and failures are only logged.
 */
package com.xiaomi.appuniverse.util

import android.content.Intent
import android.net.Uri
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.utils.MarketSdkManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.MarketDownloadRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class JumpMarketDpUtil {
    companion object {
        const val TAG = "JumpMarketDpUtil"
        
        /**
         * Does the same as handleWebOpenMarketDp; both delegate to the shared helper unchanged.
         */
        @JvmStatic
        fun handleOpenMarketDp(
            appInfo: AppInfo,
            detailStyle: Int,
        ) {
            startDownloadOrOpenDeeplink(appInfo, detailStyle)
        }

        /**
         * Uses the same request and branch as the shared helper, but has no AppInfo, so nothing is
         * written back to the caller.
         */
        @JvmStatic
        fun handleOpenMarketDp(
            packageName: String,
            detailStyle: Int,
        ) {
            // Launches in a fresh scope, so the caller returns before the request is made and sees
            // no result.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val parameter = Parameter.getBaseParameters()
                    parameter["package"] = packageName
                    parameter["detailStyle"] = detailStyle
                    val response = CoroutineRepository.getMarketDeeplinkResponse(parameter)
                    // The deeplink is the response's data field, and it is used as-is in both
                    // branches.
                    val deeplink = response.optString("data")
                    // Style 5 stores the package-to-link pair before the download starts, so the
                    // record is written even if the download call throws.
                    if (detailStyle == 5) {
                        val record = MarketDownloadRecord()
                        record.packageName = packageName
                        record.marketDownloadDp = deeplink
                        record.cache()
                        val marketSdkManager = MarketSdkManager(context = AppGlobals.getContext())
                        marketSdkManager.downloadByFloatCard(deeplink)
                    } else {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(deeplink)
                        // Assigning flags replaces any set earlier, so CLEAR_TOP is the only flag
                        // on the intent.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        ActivityUtil.tryStartActivityWithCurrActivity(intent)
                    }
                } catch (e: Exception) {
                    // Exceptions from the request, the parsing or the start of the activity end
                    // here, so callers get no error signal.
                    Log.e(TAG, e)
                }
            }
        }
        
        @JvmStatic
        fun handleWebOpenMarketDp(
            appInfo: AppInfo,
            detailStyle: Int,
        ) {
            startDownloadOrOpenDeeplink(appInfo, detailStyle)
        }
        
        /**
         * Shared by both AppInfo overloads.
         */
        @JvmStatic
        private fun startDownloadOrOpenDeeplink(appInfo: AppInfo, detailStyle: Int) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val parameter = Parameter.getBaseParameters()
                    parameter["package"] = appInfo.packageName
                    parameter["detailStyle"] = detailStyle
                    val response = CoroutineRepository.getMarketDeeplinkResponse(parameter)
                    val deeplink = response.optString("data")
                    if (detailStyle == 5) {
                        // Writes the link back into the caller's AppInfo from the IO thread; the
                        // record below then reads that same value.
                        appInfo.marketDp = deeplink
                        val record = MarketDownloadRecord()
                        record.packageName = appInfo.packageName
                        record.marketDownloadDp = appInfo.marketDp
                        record.cache()
                        val marketSdkManager = MarketSdkManager(context = AppGlobals.getContext())
                        marketSdkManager.downloadByFloatCard(deeplink)
                    } else {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(deeplink)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        ActivityUtil.tryStartActivityWithCurrActivity(intent)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, e)
                }
            }
        }
    }
}
