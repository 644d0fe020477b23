/*
 * Shows an immersive inflow page for a game video collection and lets the user open the collection
 * picker. initPageData reads id, position, albumType, subCategory, packageName and appId from the
 * arguments, and getRequestParams sends them with the base parameters. getContentType maps type
 * and albumType to the reported show type. The header title is rebuilt from the visible feed item
 * each time the list's scroll state changes. Tapping the collection area logs a click and opens
 * BottomDialogFragment with the visible item's data, and a VideoInflowInfoData posted on the event
 * bus replaces the stored fields and reloads the page with "first_load".
 */
package com.xiaomi.appuniverse.business_ui.main.homeV2

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.VideoCollectionData
import com.xiaomi.appuniverse.common.component.feedvideo.BaseVideoFeedView
import com.xiaomi.appuniverse.common.component.feedvideo.BottomDialogFragment
import com.xiaomi.appuniverse.common.network.connection.Parameter

import java.util.HashMap

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NativeVideoInflowFragment : BaseNativeInflowFragment() {

    companion object {
        private const val TAG = "HomeVideoInflowFragment"
        /**
         * Sub-category value that setVideoCollectionTitle treats as the default; when subCategory
         * matches it, the sub-category text is left out of the title.
         */
        const val DEFAULT_SUBCATEGORY = "全部"
        private const val COLLECTION_BTN = "game_collection_btn"
    }

    override fun getCollectionItemName(): String {
        return COLLECTION_BTN
    }

    private var displayName: String? = null
    /**
     * Starts as an empty string, and the default in initPageData keeps it empty when the id
     * argument is missing.
     */
    private var contentId: String? = "";
    private var appId: Long? = null;
    private var packageName: String? = null
    private var albumType: Int? = null
    private var subCategory: String? = null

    override fun getContentType(): String {
        val currentType = type
        // Type 0 reports "news_rank", type 1 defers to albumType, and any other type reports
        // "immersion". For example, type 1 with albumType 2 gives "new_game_collection".
        return when (currentType) {
            0 -> "news_rank"
            1 -> getContentShowType()
            else -> "immersion"
        }
    }

    private fun getContentShowType() : String {
        // Any albumType other than 1 or 2, including null and the 0 that a missing argument
        // yields, gives an empty string.
        return when (albumType) {
            1 ->  "single_game_collection"
            2 ->  "new_game_collection"
            else -> ""
        }
    }

    override fun trackEvent(event: String, itemName: String) {
        val refInfo = pageRefInfo
        val map = HashMap<String, Any>()
        // Only the tag and the item fields are sent. For example, contentId "7" and subCategory
        // "RPG" give "7_RPG", and a null sub-category appears as "null".
        map["collection_tag"] = "${contentId}_$subCategory"
        map["item_name"] = itemName
        map["item_type"] = "button"
        OneTrackAnalyticUtils.trackEvent(event, map, refInfo)
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.fragment_video_inflow_page
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Refresh the collection title whenever the scroll state changes
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Runs on every state change, including the settle back to idle, so the title
                // follows whichever item getItemVideoAppInfo reports as current.
                setVideoCollectionTitle()
            }
        })
    }


    override fun setVideoCollectionTitle() {
        val currItemAppInfoNative = getItemVideoAppInfo()
        // When no current feed view is found, the previous title text is left as it is.
        if (currItemAppInfoNative != null) {
            val setUpdateInfoTv = this.setUpdateInfoTv
            if (setUpdateInfoTv != null) {
                // AlbumType 1 puts the item's displayName first and adds subCategory unless it is
                // the default. AlbumType 2 puts the sub-category, or the new_game_set_collection
                // string for the default, before the name. Any other album type sets an empty
                // title.
                val title = when (albumType) {
                    1 -> {
                        if (subCategory == DEFAULT_SUBCATEGORY)
                            "${currItemAppInfoNative.displayName}  合集"
                        else
                            currItemAppInfoNative.displayName + " " + subCategory + "  合集"
                    }

                    2 -> {
                        if (subCategory == DEFAULT_SUBCATEGORY)
                            AppGlobals.getContext().resources.getString(R.string.new_game_set_collection)+ " " + currItemAppInfoNative.displayName
                        else
                            subCategory+" " + currItemAppInfoNative.displayName
                    }

                    else -> {
                        ""
                    }
                }
                setUpdateInfoTv.text = title
            }
        }
    }

    override fun initPageData() {
        arguments?.let { bundle ->
            type = bundle.getInt("videoInflowType")
            contentId = bundle.getString("id", "")
            itemPosition = bundle.getInt("position")
            // Bundle.getInt and getLong return 0 for missing keys, so a missing albumType gives
            // the empty title and content type, and a missing appId becomes 0.
            albumType = bundle.getInt("albumType")
            subCategory = bundle.getString("subCategory")
            packageName = bundle.getString("packageName")
            appId = bundle.getLong("appId")
        }
    }


    override fun getRequestParams(): MutableMap<String, Any> {
        val params = Parameter.getBaseParametersForH5ToNative(this)
        // These values come from initPageData or the latest onVideoSetClick, so the request
        // follows the most recently selected collection.
        params["id"] = contentId
        params["packageName"] = packageName
        params["albumType"] = albumType
        params["subCategory"] = subCategory
        params["appId"] = appId
        return params
    }

    /**
     * 初始化合集按钮点击监听
     */
    override fun initCollectionButtonEvent() {
        val constraintLayout = videoCollectionImmersion
        if (constraintLayout != null) {
            constraintLayout.setOnClickListener {
                // The dialog data is taken from the visible item, with album type and video id
                // read through its optional videoInfo. No dialog opens when no current feed view
                // is found.
                val appInfo = getItemVideoAppInfo()
                if (appInfo != null) {
                    trackEvent("click", COLLECTION_BTN)
                    BottomDialogFragment.showBottomDialog(
                        requireContext(),
                        VideoCollectionData(
                            appInfo.id,
                            appInfo.packageName,
                            appInfo.videoInfo?.albumType,
                            appInfo.currentSubCategory,
                            appInfo.displayName,
                            appInfo.showType,
                            appInfo.videoInfo?.id
                        )
                    )
                }
            }
        }
    }

    /**
     * 获取当前视频信息
     */
    private fun getItemVideoAppInfo(): AppInfoNative? {
        // Asks FeedbackManager's getCurrentView for the list's current view. The result is null
        // when the list, its layout manager or a BaseVideoFeedView is missing.
        var currItemAppInfoNative: AppInfoNative? = null
        val recyclerViewLayoutManager: RecyclerView.LayoutManager? = recyclerView?.layoutManager
        if (recyclerViewLayoutManager != null) {
            val currView: View? =
                FeedbackManager.getManager().getCurrentView(recyclerViewLayoutManager)
            if (currView is BaseVideoFeedView) {
                currItemAppInfoNative = currView.appInfoNative
            }
        }
        return currItemAppInfoNative
    }

    /**
     * Event payload naming the collection to switch to. Its showType is not copied by
     * onVideoSetClick.
     */
    class VideoInflowInfoData(
        var appId: Long? = null,
        var packageName: String? = null,
        var albumType: Int? = null,
        var subCategory: String? = null,
        var displayName: String? = null,
        var showType: String? = null,
        var contentId: String? = null,
        var position: Int? = 0
    )

    /**
     * EventBus delivers this on the main thread. It overwrites every field used by
     * getRequestParams before reloading, and a null position becomes item 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVideoSetClick(videoInflowInfoData: VideoInflowInfoData) {
        appId = videoInflowInfoData.appId
        packageName = videoInflowInfoData.packageName
        albumType = videoInflowInfoData.albumType
        subCategory = videoInflowInfoData.subCategory
        displayName = videoInflowInfoData.displayName
        contentId = videoInflowInfoData.contentId
        itemPosition = videoInflowInfoData.position ?: 0
        refreshPage("first_load")
    }
}
