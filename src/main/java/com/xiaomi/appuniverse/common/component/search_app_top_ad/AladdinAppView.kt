/*
 * Binds a search-result app card that adds a picture/video banner row and a notification line to
 * the header card. After the base class binds the data, the banner is shown for three
 * multi-picture component types only, and then the notification text, icon, background and colour
 * are set. For lists that are not vertical, autoPlayManager is registered as a scroll listener and
 * an event-bus subscriber on attach and on bind. On detach it is removed and its player is
 * released. The IPlayable methods hand playback to that manager, and exposure items merge the
 * header's list with the banner list's items.
 */
package com.xiaomi.appuniverse.common.component.search_app_top_ad

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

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
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

open class AladdinAppView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    AladdinHeaderView(context, attrs), IBindable,
    INestedAnalyticInterface, IPlayable {

    /**
     * Created with this view as its IPlayable and shared by the scroll listener, the event bus,
     * and pause, release and startOrResume.
     */
    private val autoPlayManager = HorizontalAutoPlayManager(this)

    /**
     * Both views are assigned in onFinishInflate; reading them before inflation throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bannerRecyclerView: ListAppRecyclerView
    lateinit var tvNotification: TextView

    private fun addVideoPlayListener() {
        if (!isVerticalList()) {
            // Removing first means that calls from both onAttachedToWindow and bindBannerData
            // leave only one scroll listener.
            bannerRecyclerView.removeOnScrollListener(autoPlayManager)
            bannerRecyclerView.addOnScrollListener(autoPlayManager)
            EventBusWrapper.register(autoPlayManager)
        }
    }

    private fun bindBannerData(
        data: AppInfoNative,
        iNativeContext: INativeFragmentContext<BaseFragment>
    ) {
        // For example, componentType "nativeAladdinBasicDownloadRight" fails isShowPic, so the
        // banner is set to GONE.
        if (isShowPic(data) && data.bannerPicList != null) {
            bannerRecyclerView.visibility = View.VISIBLE
            bannerRecyclerView.bindListData(iNativeContext, data.bannerPicList, 0)
            bannerRecyclerView.onFlingListener = null //必须移除默认的滑动监听
            bannerRecyclerView.overScrollMode = View.OVER_SCROLL_NEVER
            // A new helper is built and attached on every bind that shows the banner, after the
            // fling listener has been cleared above.
            val snapHelper = StartSnapHelper(10.91f.dp2Px())
            snapHelper.attachToRecyclerView(bannerRecyclerView)
            addVideoPlayListener()
        } else {
            bannerRecyclerView.visibility = View.GONE
        }
    }

    private fun bindNotificationText() {
        val drawable = resources.getDrawable(
            DarkUtils.adaptDarkRes(
                R.drawable.search_aladdin_notification,
                R.drawable.search_aladdin_notification_dark
            )
        )
        // setCompoundDrawables uses the drawable's own bounds, so without these bounds the icon
        // would not be drawn.
        drawable.setBounds(0, 0, 12f.dp2Px(), 13.45f.dp2Px())
        // A non-empty notification shows the icon and that text; a null or empty one clears the
        // icon and shows briefShow instead.
        if (!appInfoNative.notification.isNullOrEmpty()) {
            tvNotification.setCompoundDrawables(
                drawable,
                null,
                null,
                null
            )
            tvNotification.text = appInfoNative.notification
        } else {
            tvNotification.setCompoundDrawables(
                null,
                null,
                null,
                null
            )
            tvNotification.text = appInfoNative.briefShow
        }
        // Only "nativeAladdinBasicDownloadRight" gets the extra top margin and the rounded text
        // background.
        if (isHasBg()) {
            (tvNotification.layoutParams as ViewGroup.MarginLayoutParams).topMargin = 5.09f.dp2Px()
            tvNotification.background =
                resources.getDrawable(
                    DarkUtils.adaptDarkRes(
                        R.drawable.shape_native_search_aladdin_text_bg,
                        R.drawable.shape_native_search_aladdin_text_bg_dark
                    )
                )
        } else {
            tvNotification.background = null
        }
        tvNotification.setTextColor(
            context.resources.getColor(
                DarkUtils.adaptDarkRes(
                    R.color.black_60_transparent,
                    R.color.white_60_transparent
                )
            )
        )
    }

    private fun isHasBg(): Boolean {
        return appInfoNative.componentType == "nativeAladdinBasicDownloadRight"
    }

    private fun isShowPic(data: BaseNativeBean): Boolean {
        return data.componentType == "nativeAladdinMultiPicDownloadRight" ||
                data.componentType == "nativeAladdinMultiPicDownloadBottom" ||
                data.componentType == "nativeAladdinMultiPicDownloadBottomLow"
    }

    private fun isVerticalList(): Boolean {
        // A null config or a null flag counts as horizontal, which enables autoplay.
        return appInfoNative.nativeItemUiConfig?.verticalBanner ?: false
    }

    private fun removeVideoPlayListener() {
        if (!isVerticalList()) {
            bannerRecyclerView.removeOnScrollListener(autoPlayManager)
            // Mirrors addVideoPlayListener and also releases the current player.
            autoPlayManager.releasePlayer()
            EventBusWrapper.unregister(autoPlayManager)
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams>? {
        val list = super.getExposeEventItems(isCompleteVisible)
        val data = bannerRecyclerView.getExposeEventItems(isCompleteVisible)
        // If super returns null, the banner items are dropped and null is returned.
        data?.let { list?.addAll(it) }
        return list
    }

    override fun handleScroll() {
        // Hands off to the default handleScroll in IPlayable.
        super<IPlayable>.handleScroll()
    }

    /**
     * Reports whether the position suits playback, not whether a player is actually running.
     */
    override fun isPlaying() = isSuitablePositionToPlay()

    // Only a horizontal banner list whose full height is visible can play
    override fun isSuitablePositionToPlay(): Boolean {
        val rect = Rect()
        // Example: with measuredHeight 300 and a visible rect 250 high, the result is false. An
        // off-screen list makes getGlobalVisibleRect return false.
        if (!isVerticalList() && bannerRecyclerView.getGlobalVisibleRect(rect) &&
            rect.height() >= bannerRecyclerView.measuredHeight
        ) {
            return true
        }
        return false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addVideoPlayListener()
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int,
    ) {
        super.onBindData(iNativeContext, data, position)
        // Runs after super.onBindData, and both helpers read appInfoNative rather than the data
        // parameter.
        bindBannerData(appInfoNative, iNativeContext)
        bindNotificationText()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops scroll and event callbacks and frees the player while the view is off-window.
        removeVideoPlayListener()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        bannerRecyclerView = findViewById(R.id.recycler_view)
        tvNotification = findViewById(R.id.tv_notification)
        bannerRecyclerView.setHasFixedSize(true)
        // No off-screen item views are kept in the view cache, so scrolled-out items go back
        // through recycling.
        bannerRecyclerView.setItemViewCacheSize(0)
    }

    override fun pause() {
        // If no player is current, the safe call does nothing.
        autoPlayManager.currentPlayer?.pause()
    }

    override fun release() {
        autoPlayManager.currentPlayer?.release()
    }

    override fun shouldAutoPlay(): Boolean {
        return !isVerticalList()
    }

    override fun startOrResume() {
        // Asks the manager to pick a player among the banner list's items.
        autoPlayManager.findPlayerToPlay(bannerRecyclerView)
    }
}
