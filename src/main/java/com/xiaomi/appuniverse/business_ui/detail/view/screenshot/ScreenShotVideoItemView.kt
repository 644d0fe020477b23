/*
 * Shows one video item in a detail page's screenshot strip and passes every playback call through
 * to the inner PlayerViewWithCover. The lateinit views are looked up in onFinishInflate, so that
 * step must run before binding, theming or any playback call. onBindData stores the
 * DetailVideoAndScreenshot bean, gives it a position string and tracking parameters, and binds the
 * player. It then applies the fragment's theme.
 */
package com.xiaomi.appuniverse.business_ui.detail.view.screenshot

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.player.PlayerViewWithCover
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.TextUtils

class ScreenShotVideoItemView constructor(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs), IPlayable, IBindable, ISimpleAnalyticInterface {

    /**
     * Looked up by R.id.screenShotVideo in onFinishInflate; it only receives the theme background
     * color.
     */
    private lateinit var screenShotVideo: ScreenShotVideoItemView
    private lateinit var screenShotData: DetailVideoAndScreenshot
    private lateinit var playerViewWithCover: PlayerViewWithCover
    private lateinit var contentView: ShadowLayout
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    /**
     * When backgroundColor is empty nothing changes, so the paint set in onFinishInflate stays
     * (black in dark mode, white otherwise).
     */
    override fun adaptTheme(themeConfig: ThemeConfig) {
        if (!TextUtils.isEmpty(themeConfig.backgroundColor)) {
            val backGroundColor = ColorUtils.stringToColorInt(themeConfig.backgroundColor)
            contentView.setPaintDefaultColor(backGroundColor)
            screenShotVideo.setBackgroundColor(backGroundColor)
        }
    }

    // Null until the layout has been inflated
    fun getPlayerViewWithCover(): PlayerViewWithCover? =
        if (this::playerViewWithCover.isInitialized) playerViewWithCover else null

    /**
     * Throws if called before onBindData, because screenShotData is lateinit.
     */
    override fun getItemRefInfoInterface(): DetailVideoAndScreenshot =
        screenShotData

    override fun isPlaying(): Boolean = playerViewWithCover.isPlaying()

    /**
     * The inner player must agree, and this view's visible width on screen must exceed a tenth of
     * the player's width. For example, a 1000 px wide player needs more than 100 px showing.
     */
    override fun isSuitablePositionToPlay(): Boolean {
        val globalRect = Rect()
        getGlobalVisibleRect(globalRect)
        return playerViewWithCover.isSuitablePositionToPlay()
                && globalRect.width() > playerViewWithCover.width * 0.1
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Any other bean type makes this cast throw.
        screenShotData = (data as DetailVideoAndScreenshot)
        this.iNativeContext = iNativeContext
        // For example, componentType "detail" and ordinal 2 give "detail.video_2".
        val posStr = "${data.componentType}.video_${screenShotData.ordinal}"
        screenShotData.pos = posStr
        // The same string is added to refInfo only when refInfo is not null.
        screenShotData.refInfo?.addPos(posStr, false)
        screenShotData.initItemPosition(position)

        // A missing detailNodeCardConfig makes the online_state and subscribe_type values null.
        screenShotData.itemRefInfo.addLocalOneTrackParams("item_position", position)
        screenShotData.itemRefInfo.addLocalOneTrackParams("online_state", screenShotData.detailNodeCardConfig?.isOnline)
        screenShotData.itemRefInfo.addLocalOneTrackParams("subscribe_type", screenShotData.detailNodeCardConfig?.type)
        screenShotData.itemRefInfo.addLocalOneTrackParams("asset_serve_id", screenShotData.assetId)
        // The player is made visible before it is bound, so its bind works on a visible view.
        playerViewWithCover.visibility = View.VISIBLE
        playerViewWithCover.onBindData(iNativeContext, screenShotData, position)

        // Without a theme config, the dark or light default from onFinishInflate is kept.
        iNativeContext.themeConfig?.also {
            adaptTheme(it)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        screenShotVideo = findViewById(R.id.screenShotVideo)
        playerViewWithCover = findViewById(R.id.covered_player)
        // Registers this item as the player's parent playable.
        playerViewWithCover.parentPlayable = this
        contentView = findViewById(R.id.content_view)
        contentView.setPaintDefaultColor(if (Client.isEnableDarkMode()) Color.BLACK else Color.WHITE)
    }

    override fun pause() {
        playerViewWithCover.pause()
    }

    override fun release() {
        playerViewWithCover.release()
    }

    override fun shouldAutoPlay(): Boolean = playerViewWithCover.shouldAutoPlay()

    override fun startOrResume() {
        playerViewWithCover.startOrResume()
    }
}
