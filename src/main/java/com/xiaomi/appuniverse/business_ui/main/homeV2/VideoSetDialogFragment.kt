/*
 * Shows a video collection dialog by overriding hooks of BaseSetDialogFragment. Its page data
 * comes from the "videoCollectionData" argument, and that data's albumType decides the title
 * suffix and the analytics content type. Request parameters, expose tracking and click tracking
 * all read the same parcelable, so while it is null they are skipped or fall back to empty or
 * "null" values. The sub-category sent to the server depends on the base's isFirstLoad flag: the
 * argument's value is used first, and after that the chosen filter term.
 */
package com.xiaomi.appuniverse.business_ui.main.homeV2

import android.os.Bundle
import android.view.View
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.view.filterword.TermsSelectionView
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.componentbeans.VideoCollectionData
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.model.RefInfo
import java.util.HashMap

class VideoSetDialogFragment : BaseSetDialogFragment() {
    private var videoCollectionData: VideoCollectionData? = null

    override fun getFragmentLayoutId(): Int {
        return R.layout.video_set_dialog_layout
    }

    override fun initPageData() {
        arguments?.let {
            // Stays null when the argument is missing, which makes the title, tracking and request
            // parameters below fall back.
            videoCollectionData = it.getParcelable("videoCollectionData")
        }
    }

    /*init ui*/
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        collectionTitle?.text = when (videoCollectionData?.albumType) {
            // For example, displayName "Foo" yields "Foo  合集", with two spaces before the suffix.
            // An unknown or null albumType leaves the title empty.
            SINGLE_COLLECTION -> "${videoCollectionData?.displayName}  合集"
            NEW_GAME_COLLECTION -> "${AppGlobals.getContext().resources.getString(R.string.new_game_set)}  合集"
            else -> ""
        }
    }

    override fun trackDialogExpose() {
        val params: MutableMap<String, Any?> = HashMap()
        videoCollectionData?.let {
            params["item_type"] = "dialog"
            params["item_name"] = VIDEO_COLLECTION_DIALOG
            params["content_id"] = it.contentId
            // Joins content id and sub-category with an underscore, so 12 and "all" give "12_all".
            params["collection_tag"] = "${it.contentId}_${it.subCategory}"
            params["content_show_type"] = getContentType()
            params["show_type"] = it.showType
            params["package_name"] = it.packageName
            OneTrackAnalyticUtils.trackEvent("expose", params, pageRefInfo)
        }
    }

    /**
     * Maps SINGLE_COLLECTION and NEW_GAME_COLLECTION to fixed tags and anything else, including
     * null, to an empty string. VideoSetHelper.getContentType applies the same mapping.
     */
    private fun getContentType(): String? {
        return when (videoCollectionData?.albumType) {
            SINGLE_COLLECTION -> "single_game_collection"
            NEW_GAME_COLLECTION -> "new_game_collection"
            else -> ""
        }
    }

    private fun getContentShowType(): String? {
        return when (videoCollectionData?.albumType) {
            SINGLE_COLLECTION -> "single_game_collection"
            NEW_GAME_COLLECTION -> "new_game_collection"
            else -> ""
        }
    }

    override fun trackTermsSelectionClick(term: TermsSelectionView.Term?) {
        val params = getOneTrackParams()
        params["item_name"] = term?.text ?: ""
        // A null contentId or term text prints as "null" inside the template, so a null id with
        // term "x" gives "null_x".
        params["collection_tag"] = "${videoCollectionData?.contentId}_${term?.text}"
        OneTrackAnalyticUtils.trackEvent("click", params, pageRefInfo)
    }

    override fun getCurrentSubCategory(): String? {
        return when {
            // On the first load the argument's sub-category wins, with "全部" when it is null.
            // Afterwards the last selected term is used, else the first term, so videoSetTermList
            // must not be empty by then.
            isFirstLoad -> videoCollectionData?.subCategory ?: "全部"
            else -> lastSelectedTerm?.text ?: videoSetTermList[0].text
        }
    }

    /**
     * Fields are added only when collection data exists. The subCategory value follows
     * getCurrentSubCategory, so it changes once isFirstLoad turns false.
     */
    override fun getRequestParams() = Parameter.getBaseParametersForH5ToNative(this).apply {
        videoCollectionData?.let {
            put("id", it.contentId)
            put("packageName", it.packageName)
            put("albumType", it.albumType)
            put("subCategory", getCurrentSubCategory())
            put("appId", it.appId)
        }
    }

    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo("native_market_feature_pro", -1L)
    }

    override fun getOneTrackParams(): HashMap<String, Any?> {
        return HashMap<String, Any?>().apply {
            this["item_type"] = "filter"
            this["show_type"] = "terms_selection"
            this["package_name"] = videoCollectionData?.packageName
            this["content_show_type"] = getContentShowType()
        }
    }

    override fun getPageRequestApi(): String {
        return "featuredV5/videoAlbum"
    }

    override fun getContentIdPosition(): Int {
        // forEachIndexed is inline, so return exits the method with the first index whose item
        // equals contentId; no match falls through to -1.
        videoContentList.forEachIndexed { position, any ->
            if (any == videoCollectionData?.contentId) {
                return position
            }
        }
        return -1
    }

    companion object {
        private const val TAG = "VideoSetDialogFragment"
        /**
         * albumType values matched by the title, the tracking mappings and VideoSetHelper.
         */
        const val SINGLE_COLLECTION = 1
        const val NEW_GAME_COLLECTION = 2
        const val DEFAULT_INDEX = 0
        private const val VIDEO_COLLECTION_DIALOG = "game_collection_dialog"
    }
}
