/*
 * Displays one banner item whose shadowed content area is sized per component type, and hands
 * playback to an inner cover-and-video player. onFinishInflate must run before binding because it
 * finds both child views. onBindData stores the bean and fragment context, resizes the content
 * area, then builds cover info once and binds the player. The playback and exposure methods later
 * read the stored state. The lateinit bean and context are set only when a BannerPicBean is bound,
 * so playback calls made before such a bind would throw.
 */
package com.xiaomi.appuniverse.common.component.business_aladdin

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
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
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.UriUtils

open class BusinessAladdinBannerItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet)
    : LinearLayout(context, attrs), IBindable,IPlayable,IAnalyticInterface {
    protected lateinit var bannerPicBean: BannerPicBean
    private lateinit var contentView: ShadowLayout
    private lateinit var playerViewWithCover: PlayerViewWithCover
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    override fun onFinishInflate() {
        super.onFinishInflate()
        contentView = findViewById(R.id.shadow_content_view)
        playerViewWithCover = findViewById(R.id.covered_player)
        // Links the player back to this item as its parent playable.
        playerViewWithCover.parentPlayable = this
    }

    /**
     * The getters in this class switch only on componentType and ignore the config argument;
     * subclasses that override them still receive it. The cast throws if the content view's layout
     * params are not MarginLayoutParams.
     */
    protected fun adjustViewSize() {
        val uiItemConfig: ComponentUiConfig? = bannerPicBean.nativeItemUiConfig
        val layoutParams: MarginLayoutParams =
            contentView.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.width = getBannerWidth(uiItemConfig)
        layoutParams.height = getBannerHeight(uiItemConfig)
        layoutParams.marginStart = getBannerMarginStart(uiItemConfig)
        contentView.setCornerRadius(getBannerRadius(uiItemConfig).toFloat())
    }


    /**
     * For "nativeCommodityAladdin" the height is a third of the screen width after taking off two
     * side insets, e.g. (1080 - 2 * 88) / 3 = 301 px. It uses the same formula as getBannerWidth,
     * so those banners come out square.
     */
    open fun getBannerHeight(nativeItemUiConfig: ComponentUiConfig?):Int {
        return when (bannerPicBean.componentType) {
            "nativeRecommendCollection" -> resources.getDimensionPixelSize(
                R.dimen.px_200
            )
            "nativeVideoAladdin" -> resources.getDimensionPixelSize(R.dimen.px_262)
            "nativeCommodityAladdin" -> (UIUtils.getScreenWidth(context) - dp2Px(
                29.454546f
            ) * 2) / 3
            "nativeRichMediaDownloadBottom" -> resources.getDimensionPixelSize(R.dimen.px_262)
            else -> resources.getDimensionPixelSize(R.dimen.px_306)
        }
    }

    /**
     * Only "nativeRecommendCollection" gets px_24; every other type, including unknown ones, gets
     * px_30.
     */
    open fun getBannerRadius(nativeItemUiConfig: ComponentUiConfig?):Int {
        return when (bannerPicBean.componentType) {
            "nativeVideoAladdin" -> resources.getDimensionPixelSize(R.dimen.px_30)
            "nativeCommodityAladdin" -> resources.getDimensionPixelSize(R.dimen.px_30)
            "nativeRecommendCollection" -> resources.getDimensionPixelSize(R.dimen.px_24)
            "nativeRichMediaDownloadBottom" -> resources.getDimensionPixelSize(R.dimen.px_30)

            else ->   resources.getDimensionPixelSize(R.dimen.px_30)
        }
    }

    open fun getBannerWidth(nativeItemUiConfig: ComponentUiConfig?):Int {
        return when (bannerPicBean.componentType) {
            "nativeRecommendCollection" -> resources.getDimensionPixelSize(
                R.dimen.px_356
            )

            "nativeVideoAladdin" -> resources.getDimensionPixelSize(R.dimen.px_465)
            "nativeCommodityAladdin" -> (UIUtils.getScreenWidth(context) - dp2Px(
                29.454546f
            ) * 2) / 3
            "nativeRichMediaDownloadBottom" -> resources.getDimensionPixelSize(R.dimen.px_465)
            else -> resources.getDimensionPixelSize(R.dimen.px_306)
        }
    }
    /**
     * Unknown component types share the px_21 start margin with "nativeCommodityAladdin".
     */
    open fun getBannerMarginStart(nativeItemUiConfig: ComponentUiConfig?) =
        when (bannerPicBean.componentType) {
            "nativeVideoAladdin" -> resources.getDimensionPixelSize(R.dimen.px_30)
            "nativeCommodityAladdin" -> resources.getDimensionPixelSize(R.dimen.px_21)
            "nativeRecommendCollection" -> resources.getDimensionPixelSize(R.dimen.px_20)
            "nativeRichMediaDownloadBottom" -> resources.getDimensionPixelSize(R.dimen.px_30)
            else -> resources.getDimensionPixelSize(R.dimen.px_21)
        }


    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Data of any other type is ignored, so the view keeps showing whatever it last bound.
        if (data is BannerPicBean) {
            bannerPicBean = data
            this.iNativeContext = iNativeContext
            adjustViewSize()
            onBindVideoData(position)
        }
    }

    private fun onBindVideoData(position: Int) {
        val uiItemConfig: ComponentUiConfig? = bannerPicBean.nativeItemUiConfig
        // Cover info is built only once and cached on the bean, so rebinding the same bean reuses
        // it. The image URL falls back from thumbnail to host and uses the banner's pixel size.
        // The video flag is true only when videoUrl is non-empty.
        if (bannerPicBean.appVideoInfoWithCover == null) {
            val imageUrl = UriUtils.getImageUrl(bannerPicBean.thumbnail ?: bannerPicBean.host, bannerPicBean.bannerPic, getBannerWidth(uiItemConfig), getBannerHeight(uiItemConfig), 80)
            bannerPicBean.appVideoInfoWithCover = AppVideoInfoWithCover(bannerPicBean.videoUrl, !TextUtils.isEmpty(bannerPicBean.videoUrl), imageUrl)
        }
        playerViewWithCover.handleDebugInfo(bannerPicBean)
        playerViewWithCover.onBindData(iNativeContext, bannerPicBean, position)
    }
    override fun startOrResume() {
        // Only a NativeFeedFragment context can block playback through its selection state; any
        // other context counts as selected.
        val isSelected = if (iNativeContext.uiContext is NativeFeedFragment) {
            (iNativeContext.uiContext as NativeFeedFragment).getIsSelected()
        } else {
            true
        }
        if (visibility == View.VISIBLE && isSelected) {
            playerViewWithCover.startOrResume()
        }
    }

    override fun pause() {
        playerViewWithCover.pause()
    }

    override fun release() {
        playerViewWithCover.release()
    }

    /**
     * Returns true only when the visible rect is at least as large as the content view in both
     * directions, meaning fully on screen, and the player itself also agrees.
     */
    override fun isSuitablePositionToPlay(): Boolean {
        val rect = Rect()
        return getGlobalVisibleRect(rect) && rect.width() >= contentView.width && rect.height() >= contentView.height && playerViewWithCover.isSuitablePositionToPlay()
    }

    override fun handleScroll() {
        // Calls IPlayable's default implementation explicitly instead of any other inherited
        // handleScroll.
        super<IPlayable>.handleScroll()
    }

    override fun isPlaying(): Boolean = playerViewWithCover.isPlaying()

    override fun shouldAutoPlay(): Boolean = playerViewWithCover.shouldAutoPlay()



    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Playback is paused on detach only when the item is no longer in a position to play.
        if (!isSuitablePositionToPlay()) {
            pause()
        }
    }

    /**
     * Always returns null; the exposure is sent directly instead of being returned to the caller.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        // The isInitialized check covers exposure queries that arrive before any BannerPicBean was
        // bound.
        if (isCompleteVisible && this::bannerPicBean.isInitialized && bannerPicBean.itemRefInfo.getNeedExposeItems()) {
            val list = OneTrackAnalyticUtils.createOneTrackParams(
                bannerPicBean.itemRefInfo
            )
            // If no params are created, nothing is tracked and isExposed stays unchanged.
            list?.let {
                bannerPicBean.itemRefInfo.isExposed = true
                OneTrackAnalyticUtils.trackEvent("expose", list)
            }
        }
        return null
    }
}
