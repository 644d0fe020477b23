/*
 * Shows an immersive inflow page for one short-play series and lets the user switch to another
 * series from a bottom dialog. initPageData fills the series fields from the
 * ShortPlayCollectionData in the fragment arguments. getRequestParams then sends only playletName
 * with the base parameters, and setVideoCollectionTitle builds the header text from the stored
 * data. Tapping the collection area reads the playlet of the visible feed item, logs a click and
 * opens BottomDialogFragment with a copy whose position is -1. A ShortPlayInfo posted on the event
 * bus replaces every series field and the stored data, then reloads the page with "first_load".
 */
package com.xiaomi.appuniverse.business_ui.main.homeV2

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.ShortPlayCollectionData
import com.xiaomi.appuniverse.common.component.feedvideo.BaseVideoFeedView
import com.xiaomi.appuniverse.common.component.feedvideo.BottomDialogFragment
import com.xiaomi.appuniverse.common.network.connection.Parameter

import java.util.HashMap

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NativeShortPlayInflowFragment : BaseNativeInflowFragment() {
    companion object {
        private const val TAG = "HomeVideoInflowFragment"
        /**
         * Item name returned by getCollectionItemName and also sent with the click event from the
         * collection button.
         */
        private const val COLLECTION_BTN = "series_collection_btn"
    }

    private var playletName: String? = null;
    private var minaAppName: String? = null;
    private var minaAppPackageName: String? = null;
    private var videoNumber: Int? = null;
    private var id: String? = null;
    /**
     * Source of the title and of the analytics fields. It stays null until initPageData finds it
     * in the arguments or onVideoSetClick builds it; while null, the title uses the update string
     * and the tag reads "null_null".
     */
    private var shortPlayCollectionData: ShortPlayCollectionData? = null;

    override fun getCollectionItemName(): String {
        return COLLECTION_BTN
    }

    override fun getContentType(): String {
        return "immersion"
    }

    /**
     * Values here are read from shortPlayCollectionData, which onVideoSetClick replaces with the
     * chosen series.
     */
    override fun trackEvent(event: String, itemName: String) {
        val refInfo = pageRefInfo
        val map = HashMap<String, Any?>()
        map["item_name"] = itemName
        map["item_type"] = "button"
        // Joins id and playletName with an underscore, so id "42" and name "A" give "42_A".
        map["collection_tag"] = "${shortPlayCollectionData?.id}_${shortPlayCollectionData?.playletName}"
        map["content_show_type"] = "immersion"
        map["content_id"] = shortPlayCollectionData?.id
        map["package_name"] = shortPlayCollectionData?.minaAppPackageName
        OneTrackAnalyticUtils.trackEvent(event, map, refInfo)
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.fragment_video_inflow_page
    }

    override fun setVideoCollectionTitle() {
        val setUpdateInfoTv: TextView? = this.setUpdateInfoTv
        if (setUpdateInfoTv != null) {
            setUpdateInfoTv.text = appendCollectionTitle()
        }
    }

    private fun appendCollectionTitle(): String {
        // Only an explicit true picks the finished-series string. False and a null flag both pick
        // the update string, and each string is formatted with playletName then latestNumber.
        var title = if (shortPlayCollectionData?.isPlayletFinish == true) {
            AppGlobals.getContext().getString(
                R.string.short_play_set_end,
                shortPlayCollectionData?.playletName,
                shortPlayCollectionData?.latestNumber
            )
        }else {
            AppGlobals.getContext().getString(
                R.string.short_play_set_update,
                shortPlayCollectionData?.playletName,
                shortPlayCollectionData?.latestNumber
            )
        }
        return title
    }
    override fun initPageData() {
        // Runs only when arguments exist. The loose fields copy the parcelable's values, which
        // getRequestParams reads and onVideoSetClick later overwrites.
        arguments?.let { bundle ->
            type = bundle.getInt("videoInflowType")
            shortPlayCollectionData =  bundle.getParcelable("shortPlayCollectionData")
            playletName = shortPlayCollectionData?.playletName
            minaAppName = shortPlayCollectionData?.minaAppName
            minaAppPackageName = shortPlayCollectionData?.minaAppPackageName
            videoNumber = shortPlayCollectionData?.videoNumber
            id = shortPlayCollectionData?.id
            // A missing parcelable or a null position yields item position 0.
            itemPosition = shortPlayCollectionData?.position ?: 0
        }
    }


    override fun getRequestParams(): MutableMap<String, Any> {
        val params = Parameter.getBaseParametersForH5ToNative(this)
        // playletName is the only key added here, taken from initPageData or from the latest
        // onVideoSetClick.
        params["playletName"] = playletName
        return params
    }

    override fun initCollectionButtonEvent() {
        val constraintLayout = videoCollectionImmersion
        if (constraintLayout != null) {
            constraintLayout.setOnClickListener {
                // The dialog data comes from the visible item's own playlet info, not from
                // shortPlayCollectionData. A click does nothing when no current feed view or
                // playlet is found.
                val playlet = getItemVideoAppInfo()?.playletInfo
                if (playlet != null) {
                    trackEvent("click", COLLECTION_BTN)
                    BottomDialogFragment.showBottomDialog(
                        requireContext(), ShortPlayCollectionData(
                            playlet.minaAppName,
                            playlet.minaAppPackageName,
                            playlet.playletName,
                            playlet.videoNumber,
                            playlet.id,
                            position = -1,
                            playlet.isPlayletFinish,
                            playlet.latestNumber
                        )
                    )
                }
            }
        }
    }

    /**
     * Returns the data of the view that getCurrentView reports for the list's layout manager. It
     * is null when the list, its layout manager or a BaseVideoFeedView is absent.
     */
    private fun getItemVideoAppInfo(): AppInfoNative? {
        var currItemAppInfoNative: AppInfoNative? = null
        val recyclerViewLayoutManager: RecyclerView.LayoutManager? = recyclerView?.layoutManager
        if (recyclerViewLayoutManager != null) {
            val currView: View? = getCurrentView(recyclerViewLayoutManager)
            if (currView is BaseVideoFeedView) {
                currItemAppInfoNative = currView.appInfoNative
            }
        }
        return currItemAppInfoNative
    }

    /**
     * Event payload for switching series. Its fields are passed to ShortPlayCollectionData in
     * onVideoSetClick in the same order they are declared here.
     */
    class ShortPlayInfo(
        var minaAppName: String? = null,
        var minaAppPackageName: String? = null,
        var playletName: String? = null,
        var videoNumber: Int? = null,
        var id: String? = null,
        var position: Int? = 0,
        var isPlayletFinish: Boolean? = null,
        var latestNumber: Int? = null
    )

    /**
     * EventBus delivers this on the main thread, so the field writes and the reload run on the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVideoSetClick(shortPlayInfo: ShortPlayInfo) {
        playletName = shortPlayInfo.playletName
        minaAppName = shortPlayInfo.minaAppName
        minaAppPackageName = shortPlayInfo.minaAppPackageName
        videoNumber = shortPlayInfo.videoNumber
        id = shortPlayInfo.id
        /**
         * A null position sets itemPosition to 0, while the rebuilt ShortPlayCollectionData keeps
         * the null.
         */
        itemPosition = shortPlayInfo.position ?: 0
        shortPlayCollectionData = ShortPlayCollectionData(
            minaAppName, minaAppPackageName, playletName, videoNumber, id, shortPlayInfo.position,
            shortPlayInfo.isPlayletFinish, shortPlayInfo.latestNumber
        )
        refreshPage("first_load")
    }
}
