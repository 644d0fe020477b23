/*
 * A short-play video feed card. On bind, it takes the playlet info from the bound bean and shows
 * the abstract with an episode-count prefix. It builds the video and cover info that the player
 * binds to, and shows a collection entry only for multi-video albums. The nested
 * PlayletNodeContentView gets the same bean and is resumed before the player. Tracking parameters
 * come from the bound playlet and position; they are sent with the collection button's expose and
 * click events and are attached to itemRefInfo on every resume.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.PlayletFeedInfo
import com.xiaomi.appuniverse.common.component.componentbeans.ShortPlayCollectionData
import com.xiaomi.appuniverse.ui.BaseFragment

class PlayletFeedNormal(context: Context, attrs: AttributeSet?) : BaseVideoFeedView(context, attrs) {
    private var playletNodeContentView: PlayletNodeContentView? = null
    private var videoCollection: View? = null
    private var collectionInfoTv: TextView? = null
    private var playletInfo: PlayletFeedInfo? = null
    /**
     * Position from the last bind, reported as card_position.
     */
    private var mPosition: Int? = 0

    override fun onFinishInflate() {
        super.onFinishInflate()
        playletNodeContentView = findViewById(R.id.drama_node_content_view)
        videoCollection = findViewById(R.id.video_collection)
        collectionInfoTv = findViewById(R.id.set_update_info)
    }

    /**
     * When playletInfo is null, the text, player and collection entry are left as they were. The
     * node content view and the click listener are still bound.
     */
    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean,
        position: Int
    ) {
        super.onBindData(iNativeContext, data, position)
        this.mPosition = position
        appInfoNative.playletInfo?.let { playletInfo ->
            this.playletInfo = playletInfo
            // The formatted episode-count string plus " | " is prefixed to the abstract before
            // both are passed, with 1000, to initExpandedTextView.
            val extraStr: String = "${AppGlobals.getContext().getString(R.string.short_play_num, playletInfo.videoNumber)} | "
            initExpandedTextView(
                extraStr + playletInfo.playletAbstract,
                1000
            )
            initPlayerView(iNativeContext, position)
            initVideoCollectionView()
        }
        playletNodeContentView?.onBindData(iNativeContext, appInfoNative)
        initCollectionButtonEvent()
    }

    /**
     * Returns true only when the host is a NativeFeedFragment that reports itself selected and the
     * video info asks to show video. Any other host yields false.
     */
    override fun isSuitablePositionToPlay(): Boolean {
        val uiContext = iNativeContext?.uiContext
        val isSelected = if (uiContext != null && uiContext is NativeFeedFragment) {
            uiContext.getIsSelected()
        } else {
            false
        }
        return appInfoNative.appVideoInfoWithCover?.needShowVideo() == true && isSelected
    }

    /**
     * Replaces appVideoInfoWithCover on the shared bean with one built from the playlet before the
     * player binds. isSuitablePositionToPlay reads this same field.
     */
    private fun initPlayerView(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        position: Int
    ) {
        playletInfo?.let { info ->
            appInfoNative.appVideoInfoWithCover = AppVideoInfoWithCover(
                videoUrl = info.videoUrl,
                showVideo = info.needShowVideo(),
                coverUrl = info.image
            )
            playerView.onBindData(iNativeContext, appInfoNative, position)
        }
    }

    /**
     * Only album type MULTIPLE_VIDEO shows the entry, and each bind that shows it sends one expose
     * event. Example: playletName X and videoNumber 3 give the label " 合集·X的第3集".
     */
    private fun initVideoCollectionView() {
        playletInfo?.let { feedInfo ->
            val albumType = feedInfo.albumType
            if (albumType != MULTIPLE_VIDEO) {
                videoCollection?.visibility = GONE
                return
            }
            videoCollection?.visibility = VISIBLE
            trackCollectionButtonEvent("expose")
            videoProgressBar?.setTargetClickView(videoCollection)
            val sb = StringBuilder().apply {
                append(" 合集·")
                append(feedInfo.playletName)
                append("的第")
                append(feedInfo.videoNumber)
                append("集")
            }
            val collectionInfo = sb.toString()
            collectionInfoTv?.text = collectionInfo
        }
    }

    /**
     * A click builds collection data with albumType forced to 0, tracks the click and opens the
     * bottom dialog. Nothing happens if no playlet was bound.
     */
    private fun initCollectionButtonEvent() {
        videoCollection?.setOnClickListener {
            playletInfo?.let { feedInfo ->
                val shortPlayCollectionData = ShortPlayCollectionData(
                    minaAppName = feedInfo.minaAppName,
                    minaAppPackageName = feedInfo.minaAppPackageName,
                    playletName = feedInfo.playletName,
                    videoNumber = feedInfo.videoNumber,
                    id = feedInfo.id,
                    albumType = 0,
                    isPlayletFinish = feedInfo.isPlayletFinish,
                    latestNumber = feedInfo.latestNumber
                )
                trackCollectionButtonEvent("click")
                BottomDialogFragment.showBottomDialog(context, shortPlayCollectionData)
            }
        }
    }

    /**
     * Only "expose" and "click" send events; any other value sends nothing.
     */
    private fun trackCollectionButtonEvent(event: String) {
        val itemRefInfo = appInfoNative.itemRefInfo
        val attrs = getOneTrackParams()
        attrs["item_type"] = "button"
        attrs["item_name"] = SERIES_COLLECTION_BTN
        when(event) {
            "expose" -> OneTrackAnalyticUtils.trackEvent(
                "expose",
                attrs,
                itemRefInfo
            )
            "click" -> OneTrackAnalyticUtils.trackEvent(
                "click",
                attrs,
                itemRefInfo
            )
        }
    }

    /**
     * Resumes the node view's delayed swap, then attaches the current tracking parameters to
     * itemRefInfo before the base resume runs.
     */
    override fun startOrResume() {
        playletNodeContentView?.startOrResume()
        val itemRefInfo = appInfoNative.itemRefInfo
        itemRefInfo.addLocalOneTrackParams(getOneTrackParams())
        super.startOrResume()
    }

    /**
     * Returns an empty map when there is no playlet info, so button events then carry only their
     * own fields. Example collection_tag: id 7 and name X give "7_X".
     */
    private fun getOneTrackParams(): HashMap<String, Any?> {
        val attrs = HashMap<String, Any?>()
        val playletInfo = appInfoNative.playletInfo
        if (playletInfo != null) {
            attrs["content_show_type"] = "normal"
            attrs["collection_tag"] =
                "${playletInfo.id}_${playletInfo.playletName}"
            attrs["card_position"] = mPosition
        }
        return attrs
    }

    companion object {
        private const val SERIES_COLLECTION_BTN = "series_collection_btn"

        /**
         * 短剧合集
         */
        const val MULTIPLE_VIDEO = 1

        const val TAG = "PlayletFeedNormal"
    }
}
