/*
 * Binds one-page screen app items, adding video info that is loaded lazily to the single-item app
 * list binding. After the parent binds an item, the binder checks whether the component already
 * holds an AppVideoInfo. If it does not, and the item has a usable video id, package name and
 * display name, it launches a coroutine in uiContext. That coroutine requests the "video" native
 * response on the IO dispatcher and parses it with Moshi. It then caches the result on the
 * component's data and pushes it into the OnePageScreenView. Clicking the left bottom image opens
 * the cached video through an external intent URI.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.view.OnePageScreenView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfo
import com.xiaomi.appuniverse.common.component.componentbeans.OnePageScreenComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.utils.MarketApi
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.TextUtils
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class OnePageScreenBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : SingleItemListAppsBinder(iNativeContext) {
    init {
        addChildClickViewIds(R.id.native_app_item_view, R.id.onepage_app_bottom_leftimg, R.id.onepage_app_bottom_middleimg, R.id.onepage_app_bottom_rightimg)
    }

    private fun fetchAppVideoInfoIfNecessary(view: OnePageScreenView, component: SingleItemListAppsComponent) {
        // The cast throws ClassCastException if the component is not an OnePageScreenComponent,
        // and the !! on the next line throws if it has no data.
        val onePageScreenComponent = component as OnePageScreenComponent
        val onePageScreenData = onePageScreenComponent.data!!
        // The info is cached on the component, so rebinding the same component does not send
        // another request.
        if (onePageScreenData.appVideoInfo != null) return

        val innerData = component.data
        // A null or zero videoId, or an empty package or display name, skips the request entirely.
        if (innerData?.videoId != null
                && innerData.videoId != 0L
                && !TextUtils.isEmpty(innerData.packageName)
                && !TextUtils.isEmpty(innerData.displayName)) {
            (uiContext ?: throw NullPointerException("null cannot be cast to non-null type kotlinx.coroutines.CoroutineScope")).launch(Dispatchers.Main) {
                // A null result leaves the cache empty, so the next bind of this component tries
                // again.
                fetchAppVideoInfo(innerData.videoId!!, innerData.packageName!!, innerData.displayName!!)?.let {
                    onePageScreenComponent.data!!.appVideoInfo = it
                    view.setAppVideoInfo(it)
                }
            }
        }
    }

    /**
     * Builds the request from the base H5-to-native parameters plus videoId, packageName and
     * displayName. It returns the parsed AppVideoInfo, or null when parsing yields null or any
     * step throws.
     */
    private suspend fun fetchAppVideoInfo(vid: Long, pkg: String, title: String) = withContext(Dispatchers.IO) {
        try {
            val params: MutableMap<String, Any?> = Parameter.getBaseParametersForH5ToNative(uiContext)
            params["videoId"] = vid
            params["packageName"] = pkg
            params["displayName"] = title
            val jsonResponse = CoroutineRepository.getNativeResponse("video", params)
            Moshi.Builder().build().adapter(AppVideoInfo::class.java).fromJson(jsonResponse.toString())
        } catch (e: Exception) {
            // The exception goes to ExceptionUtils.throwExceptionIfDebug; if that call returns,
            // the result is null.
            ExceptionUtils.throwExceptionIfDebug(e)
            null
        }
    }

    /**
     * The parent's click handling always runs first. The video is opened only for a non-null,
     * non-zero videoId, a click on the left bottom image, and a view that already holds fetched
     * info.
     */
    override fun onChildClick(holder: BaseViewHolder, view: View, component: SingleItemListAppsComponent, position: Int) {
        super.onChildClick(holder, view, component, position)
        val videoId = component.data?.videoId
        if (videoId != 0L && videoId != null) {
            if (view.id == R.id.onepage_app_bottom_leftimg) {
                val itemView = holder.itemView as OnePageScreenView
                val appVideoInfo = itemView.getAppVideoInfo()
                if (appVideoInfo != null) {
                    // For example, videoUrl V and displayName "A B" give
                    // "intent:V#Intent;action=duokan.intent.action.VIDEO_PLAY;S.mediaTitle=A+B;end".
                    val url = "intent:" + appVideoInfo.videoUrl +
                            "#Intent;action=duokan.intent.action.VIDEO_PLAY;" +
                            "S.mediaTitle=" +
                            URLEncoder.encode(component.data?.displayName) +
                            ";end"
                    MarketApi.loadPage(JSONObject().apply {
                        put("url", url)
                        put("external", true)
                    }, view.context)
                }
            }
        }
    }

    /**
     * The parent binds first, so the view is populated before any video info is requested.
     */
    override fun bindItem(holder: BaseViewHolder, component: SingleItemListAppsComponent) {
        super.bindItem(holder, component)
        fetchAppVideoInfoIfNecessary(holder.itemView as OnePageScreenView, component)
    }
}
