/*
 * Shows a search top-ad banner in a rounded, shadowed container and hands video playback to an
 * embedded player-with-cover view. onFinishInflate finds both child views, links the player back
 * to this view and sets up touch feedback. onBindData must run before any sizing or playback call,
 * because it stores the bean and context those calls read. Binding sizes the container from the
 * bean's UI config (vertical, or horizontal big, medium or small). If the bean has no cover info
 * yet, binding builds it and stores it on the bean, then passes the bean to the player. Playback
 * calls go to the player, and starting also depends on visibility and fragment selection.
 */
package com.xiaomi.appuniverse.common.component.search_app_top_ad

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.handleDebugInfo
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.common.component.componentbeans.BannerPicBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.player.PlayerViewWithCover
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.UriUtils
import kotlin.math.roundToInt
import miuix.animation.Folme

open class NativeSearchTopAdBannerItemView : FrameLayout, IBindable, IPlayable, IAnalyticInterface {
    private lateinit var contentView: ShadowLayout
    private lateinit var playerViewWithCover: PlayerViewWithCover
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    /**
     * Set only by onBindData. Reading it before a bind throws, which is why getExposeEventItems
     * checks isInitialized first.
     */
    protected lateinit var bannerPicBean: BannerPicBean

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * A null config or a null verticalBanner gives false here.
     */
    private fun isVerticalBanner(nativeItemUiConfig: ComponentUiConfig?): Boolean {
        return nativeItemUiConfig?.let { it.verticalBanner == true }?:false
    }

    private fun isHorizontalBigBanner(nativeItemUiConfig: ComponentUiConfig?): Boolean {
        // The horizontal checks need verticalBanner to be explicitly false, so a null flag falls
        // through to the else branch of every size method.
        return nativeItemUiConfig?.let { it.verticalBanner == false && it.isBig }?:false
    }

    private fun isHorizontalMediumBanner(nativeItemUiConfig: ComponentUiConfig?): Boolean {
        return nativeItemUiConfig?.let { it.verticalBanner == false && it.isMedium }?:false
    }

    private fun isHorizontalSmallBanner(nativeItemUiConfig: ComponentUiConfig?): Boolean {
        return nativeItemUiConfig?.let { it.verticalBanner == false && it.isSmall }?:false
    }

    /**
     * Any config that matches no case, including null, gets the small-banner size.
     */
    open fun getBannerWidth(nativeItemUiConfig: ComponentUiConfig?): Int {
        return when {
            isVerticalBanner(nativeItemUiConfig) -> resources.getDimensionPixelSize(R.dimen.dp_109)
            // The big banner spans the screen width minus a side inset of 16*15/11 ≈ 21.8 dp,
            // taken twice.
            isHorizontalBigBanner(nativeItemUiConfig) -> UIUtils.getScreenWidth(context) - dp2Px(16f * 15 / 11) * 2
            isHorizontalMediumBanner(nativeItemUiConfig) -> resources.getDimensionPixelSize(R.dimen.dp_239)
            isHorizontalSmallBanner(nativeItemUiConfig) -> resources.getDimensionPixelSize(R.dimen.dp_129_45)
            else -> resources.getDimensionPixelSize(R.dimen.dp_129_45)
        }
    }

    open fun getBannerHeight(nativeItemUiConfig: ComponentUiConfig?): Int {
        return when {
            isVerticalBanner(nativeItemUiConfig) -> resources.getDimensionPixelSize(R.dimen.dp_193)
            // Height follows the big banner's width at 16:9. For example, a width of 960 px gives
            // 960 / 1.777… = 540 px.
            isHorizontalBigBanner(nativeItemUiConfig) -> (getBannerWidth(nativeItemUiConfig).toFloat() / (16f / 9)).roundToInt()
            isHorizontalMediumBanner(nativeItemUiConfig) -> resources.getDimensionPixelSize(R.dimen.dp_134)
            isHorizontalSmallBanner(nativeItemUiConfig) -> resources.getDimensionPixelSize(R.dimen.dp_72_73)
            else -> resources.getDimensionPixelSize(R.dimen.dp_72_73)
        }
    }

    open fun getBannerMarginStart(nativeItemUiConfig: ComponentUiConfig?):Int {
        // The start margin is a fixed 16*15/33 ≈ 7.3 dp, whatever the config.
        return dp2Px(16f * 15 / 33)
    }

    open fun getBannerRadius(nativeItemUiConfig: ComponentUiConfig?):Int {
        return when {
            // Vertical, big and medium banners use 16*27/33 ≈ 13.1 dp corners. Small and unmatched
            // banners use 16*18/33 ≈ 8.7 dp.
            isVerticalBanner(nativeItemUiConfig) -> dp2Px(16f * 27 / 33)
            isHorizontalBigBanner(nativeItemUiConfig) -> dp2Px(16f * 27 / 33)
            isHorizontalMediumBanner(nativeItemUiConfig) -> dp2Px(16f * 27 / 33)
            isHorizontalSmallBanner(nativeItemUiConfig) -> dp2Px(16f * 18 / 33)
            else -> dp2Px(16f * 18 / 33)
        }
    }
    override fun isPlaying(): Boolean {
        return playerViewWithCover.isPlaying()
    }

    override fun shouldAutoPlay(): Boolean {
        return playerViewWithCover.shouldAutoPlay()
    }

    override fun startOrResume() {
        // Inside a NativeFeedFragment, playback also needs that fragment to be selected. Any other
        // host counts as selected.
        val isSelected =
            if (iNativeContext.getUIContext() is NativeFeedFragment) {
                (iNativeContext.getUIContext() as NativeFeedFragment).getIsSelected()
            } else {
                true
            }
        if (visibility == View.VISIBLE && isSelected) playerViewWithCover.startOrResume()
    }

    override fun isSuitablePositionToPlay(): Boolean {
        val rect = Rect()
        // This needs the whole content view on screen: the visible rect must be at least as wide
        // and as tall as contentView, and the player must agree too.
        return getGlobalVisibleRect(rect) &&
                rect.width() >= contentView.width &&
                rect.height() >= contentView.height &&
                (playerViewWithCover.isSuitablePositionToPlay())
    }

    override fun pause() {
        playerViewWithCover.pause()
    }

    override fun release() {
        playerViewWithCover.release()
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Beans of other types are ignored, so the view keeps whatever it showed before.
        if (data !is BannerPicBean) return
        bannerPicBean = data

        this.iNativeContext = iNativeContext
        adjustViewSize()
        onBindVideoData(position)
    }

    protected fun adjustViewSize() {
        val uiConfig = bannerPicBean.nativeItemUiConfig
        // This cast assumes contentView's parent gives it margin layout params. The values are
        // written into the existing params object.
        val layoutParams = contentView.layoutParams as MarginLayoutParams
        layoutParams.width = getBannerWidth(uiConfig)
        layoutParams.height = getBannerHeight(uiConfig)
        layoutParams.marginStart = getBannerMarginStart(uiConfig)
        contentView.setCornerRadius(getBannerRadius(uiConfig).toFloat())
    }

    private fun onBindVideoData(position: Int) {
        val uiConfig = bannerPicBean.nativeItemUiConfig
        // Cover info is built only once per bean and then cached on it, so a later bind of the
        // same bean reuses the first width, height and image URL.
        if (bannerPicBean.appVideoInfoWithCover == null) {
            val width = getBannerWidth(uiConfig)
            val height = getBannerHeight(uiConfig)
            //使用缩略图
            val imageUrl = UriUtils.getImageUrl(bannerPicBean.thumbnail?:bannerPicBean.host, bannerPicBean.bannerPic, width, height, 80);
            // The video flag is true only when videoUrl is non-empty.
            bannerPicBean.appVideoInfoWithCover = AppVideoInfoWithCover(bannerPicBean.videoUrl,(!TextUtils.isEmpty(bannerPicBean.videoUrl)), imageUrl, width, height)
        }

        playerViewWithCover.handleDebugInfo(bannerPicBean)

        playerViewWithCover.onBindData(iNativeContext, bannerPicBean, position)
    }


    override fun onFinishInflate() {
        super.onFinishInflate()
        contentView = findViewById(R.id.shadow_content_view)
        playerViewWithCover = findViewById(R.id.covered_player)
        // Links the player back to this view through its parentPlayable field.
        playerViewWithCover.parentPlayable = this
        contentView.setPaintDefaultColor(if (Client.isEnableDarkMode()) Color.BLACK else Color.WHITE)
        // The Folme touch style is applied on the main thread. It gives contentView a 0.95 press
        // scale with a transparent tint.
        ThreadUtils.runOnMainThread {
            val style = Folme.useAt(*arrayOfNulls<View>(0)).touch()
            style.setTint(Color.TRANSPARENT)
            style.setScale(0.95f)
            style.handleTouchOf(contentView)
        }
        // The border uses a translucent black in light mode and a translucent white in dark mode.
        contentView.setBorderColor(resources.getColor(DarkUtils.adaptDarkRes(R.color.black_10_transparent, R.color.white_20_transparent)))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After detaching, the visibility check usually fails, so playback is paused in most
        // cases.
        if (!isSuitablePositionToPlay()) {
            pause()
        }
    }

    /**
     * This always returns null. When the item is fully visible and the bean asks for exposure, it
     * sends the expose event directly.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams>? {
        if (isCompleteVisible) {
            if (::bannerPicBean.isInitialized && bannerPicBean.itemRefInfo.needExposeItems) {
                OneTrackAnalyticUtils.createOneTrackParams(bannerPicBean.itemRefInfo)?.also {
                    // The item is marked exposed before the event is sent, and only when building
                    // the params succeeded.
                    bannerPicBean.itemRefInfo.isExposed = true
                    OneTrackAnalyticUtils.trackEvent("expose", it)
                }
            }
        }
        return null
    }

}
