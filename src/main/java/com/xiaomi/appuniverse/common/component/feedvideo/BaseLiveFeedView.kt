/*
 * Abstract live-stream feed cell that forwards playback control to a PlayerViewForVideoFeed child.
 * The child is looked up in onFinishInflate, so inflation must finish before any playback call or
 * bind. onBindData keeps the bound AppInfoNative and its live video info, and builds an
 * AppVideoInfoWithCover from the live URL, live flag and live cover before passing the bean on to
 * the player. Exposure reporting tags the bean's ref info with item_type "live".
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.compat.ViewCompat
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.VideoFeedInfo
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.player.PlayerViewForVideoFeed
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 直播流中的直播视频的封装
 */
abstract class BaseLiveFeedView constructor(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs), IPlayable, IBindable, IAnalyticInterface {
    companion object {
        const val TAG = "BaseVideoFeedView"
    }

    protected var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    protected lateinit var appInfoNative: AppInfoNative
    lateinit var playerView: PlayerViewForVideoFeed

    override fun startOrResume() {
        playerView.startOrResume()
    }

    override fun pause() {
        playerView.pause()
    }

    override fun release() {
        playerView.release()
    }

    override fun isSuitablePositionToPlay(): Boolean {
        // Returns false at once when no video info has been bound or its liveUrl is null or empty;
        // only then are visibility and the player's own position check consulted.
        return videoInfo?.liveUrl.isNullOrEmpty().not() && ViewCompat.isVisibleToUser(this) && playerView.isSuitablePositionToPlay()
    }

    override fun shouldAutoPlay(): Boolean {
        return super.shouldAutoPlay()
    }

    override fun handleScroll() {
        super.handleScroll()
    }

    override fun isPlaying(): Boolean {
        return playerView.isPlaying()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        playerView = findViewById(R.id.covered_player)
    }

    /**
     * Replaced only when a bound bean carries video info, so binding a bean without it keeps the
     * previous value.
     */
    private var videoInfo: VideoFeedInfo? = null

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Rebinding a bean equal to the current one returns early, so the cover info is not
        // rebuilt and the player is not bound again.
        if (this::appInfoNative.isInitialized && data == appInfoNative) {
            return
        }
        this.iNativeContext = iNativeContext
        // Throws ClassCastException when the bean is not an AppInfoNative.
        appInfoNative = data as AppInfoNative
        appInfoNative.videoInfo?.let {
            videoInfo = it
            appInfoNative.appVideoInfoWithCover =
                AppVideoInfoWithCover(it.liveUrl, it.needShowLive(), it.liveCover)
        }
        playerView.onBindData(iNativeContext, appInfoNative, position)
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        val result = ArrayList<AnalyticParams>()
        // Skips reporting only when the caller says the view is not completely visible and the
        // player itself is not completely visible; either one alone is enough to report.
        if (!isCompleteVisible && !UIUtils.isViewCompleteVisible(playerView)) {
            return result
        }
        // Throws if called before the first onBindData, because appInfoNative is lateinit.
        val refInfo = this.appInfoNative.itemRefInfo
        // Writes the tag into the bean's own ref info on every exposure.
        refInfo.addLocalOneTrackParams("item_type", "live")
        NativeAnalyticUtils.createItemParams(refInfo, isFromStatisticsToParent = true)
            ?.let {
                result.add(it)
            }
        return result
    }
}
