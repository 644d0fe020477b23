/*
 * Turns a mini-card JSON response into recommended-app ads on the fragment. Work starts on the
 * main dispatcher and stops early when the data is null, the context is missing, or the activity
 * is finishing. Tracking data is set on the parent layout before the response is parsed off the
 * main thread. Each recommended app is then tagged with the page title and ref before showAds
 * runs.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.ui.detail.RenderingDurationFrameLayout
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.xiaomi.appuniverse.ui.minicard.data.SuperMiniCardAppInfo
import org.json.JSONObject

internal class AppDetailMiniCardResponseCallback(private val fragment: AppDetailMiniCardFragment) :
    (String, JSONObject?) -> Unit {

    companion object {
        private const val TAG = "AppDetailMiniCardFragment"
    }

    /**
     * Only the JSON payload is used, and the string argument is ignored.
     */
    override fun invoke(unused: String, data: JSONObject?) {
        fragment.launch(Dispatchers.Main) {
            if (data == null) return@launch
            val context = fragment.context() ?: return@launch
            // Both finish flags are checked so that no views are touched on an activity that is
            // closing.
            if (context.isFinishCalled || context.isFinishing) return@launch
            try {
                val parentLayout = fragment.requireView()
                    .findViewById<RenderingDurationFrameLayout>(R.id.parentLayout)
                parentLayout.initTrackData(
                    fragment.pageRefInfo,
                    fragment.isFromExternal,
                    fragment.activity?.intent
                )
                // Parsing runs on the Default dispatcher, and a null result ends the coroutine
                // without showing anything.
                val miniCardAppInfo = withContext(Dispatchers.Default) {
                    SuperMiniCardAppInfo().fromResponseV2(data)
                } ?: return@launch
                // No showAds call happens when the response has no recommended-app list.
                miniCardAppInfo.miniCardRecAppDetails?.let { recApps ->
                    recApps.forEach {
                        it.recAppInfo.addExtParam("page_title", fragment.oneTrackPageTitle)
                        it.recAppInfo.setOneTrackRef(fragment.oneTrackRef)
                    }
                    fragment.showAds(recApps, miniCardAppInfo.adType)
                }
            } catch (e: Exception) {
                // Errors go to ExceptionUtils and then to the log, so a bad response does not
                // crash the coroutine here.
                ExceptionUtils.throwExceptionIfDebug(e)
                Log.e(TAG, "handleResponseData error: ${e.message}")
            }
        }
    }
}
