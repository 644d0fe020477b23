/*
 * Tracks the ids of ad apps exposed on the search guide screen in a bounded deque of up to eight
 * ids, oldest first and newest last. The deque is saved as a comma-joined preference string and
 * restored when the lazy singleton is first built. afterExposure chooses the handler by fragment
 * type: search guide items feed the deque, and assemble items go to that fragment's own handler.
 * It then marks every params entry as exposed.
 */
package com.xiaomi.appuniverse.common.utils

import com.xiaomi.appuniverse.business_ui.main.app_assemble.NativeAppAssembleFragment
import com.xiaomi.appuniverse.business_ui.search.NativeSearchGuideFragment
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.TextUtils

import java.util.concurrent.LinkedBlockingDeque

class ExposureAppIdManager {
    companion object {
        private const val MAX_DEQUE_LENGTH = 8
        private const val TAG = "ExposureAppIdManager"

        @JvmStatic
        val manager: ExposureAppIdManager by lazy {
            ExposureAppIdManager()
        }
    }

    /**
     * Holds ids in exposure order, oldest at the head; LinkedBlockingDeque lets threads add and
     * remove without extra locking.
     */
    private val searchGuideExposureIdsDeque = LinkedBlockingDeque<String>()

    /**
     * Splitting on commas reverses the joinToString(",") in getPreviousAppIdsStr, so the saved
     * order comes back unchanged.
     */
    constructor() {
        // Restore the ad app ids exposed in earlier sessions
        val previousAppIdsStr = PrefUtils.getString("search_entry_expose_apps", "")
        if (!TextUtils.isEmpty(previousAppIdsStr)) {
            val list = previousAppIdsStr.split(",")
            searchGuideExposureIdsDeque.addAll(list)
            Log.d(TAG, "list = $list")
        }
    }

    /**
     * Records only entries whose "ad" value parses to 1; a value that is not numeric makes
     * parseInt throw NumberFormatException.
     */
    private fun handleSearchGuideAppExposure(appParamsList: List<AnalyticParams>?) {
        appParamsList.let {
            it?.forEach { params ->
                val adValue = params.get("ad")

                adValue?.let { ad ->
                    if (Integer.parseInt(ad) == 1) {
                        var appId = params.get("appId")
                        if (TextUtils.isEmpty(appId)) {
                            appId = params.get("id")
                        }
                        if (TextUtils.isEmpty(appId)) {
                            Log.w(TAG, "id is empty")
                            return@forEach
                        }
                        appId?.let {
                            // Removing the id first moves a repeated id to the newest end instead
                            // of storing it twice.
                            searchGuideExposureIdsDeque.remove(it)
                            // With eight ids already stored, the oldest is dropped before the new
                            // one is added, so the size stays at eight.
                            if (searchGuideExposureIdsDeque.size == MAX_DEQUE_LENGTH) {
                                searchGuideExposureIdsDeque.removeFirst()
                            }
                            searchGuideExposureIdsDeque.addLast(it)
                        }
                    }
                }
            }
        }
        // The preference is rewritten on every call, even when the list is null or nothing was
        // added.
        PrefUtils.setString("search_entry_expose_apps", getPreviousAppIdsStr())
    }

    fun afterExposure(uiContext: INativeFragmentContext<BaseFragment>, appParamsList: List<AnalyticParams>?) {
        when (uiContext) {
            is NativeSearchGuideFragment -> {
                handleSearchGuideAppExposure(appParamsList)
            }
            is NativeAppAssembleFragment -> {
                uiContext.onAssembleItemExpose(appParamsList)
            }
        }
        // Runs for any fragment type, including fragments that neither branch above matches.
        appParamsList?.forEach {
            it.setExposed(true)
        }
    }

    fun getPreviousAppIdsStr(): String {
        val previousAppIdsString = searchGuideExposureIdsDeque.joinToString(",")
        Log.d(TAG, "PreviousAppIdsStr = $previousAppIdsString")
        return previousAppIdsString
    }
}
