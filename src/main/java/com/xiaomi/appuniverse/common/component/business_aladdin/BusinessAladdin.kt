/*
 * A list item for several component types that adds a horizontal banner list and an optional
 * activity strip below the header inherited from BusinessAladdinHeaderView. onBindData runs the
 * base bind and fills the banner list. It then picks from componentType whether the strip is shown
 * and bound, or hidden while the banner list's bottom margin is set. Exposure events merge the
 * item's own with those of the banner list. Playback calls go to a HorizontalAutoPlayManager that
 * searches the banner list for a player. Views are found in onFinishInflate, so every other method
 * assumes inflation has finished.
 */
package com.xiaomi.appuniverse.common.component.business_aladdin

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DimenRes
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.player.HorizontalAutoPlayManager
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.utils.StartSnapHelper
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.view.ListAppRecyclerView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.UriUtils

/**
 * 用于承载 nativeCommodityAladdin、nativeVideoAladdin 等组件类型的UI
 */
class BusinessAladdin(context: Context, attrs: AttributeSet?) :
    BusinessAladdinHeaderView(context, attrs), IBindable, INestedAnalyticInterface, IPlayable {

    private lateinit var bannerRecyclerView: ListAppRecyclerView

    /**
     * 联动以及活动的容器
     */
    private lateinit var activityContent: LinearLayout

    private lateinit var tvNotification: TextView
    private lateinit var ivActivity: ImageView
    /**
     * Built with this view at construction; startOrResume asks it to find a player in the banner
     * list, while pause and release act on its current player, if any.
     */
    private val autoPlayManager: HorizontalAutoPlayManager = HorizontalAutoPlayManager(this)

    private fun bindActivityData() {
        // A missing and an invalid activity info are handled alike: the strip is hidden and the
        // banner list gets a px_30 bottom margin.
        val commodityActivityInfo = appInfoNative.commodityActivityInfo
        if (commodityActivityInfo != null) {
            if (commodityActivityInfo.valid()) {
                DarkUtils.adaptDarkBackground(
                    activityContent,
                    R.drawable.shape_native_commodity_aladdin_activity_bg_dark
                )
                tvNotification.text = commodityActivityInfo.desc
                // The activity icon URL uses thumbnail or, when that is null, host, with -1 for
                // both image dimensions.
                GlideUtil.load(
                    context,
                    ivActivity,
                    UriUtils.getImageUrl(
                        appInfoNative.thumbnail ?: appInfoNative.host,
                        commodityActivityInfo.icon,
                        -1,
                        -1,
                        80
                    ),
                    -1,
                    -1
                )
            } else {
                setActivityLayoutGone(R.dimen.px_30)
            }
        } else {
            setActivityLayoutGone(R.dimen.px_30)
        }

    }

    /** 绑定 banner 数据 */
    private fun bindBannerData(
        data: AppInfoNative,
        iNativeContext: INativeFragmentContext<BaseFragment>
    ) {
        // Only null hides the list; an empty bannerPicList still shows it and binds an empty list.
        if (data.bannerPicList != null) {
            bannerRecyclerView.visibility = VISIBLE
            bannerRecyclerView.bindListData(iNativeContext, data.bannerPicList, 0)
            // Each bind attaches a new StartSnapHelper, and the fling listener is cleared just
            // before so one left by an earlier bind does not stay on the list.
            bannerRecyclerView.onFlingListener = null
            bannerRecyclerView.overScrollMode = View.OVER_SCROLL_NEVER
            val snapHelper = StartSnapHelper(dp2Px(10.91f))
            snapHelper.attachToRecyclerView(bannerRecyclerView)

        } else {
            bannerRecyclerView.visibility = GONE
        }
    }

    private fun isVerticalList(): Boolean {
        // Defaults to false when nativeItemUiConfig or its flag is null; a vertical list turns off
        // autoplay and always fails the play-position check.
        return appInfoNative.nativeItemUiConfig?.verticalBanner ?: false
    }

    /** 隐藏联动以及活动 */
    private fun setActivityLayoutGone(@DimenRes resID: Int) {
        (bannerRecyclerView.layoutParams as MarginLayoutParams).bottomMargin =
            resources.getDimensionPixelSize(resID)
        activityContent.visibility = GONE
    }


    /** 判断是否要显示联动以及活动  */
    private fun shouldShowActivityView(): Boolean {
        // Besides answering, this sets visibility. nativeCommodityAladdin shows the strip, though
        // bindActivityData may hide it again. nativeRecommendCollection and nativeVideoAladdin
        // hide it, with a px_20 or px_30 margin. Any other type leaves the strip and margin as an
        // earlier bind left them.
        return if (appInfoNative.componentType == "nativeCommodityAladdin") {
            activityContent.visibility = VISIBLE
            true
        } else if (appInfoNative.componentType == "nativeRecommendCollection") {
            setActivityLayoutGone(R.dimen.px_20)
            false
        } else if (appInfoNative.componentType == "nativeVideoAladdin") {
            setActivityLayoutGone(R.dimen.px_30)
            false
        } else {
            false
        }
    }

    override fun getAppIconSize(): Int {
        // Every type gets px_158 except nativeRichMediaDownloadBottom, which gets px_150; the
        // radius below follows the same pattern with px_33 and px_36.
        return when (appInfoNative.componentType) {
            "nativeRecommendCollection" -> resources.getDimensionPixelSize(R.dimen.px_158)
            "nativeVideoAladdin" -> resources.getDimensionPixelSize(R.dimen.px_158)
            "nativeCommodityAladdin" -> resources.getDimensionPixelSize(R.dimen.px_158)
            "nativeRichMediaDownloadBottom" -> resources.getDimensionPixelSize(R.dimen.px_150)
            else -> resources.getDimensionPixelSize(R.dimen.px_158)
        }
    }

    override fun getAppIconRadius(): Int {
        return when (appInfoNative.componentType) {
            "nativeRecommendCollection" -> resources.getDimensionPixelSize(R.dimen.px_33)
            "nativeVideoAladdin" -> resources.getDimensionPixelSize(R.dimen.px_33)
            "nativeCommodityAladdin" -> resources.getDimensionPixelSize(R.dimen.px_33)
            "nativeRichMediaDownloadBottom" -> resources.getDimensionPixelSize(R.dimen.px_36)
            else -> resources.getDimensionPixelSize(R.dimen.px_33)
        }
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Banner and activity binding both read appInfoNative, so they run after the base bind.
        super.onBindData(iNativeContext, data, position)
        bindBannerData(appInfoNative, iNativeContext)
        if (shouldShowActivityView()) {
            bindActivityData()
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams>? {
        // The base list is copied and the banner list's items are appended; if the base returns
        // null, the result is null and the nested items are dropped too.
        val data = super.getExposeEventItems(isCompleteVisible)?.toMutableList()
        val nestedEventItems = bannerRecyclerView.getExposeEventItems(isCompleteVisible)
        nestedEventItems?.let {
            data?.addAll(nestedEventItems)
        }
        return data
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        bannerRecyclerView = findViewById(R.id.recycler_view)
        bannerRecyclerView.setHasFixedSize(true)
        // A cache size of 0 keeps no offscreen item views in the list's view cache.
        bannerRecyclerView.setItemViewCacheSize(0)
        activityContent = findViewById(R.id.ll_activity)
        tvNotification = findViewById(R.id.tv_notification)
        ivActivity = findViewById(R.id.iv_activity)
    }

    override fun isSuitablePositionToPlay(): Boolean {
        val rect = Rect()
        // Play is allowed only for a horizontal list whose banner list is fully visible; for
        // example, a measured height of 300 with a visible rect 240 tall returns false.
        if (!isVerticalList() && bannerRecyclerView.getGlobalVisibleRect(rect)) {
            return rect.height() >= bannerRecyclerView.measuredHeight
        }
        return false
    }

    override fun pause() {
        autoPlayManager.currentPlayer?.pause()
    }

    override fun release() {
        autoPlayManager.currentPlayer?.release()
    }

    override fun startOrResume() {
        autoPlayManager.findPlayerToPlay(bannerRecyclerView)
    }

    override fun shouldAutoPlay(): Boolean = !isVerticalList()

    override fun isPlaying(): Boolean {
        // This reports the position check rather than the player's state, so it is true whenever
        // the list is fully visible, even while paused.
        return isSuitablePositionToPlay()

    }


}
