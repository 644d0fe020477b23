/*
 * Shows a short-play collection as a dialog page by giving the base dialog fragment its layout,
 * load-more style, request endpoint and parameters. initPageData reads the collection from the
 * arguments into shortPlayCollectionData. The title, the request's playletName, the selected-item
 * position and every analytics event are built from that field, so each sees null until
 * initPageData has stored it. Filter-term clicks and the dialog exposure are reported through
 * OneTrack with the page's RefInfo.
 */
package com.xiaomi.appuniverse.business_ui.main.homeV2

import android.os.Bundle
import android.view.View
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.view.filterword.TermsSelectionView
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.componentbeans.ShortPlayCollectionData
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.view.NativeLoadMoreView
import com.xiaomi.appuniverse.model.RefInfo

class ShortPlaySetDialogFragment : BaseSetDialogFragment() {
    /**
     * Filled from the "shortPlayCollectionData" argument; stays null when the arguments or that
     * key are missing.
     */
    private var shortPlayCollectionData: ShortPlayCollectionData? = null

    companion object {
        private const val TAG = "ShortPlaySetDialogFragment"
        private const val SERIES_COLLECTION_DIALOG = "game_collection_dialog"
    }

    /**
     * Uses the finished-series string when isPlayletFinish is true, and the updating-series string
     * otherwise, including when it is null. Both strings are formatted with the playlet name and
     * latest number.
     */
    private fun appendCollectionTitle(): String {
        return if (shortPlayCollectionData?.isPlayletFinish == true) {
            AppGlobals.getContext().getString(
                R.string.short_play_set_end,
                shortPlayCollectionData?.playletName,
                shortPlayCollectionData?.latestNumber
            )
        } else {
            AppGlobals.getContext().getString(
                R.string.short_play_set_update,
                shortPlayCollectionData?.playletName,
                shortPlayCollectionData?.latestNumber
            )
        }
    }

    override fun getLoadMoreType(): NativeLoadMoreView.LoadMoreType {
        return NativeLoadMoreView.LoadMoreType.SHORT_PLAY_SET_TYPE
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.video_set_dialog_layout
    }

    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo("native_market_series_collection", -1L)
    }

    override fun getCurrentSubCategory(): String? {
        return null
    }

    override fun getPageRequestApi(): String {
        return "featuredV5/playletVideoAlbum"
    }

    override fun initPageData() {
        arguments?.let {
            shortPlayCollectionData =
                it.getParcelable("shortPlayCollectionData")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        collectionTitle?.text = appendCollectionTitle()
    }

    override fun trackTermsSelectionClick(term: TermsSelectionView.Term?) {
        val params = getOneTrackParams()
        // The map comes fresh from getOneTrackParams, so these keys never reach other events. A
        // null term gives an empty item_name but the text "null" in collection_tag: id 42 with
        // term "1-30" gives "42_1-30", and with no term gives "42_null".
        params["item_name"] = term?.text ?: ""
        params["collection_tag"] =
            shortPlayCollectionData?.id.toString() + "_" + term?.text
        OneTrackAnalyticUtils.trackEvent(
            "click",
            params,
            pageRefInfo
        )
    }

    override fun getRequestParams(): MutableMap<String, Any> {
        val params = Parameter.getBaseParametersForH5ToNative(this)
        // playletName is added only when collection data exists; otherwise only the base
        // H5-to-native parameters are sent.
        if (shortPlayCollectionData != null) {
            params["playletName"] = shortPlayCollectionData?.playletName
        }
        return params
    }

    override fun getOneTrackParams(): HashMap<String, Any?> {
        val params = hashMapOf<String, Any?>()
        params["item_type"] = "filter"
        params["show_type"] = "terms_selection"
        params["package_name"] =
            shortPlayCollectionData?.minaAppPackageName
        params["content_show_type"] = "collection"
        return params
    }

    override fun trackDialogExpose() {
        val params = hashMapOf<String, Any?>()
        // Nothing is reported without collection data. collection_tag joins id and name, e.g. id
        // 42 and name "X" give "42_X".
        shortPlayCollectionData?.let {
            params["item_type"] = "dialog"
            params["item_name"] = SERIES_COLLECTION_DIALOG
            params["content_id"] = it.id
            params["collection_tag"] = "${it.id}_${it.playletName}"
            params["content_show_type"] = "collection"
            params["package_name"] = it.minaAppPackageName
            OneTrackAnalyticUtils.trackEvent(
                "expose",
                params,
                pageRefInfo
            )
        }
    }

    /**
     * Linear scan for the first entry equal to the collection id. For example, list [7, 42, 9]
     * with id 42 returns 1, and an id not in the list returns -1.
     */
    override fun getContentIdPosition(): Int {
        shortPlayContentList.forEachIndexed { index, contentId ->
            if (contentId == shortPlayCollectionData?.id) {
                return index
            }
        }
        return -1
    }
}
