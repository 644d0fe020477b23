/*
 * Asks the server for experiment and user data using the base request parameters, then copies each
 * field of the reply into shared analytics state. That state is held in AppCommonParams and saved
 * to preferences. The steps run in a fixed order, and the same base parameters are reused for the
 * last request, getActiveAppForWindow. Any exception stops the remaining steps and is only logged,
 * so values written by earlier steps are kept.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams.Companion.AppCommonParams
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.TextUtils
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.fetchExpIdCoroutine() {
    try {
        val baseParams = Parameter.getBaseParameters()
        val result = CoroutineRepository.getExpId(baseParams)
        OneTrackParams.intersectExpId(result)
        OneTrackParams.parseSupportJumpDetailJson(result)

        OneTrackParams.saveClientId(result)

        // The user groups are joined with commas, so ["a","b"] becomes "a,b". A missing or empty
        // array leaves the previous crowd_id unchanged.
        val usergroup = result.optJSONArray("usergroup")
        if (usergroup != null && usergroup.length() > 0) {
            val crowdList: MutableList<String> = ArrayList()
            val numCrowd = usergroup.length()
            for (j in 0 until numCrowd) {
                crowdList.add(usergroup.optString(j))
            }
            AppCommonParams.crowd_id = TextUtils.join(",", crowdList)
            PrefUtils.setString("crowd_id", AppCommonParams.crowd_id)
            Log.i("OneTrackParams", "AppCommonParams.crowd_id = " + AppCommonParams.crowd_id)
        }

        val dctx = result.optString("dctx")
        // optString returns "" when the key is missing, so a reply without "dctx" replaces a
        // stored value with an empty one.
        if (dctx != AppCommonParams.encryptDid) {
            AppCommonParams.encryptDid = dctx
            PrefUtils.setString("encrypt_did", dctx)
        }

        val experimentListStr = result.optString("experimentList")
        // An empty or missing experiment list keeps the current experiments instead of resetting
        // them.
        if (experimentListStr.isNotEmpty()) {
            val experimentList = Moshi.Builder().build().adapter(ExperimentList::class.java)
                .fromJson(experimentListStr)
            ExperimentManager.resetExperimentList(experimentList)
        }

        val phonePrice = result.optString("phonePrice")
        if (!phonePrice.isNullOrEmpty()) {
            AppCommonParams.phone_price = phonePrice
            PrefUtils.setString("phone_price", phonePrice)
            Log.i("OneTrackParams", "AppCommonParams.phonePrice = " + AppCommonParams.phone_price)
        }

        // This is assigned even when the key is missing, in which case optJSONArray sets it to
        // null.
        AppCommonParams.fastWifiDevicesJsonArray = result.optJSONArray("phoneDownloadSpeed")

        OneTrackParams.getActiveAppForWindow(baseParams)
    } catch (e: Exception) {
        Log.e("OneTrackParams", "getExpId error! exception = " + e.message)
    }
}
