/*
 * Opens a reverse-ad page from a deep link. onCreate parses the intent URI into adUriInfo, records
 * the ad id in the cache, and may start prefetching the ad data. It then builds a full-screen
 * container and adds a fragment that carries the ad id. If launching fails the activity finishes;
 * otherwise it sends a tracking event with the creation time. adUriInfo must be set before
 * preRequest and launchPage, and rootView before launchPage.
 */
package com.xiaomi.appuniverse.reverse_ad.page

import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.reverse_ad.NativeReverseAdViewModel
import com.xiaomi.appuniverse.reverse_ad.cache.ReverseAdCacheDataManager
import com.xiaomi.appuniverse.reverse_ad.data.NativeReverseAdUriInfo
import com.xiaomi.appuniverse.reverse_ad.data.ReverseAdTrackInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.inflate.MarketLayoutInflater
import kotlinx.coroutines.launch

@PageSettings(
    needCheckUpdate = false,
    pageTag = "nativeReverseAd",
    needShowAppInstallNotification = true
)
class NativeReverseAdActivity : BaseActivity() {
    /**
     * Assigned in onCreate; its generated id is the container that launchPage adds the fragment
     * to.
     */
    private lateinit var rootView: View
    private lateinit var adUriInfo: NativeReverseAdUriInfo

    companion object {
        private const val TAG = "NativeReverseAdActivity"

        private const val TRACK_ITEM_NAME = "ReverseAdPage"
    }

    private fun createReverseAdFragment(): NativeReverseAdFragment {
        return NativeReverseAdFragment().apply {
            arguments = Bundle().apply {
                // The fragment receives the ad id under the key "identifier"; a null reverseAdId
                // is passed on as null.
                putString("identifier", adUriInfo.reverseAdId)
            }
        }
    }

    private fun getLayoutRootView(): FrameLayout {
        return FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // A fresh id is needed because the fragment transaction targets the container by id.
            id = View.generateViewId()
        }
    }

    private fun launchPage(): Boolean {
        try {
            // An invalid scheme makes onCreate finish the activity without adding a fragment.
            if (adUriInfo.isValidScheme().not()) {
                return false
            }

            createReverseAdFragment().also { fragment ->
                supportFragmentManager
                    .beginTransaction()
                    .add(rootView.id, fragment, "native.reverse.ad")
                    .commit()
            }

            return true
        } catch (e: Exception) {
            Log.i(TAG, "launchPage error=${e.message}")
            return false
        }
    }

    private fun parseUriInfo() {
        val data: Uri? = intent.data
        adUriInfo = NativeReverseAdUriInfo(data).apply {
            // A missing id is recorded in the cache as an empty string.
            ReverseAdCacheDataManager.setLaunchReverseAdId(reverseAdId ?: "")
        }
    }

    private fun preRequest() {
        // Prefetching happens only when the URI is both valid and an active-page URI; otherwise
        // this returns without loading anything.
        if (adUriInfo.isValid().not()) {
            return
        }

        if (adUriInfo.isActivePageUri().not()) {
            return
        }

        // Load the ad data ahead of the fragment, in the activity's own coroutine scope
        adUriInfo.reverseAdId?.let { identifier ->
            launch {
                NativeReverseAdViewModel.preRequestReverseAdData(this@NativeReverseAdActivity, identifier)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Recorded first, so the tracked duration also covers URI parsing, prefetch start and base
        // setup.
        ReverseAdTrackInfo.recordActivityCreateBeginTime()

        parseUriInfo()

        preRequest()

        // Runs before super.onCreate, so the inflater factory is in place before base setup.
        MarketLayoutInflater.setMarketInflaterFactoryIfNeed(this)
        super.onCreate(savedInstanceState)

        rootView = getLayoutRootView()
        setContentView(rootView)

        if (!launchPage()) {
            Log.i(TAG, "open ReverseAd failed")
            finish()
            return
        }

        // Reached only after a successful launch, so failed launches send no tracking event.
        trackActivityCreate(ReverseAdTrackInfo.activityCreatedBeginTime)
    }

    override fun trackActivityCreate(startRecordTime: Long) {
        // For example, a begin time of 1000 ms and a current elapsedRealtime of 1180 ms give a
        // duration of 180 ms.
        ReverseAdTrackInfo.activityCreatedDuration = SystemClock.elapsedRealtime() - startRecordTime
        OneTrackRequestUtil.trackRequestEventAsync(HashMap<String, Any?>().apply {
            put("item_name", TRACK_ITEM_NAME)
            put("launch_ref", mPageRef)
            put("launch_source_package", sourcePackage)
            put("request_type", "deeplink_request")
            put("request_result", "open_activity_page")
            put("duration", ReverseAdTrackInfo.activityCreatedDuration)
        })
    }
}
