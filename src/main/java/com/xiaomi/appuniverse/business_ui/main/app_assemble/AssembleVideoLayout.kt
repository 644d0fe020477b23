/*
 * A LinearLayout that forwards IPlayable calls to an optional PlayerViewForAssemble that
 * subclasses assign. Each forwarded call does nothing while playerViewWithCover is null. On bind,
 * it fills in an AppInfoNative's video info from its assemble info and passes the bean on to the
 * player. startOrResume relies on the fragment context stored during onBindData, so playback
 * cannot start before a bind.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.main.app_assemble.video.PlayerViewForAssemble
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
 * @desc 集锦组件中的共享的头视频Layout
 */
open class AssembleVideoLayout(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), IPlayable, IBindable {
    /**
     * 供子类继承使用
     */
    protected var playerViewWithCover: PlayerViewForAssemble? = null

    private var appInfoNative: AppInfoNative? = null

    private var iNativeContext: INativeFragmentContext<BaseFragment>? = null

    override fun isPlaying(): Boolean {
        return playerViewWithCover?.isPlaying() ?: false
    }

    /**
     * Returns true only when the player view is fully on screen and the player itself agrees. For
     * example, a 1080×608 view clipped to a 1080×500 visible rect fails the height check.
     */
    override fun isSuitablePositionToPlay(): Boolean {
        val visibleRect = Rect()
        return playerViewWithCover?.let { playerViewWithCover ->
            playerViewWithCover.getGlobalVisibleRect(visibleRect) &&
                    visibleRect.width() >= playerViewWithCover.width &&
                    visibleRect.height() >= playerViewWithCover.height && playerViewWithCover.isSuitablePositionToPlay()
        } ?: false
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        Trace.beginSection("AssembleVideoLayout.onBindData")
        if (data is AppInfoNative) {
            appInfoNative = data

            this.iNativeContext = iNativeContext
            // The video info is stored on the bean itself, so rebinding the same bean reuses it
            // instead of rebuilding it.
            if (appInfoNative?.appVideoInfoWithCover == null) {
                appInfoNative?.let {
                    // thumbnail is preferred over host as the first argument to getImageUrl.
                    val page = if (it.thumbnail != null) it.thumbnail else it.host
                    val videoCoverUrl = UriUtils.getImageUrl(
                        page,
                        it.assembleInfo?.videoCover,
                        context.resources.getDimensionPixelSize(R.dimen.px_1080),
                        resources.getDimensionPixelSize(R.dimen.px_608),
                        80
                    )

                    it.appVideoInfoWithCover =
                        AppVideoInfoWithCover(
                            it.assembleInfo?.videoUrl,
                            true, videoCoverUrl
                        )
                }
            }
            appInfoNative?.let {
                playerViewWithCover?.onBindData(iNativeContext, it, position)
            }

            Trace.endSection()
        }
    }

    override fun pause() {
        playerViewWithCover?.pause()
    }

    override fun release() {
        playerViewWithCover?.release()
    }

    override fun startOrResume() {
        // Playback starts only when this layout is visible and its context is a selected
        // NativeFeedFragment. Any other context counts as unselected, as does having no context
        // before binding.
        val uiSelected = (iNativeContext?.uiContext as? NativeFeedFragment)?.isSelected() ?: false
        if (visibility == View.VISIBLE && uiSelected) {
            playerViewWithCover?.startOrResume()
        }
    }
}
