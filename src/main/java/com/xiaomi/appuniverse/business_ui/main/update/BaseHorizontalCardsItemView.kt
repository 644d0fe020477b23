/*
 * Horizontal card item that shows a video with a cover and forwards playback to its
 * PlayerViewWithCover. Inflation wires the player, sets the shadow paint for dark mode and
 * attaches a press-scale touch effect. Each bind rebuilds a size config through the subclass's
 * createConfig, fills in cover video info once per data object, and sizes the inner app icon from
 * that config. IPlayable calls go to the player. Starting requires the view to be VISIBLE, and a
 * play position requires the card to be fully on screen with the player agreeing.
 */
package com.xiaomi.appuniverse.business_ui.main.update

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.handleDebugInfo
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.player.PlayerViewWithCover
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UriUtils

import miuix.animation.Folme

abstract class BaseHorizontalCardsItemView(context: Context, attrs: AttributeSet?) :
    BaseCardsItemView(context, attrs), IPlayable {

    /**
     * Recreated on every bind, so adjustViewSize works only after updateViewContent has run at
     * least once; before that, the lateinit access throws.
     */
    private lateinit var itemConfig: UpdateVideoItemConfig
    lateinit var rootView: RelativeLayout
    lateinit var playerViewWithCover: PlayerViewWithCover

    override fun onFinishInflate() {
        Trace.beginSection("BaseHorizontalCardsItemView.onFinishInflate")
        super.onFinishInflate()
        rootView = findViewById(R.id.featured_item_view)
        playerViewWithCover = findViewById(R.id.covered_player)
        // Lets the player call back to this card as its parent playable.
        playerViewWithCover.parentPlayable = this
        // -0x1 is the ARGB int for opaque white, used when dark mode is off.
        shadowLayout.setPaintDefaultColor(if (Client.isEnableDarkMode()) Color.BLACK else -0x1)
        shadowLayout.setShadowShown(false)
        // Set up by posting to the main thread; a press scales the shadow layout to 0.97 with a
        // transparent tint.
        ThreadUtils.runOnMainThread {
            Folme.useAt(*arrayOfNulls<View>(0)).touch().let {
                it.setTint(Color.TRANSPARENT)
                it.setScale(0.97f)
                it.handleTouchOf(shadowLayout)
            }
        }
        Trace.endSection()
    }

    override fun updateViewContent(appInfo: AppInfo?) {
        Trace.beginSection("BaseHorizontalCardsItemView.updateViewContent")
        super.updateViewContent(appInfo)
        playerViewWithCover.handleDebugInfo(appInfoNative)
        // The config must exist before bindViewData, which reads the cover and icon sizes from it.
        itemConfig = createConfig(appInfoNative.nativeItemUiConfig)
        bindViewData(iNativeContext, appInfoNative)
        Trace.endSection()
    }

    abstract fun createConfig(nativeItemUiConfig: ComponentUiConfig?): UpdateVideoItemConfig

    /**
     * 加载数据
     */
    private fun bindViewData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: AppInfoNative
    ) {
        // Cover info is built only when absent and is stored on the data, so rebinding the same
        // object reuses it; a null thumbnail falls back to host.
        if (data.appVideoInfoWithCover == null) {
            val thumbnails = data.thumbnail ?: data.host
            val imageUrl: String =
                UriUtils.getImageUrl(thumbnails, data.bannerPic, itemConfig.getVideoCoverWidth(), itemConfig.getVideoCoverHeight(), 80)
            data.appVideoInfoWithCover = AppVideoInfoWithCover(
                data.videoUrl, data.showVideo, imageUrl
            )
        }
        playerViewWithCover.onBindData(iNativeContext, data, 0)
        appItemView.setAppIconSize(itemConfig.getIconSize())
    }

    override fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?) {
        itemConfig.adjustViewSize(count, position, nativeItemUiConfig)
    }


    override fun isSuitablePositionToPlay(): Boolean {
        val rect = Rect()
        // The visible rectangle must be at least the view's full width and height, so a partly
        // clipped card is never a play position.
        return if (getGlobalVisibleRect(rect) && rect.width() >= width && rect.height() >= height) {
            playerViewWithCover.isSuitablePositionToPlay()
        } else false
    }

    override fun handleScroll() {
        // Uses the IPlayable default rather than a superclass version.
        super<IPlayable>.handleScroll()
    }

    override fun startOrResume() {
        if (visibility == VISIBLE) {
            playerViewWithCover.startOrResume()
        }
    }

    override fun pause() {
        playerViewWithCover.pause()
    }

    override fun release() {
        playerViewWithCover.release()
    }

    override fun isPlaying(): Boolean {
        return playerViewWithCover.isPlaying()
    }

    override fun shouldAutoPlay(): Boolean {
        return playerViewWithCover.shouldAutoPlay()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // On detach, playback pauses unless the card still passes the full-visibility check.
        if (!isSuitablePositionToPlay()) {
            pause()
        }
    }
}
