/*
 * A RelativeLayout base that forwards play control and data binding to a player view. Playback is
 * allowed only when the player is fully on screen, the player itself agrees and the bound item
 * allows video. Start also needs this view to be visible and the hosting feed fragment to be
 * selected. On bind, it builds a video-with-cover descriptor for the item once, hands the item to
 * the player, and installs a callback that stores reported video sizes on the item and supplies
 * its title.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.video

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.main.app_assemble.AppAssembleInfo
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UriUtils

/**
 * Subclasses supply the player view, app info and context through the protected properties.
 * Until they do, every call here is a no-op or returns false.
 */
open class AssembleVideoLayout(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs),
    IPlayable, IBindable {
    protected var playerViewWithCover: PlayerViewForAssemble? = null
    protected var appInfoNative: AppInfoNative? = null
    protected var iNativeContext: INativeFragmentContext<BaseFragment>? = null

    override fun isPlaying(): Boolean {
        return playerViewWithCover?.isPlaying() ?: false
    }

    override fun isSuitablePositionToPlay(): Boolean {
        val rect = Rect()
        // getGlobalVisibleRect fills rect with the on-screen part of the player and returns false
        // when none of it is visible; a null player also gives false.
        val isPlayerViewGlobalVisible = playerViewWithCover?.getGlobalVisibleRect(rect) ?: false
        // Requires the whole player on screen: a 1080x608 player showing only 1080x400 fails. The
        // !! calls are reached only when the player was non-null, because && short-circuits.
        val isPlayerVisibilityForScreen = isPlayerViewGlobalVisible && rect.width() >=
                playerViewWithCover!!.width && rect.height() >= playerViewWithCover!!.height
        val isPlayerViewSuitablePosition =
            isPlayerVisibilityForScreen && (playerViewWithCover?.isSuitablePositionToPlay() ?: false)
        // False when appInfoNative or its assembleInfo is null.
        val isSuitablePositionToPlay = appInfoNative?.let {
            val canShowVideo = it.assembleInfo?.canShowVideo() ?: false
            canShowVideo
        } ?: false
        return isPlayerVisibilityForScreen && isPlayerViewSuitablePosition && isSuitablePositionToPlay
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        Trace.beginSection("AssembleVideoLayout.onBindData")
        // Built only on the first bind; later binds keep the existing descriptor.
        if (appInfoNative?.appVideoInfoWithCover == null) {
            appInfoNative?.let {
                // Prefers the thumbnail host, falling back to host.
                val host = it.thumbnail ?: it.host
                val imageUrl = UriUtils.getImageUrl(host, it.assembleInfo?.videoCover, -1, -1, 80)
                it.appVideoInfoWithCover = AppVideoInfoWithCover(it.assembleInfo?.videoUrl,
                    it.assembleInfo?.canShowVideo() == true, imageUrl)
            }
        }
        appInfoNative?.let { appInfoNative ->
            playerViewWithCover?.onBindData(iNativeContext, appInfoNative, position)
        }

        // Each bind installs a new callback object in place of the previous one.
        playerViewWithCover?.setPlayerViewInterface(object : BasePlayerViewForAssembleInterface {
            override fun onVideoSizeChanged(videoWidth: Int, videoHeight: Int) {
                // Zero sizes are ignored, so the item keeps its last nonzero dimensions.
                if (videoWidth != 0 && videoHeight != 0) {
                    appInfoNative?.assembleInfo?.let {
                        it.videoWidth = videoWidth
                        it.videoHeight = videoHeight
                    }
                }
            }

            override fun getVideoName(): String? {
                return appInfoNative?.assembleInfo?.title
            }
        })
        // Closes the section opened at the start of this method.
        Trace.endSection()
    }

    override fun pause() {
        playerViewWithCover?.pause()
    }

    override fun release() {
        playerViewWithCover?.release()
    }

    override fun startOrResume() {
        // False when there is no context or its UI context is not a NativeFeedFragment.
        val selected = (iNativeContext?.uiContext as? NativeFeedFragment)?.isSelected() ?: false
        // Otherwise the call does nothing; it does not pause a player that is already playing.
        if (visibility == View.VISIBLE && selected) {
            playerViewWithCover?.startOrResume()
        }
    }
}
