/*
 * Shows a label header above a recycler of apps, and binds a ListAppsData component to it,
 * choosing grid, snap and overscroll behaviour from the component's type string. onFinishInflate
 * must run before onBindData, because binding uses the label and recycler found there. onBindData
 * sets isVideoList, and that flag gates the autoplay wiring in the attach and detach callbacks and
 * the IPlayable answers. One HorizontalAutoPlayManager serves as both a scroll listener and an
 * event-bus subscriber: it is hooked up while the view is attached and showing a video type, and
 * is released and unhooked on detach. Exposure analytics come straight from the recycler.
 */
package com.xiaomi.appuniverse.common.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.player.HorizontalAutoPlayManager
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.StartSnapHelper
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

open class ListAppsView : LinearLayout, IBindable, INestedAnalyticInterface, IPlayable {
    val TAG = "ListAppsView"
    private lateinit var labelView: CommonLabelView
    private lateinit var recyclerView: ListAppRecyclerView
    private lateinit var listAppsData: ListAppsData
    /**
     * False until onBindData runs, so attach callbacks before the first bind add no autoplay
     * wiring.
     */
    private var isVideoList: Boolean = false

    /**
     * Created once for the whole life of this view, so a rebind reuses the same manager and the
     * same player state.
     */
    private val autoPlayManager = HorizontalAutoPlayManager(this)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()
        labelView = findViewById(R.id.label)
        recyclerView = findViewById(R.id.recycler_view)
        // With a cache size of zero, no off-screen item views are held aside, so items scrolled
        // back into view go through the recycled pool and are rebound.
        recyclerView.setItemViewCacheSize(0)
        recyclerView.setHasFixedSize(true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isVideoList) {
            // RecyclerView keeps its scroll listeners in a list that accepts duplicates, so
            // removing first stops the manager from being added twice when onBindData has already
            // added it.
            recyclerView.removeOnScrollListener(autoPlayManager)
            recyclerView.addOnScrollListener(autoPlayManager)
            EventBusWrapper.register(autoPlayManager)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (isVideoList) {
            recyclerView.removeOnScrollListener(autoPlayManager)
            // The player is released on detach, so playback does not go on for a view that is off
            // the window.
            autoPlayManager.releasePlayer()
            EventBusWrapper.unregister(autoPlayManager)
        }
    }

    override fun shouldAutoPlay(): Boolean {
        return isVideoList
    }

    override fun adaptDarkMode() {
        if (AppDetailUtils.isDirectMailStyle(this)) {
            this.setBackgroundResource(R.color.direct_mail_view_bg_color)
        } else {
            this.setBackgroundColor(this.getResources().getColor(R.color.app_detail_window_bg_color))
        }
    }

    override fun adaptTheme(themeConfig: ThemeConfig) {
        if (themeConfig.backgroundColor.isNotBlank()) {
            // A blank backgroundColor leaves this view's background as it is; any non-blank value
            // passes transparent to DarkUtils for this view.
            DarkUtils.adaptDarkBackground(this, android.R.color.transparent)
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        return recyclerView.getExposeEventItems(isCompleteVisible)
    }

    override fun isPlaying(): Boolean {
        // This reports whether the list is in a suitable place to play, not whether a player is
        // actually running.
        return isSuitablePositionToPlay()
    }

    override fun startOrResume() {
        autoPlayManager.findPlayerToPlay(recyclerView)
    }

    override fun pause() {
        autoPlayManager.currentPlayer?.pause()
    }

    override fun release() {
        autoPlayManager.currentPlayer?.release()
    }

    override fun isSuitablePositionToPlay(): Boolean {
        val rect = Rect()
        // The list counts as unsuitable if it is not a video list, has no visible part on screen,
        // or is partly clipped. For example, a measured height of 300px with only 200px visible
        // returns false.
        if (!isVideoList || !recyclerView.getGlobalVisibleRect(rect) || (rect.height() < recyclerView.measuredHeight)) {
            return false
        }
        return true
    }

    // A grid needs at least rows * columns apps to be shown.
    private val ListAppsData.isGridListValid: Boolean
        get() {
            if (listApp.isNullOrEmpty()) {
                return false
            }
            // A missing config, a missing matrixSize, or one with fewer than two entries makes the
            // grid invalid. A matrixSize of [2, 3] needs at least 6 apps, so 5 apps are rejected.
            val matrixSize = nativeItemUiConfig?.matrixSize ?: return false
            if (matrixSize.size < 2) {
                return false
            }
            return (listApp?.size ?: 0) >= matrixSize[0] * matrixSize[1]
        }

    /**
     * These eight type strings are the only ones that turn on autoplay; a new video component type
     * must be added here or it will never play.
     */
    private fun BaseNativeBean.isVideoList(): Boolean {
        return "nativeFeaturedHorizontalVideoList" == componentType ||
                "nativeFeaturedHorizontalMediaList" == componentType ||
                "nativeFeaturedVerticalVideoList" == componentType ||
                "nativeFeaturedHorizontalImmersiveVideoList" == componentType ||
                "nativeGameCategoryHorizontalVideoList" == componentType ||
                "nativeGameNodeHorizontalVideoList" == componentType ||
                "nativeSearchInformationType" == componentType ||
                "nativeEyeSuctionType" == componentType
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // A bean equal to the one already bound returns early, so the snap helpers and listeners
        // are not attached again for the same data.
        if (::listAppsData.isInitialized && data == listAppsData) {
            return
        }
        // Any data that is not a ListAppsData throws a ClassCastException here.
        listAppsData = data as ListAppsData
        labelView.onBindItem(iNativeContext, listAppsData.commonLabelData)
        isVideoList = data.isVideoList()
        if (isVideoList) {
            recyclerView.setItemViewCacheSize(0)
        }
        if (data.componentType == "nativeFeaturedMatrixList") {
            if (listAppsData.isGridListValid) {
                data.nativeItemUiConfig?.run {
                    matrixSize?.apply {
                        // Rows and columns come from matrixSize[0] and matrixSize[1], and the grid
                        // gets the unfiltered listApp, unlike the list path below.
                        recyclerView.bindGridListData(
                            iNativeContext,
                            listAppsData.listApp,
                            this[0],
                            this[1],
                            0,
                            true
                        )
                    }
                }
            } else {
                Log.w(TAG, "nativeFeaturedMatrixList is invalid, visibility = View.GONE")
                recyclerView.bindListDataInValidate(iNativeContext, listAppsData.listApp, 0)
            }
        } else {
            val itemUiConfig = data.nativeItemUiConfig
            if (data.componentType == "nativeFeaturedVerticalVideoList" &&
                itemUiConfig?.isMedium == true
            ) {
                // Any fling listener left by an earlier bind of this reused view is dropped before
                // the new helper attaches. A medium vertical video list snaps with a 7.27dp
                // offset, while the other snapping types use 10.91dp.
                recyclerView.onFlingListener = null
                recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
                val snapHelper = StartSnapHelper(dp2Px(7.27F))
                snapHelper.attachToRecyclerView(recyclerView)
            } else if (data.componentType == "nativeFeaturedVerticalVideoList" ||
                data.componentType == "nativeFeaturedHorizontalImmersiveVideoList"
            ) {
                recyclerView.onFlingListener = null
                recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
                val snapHelper = StartSnapHelper(dp2Px(10.91F))
                snapHelper.attachToRecyclerView(recyclerView)
            } else if (data.componentType == "nativeFeaturedHorizontalVideoList" ||
                data.componentType == "nativeGameCategoryHorizontalVideoList" ||
                data.componentType == "nativeGameNodeHorizontalVideoList" ||
                data.componentType == "nativeFeaturedHorizontalMediaList" ||
                data.componentType == "nativeSearchInformationType"
            ) {
                recyclerView.onFlingListener = null
                // One client flag decides both the recycler's overscroll mode and whether the snap
                // helper allows overscroll, so the two stay in step.
                val enableSupportCardOverScrollAndPage = ClientConfig.get().enableSupportCardOverScrollAndPage
                if (enableSupportCardOverScrollAndPage) {
                    recyclerView.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                } else {
                    recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
                }
                val snapHelper = StartSnapHelper(dp2Px(10.91F))
                snapHelper.setEnableOverScroll(enableSupportCardOverScrollAndPage)
                snapHelper.attachToRecyclerView(recyclerView)
            }
            // Every non-matrix type binds the filtered apps. Types not matched above keep whatever
            // fling listener and overscroll mode this view already had.
            recyclerView.bindListData(iNativeContext, listAppsData.getFilteredApps(), 0)
        }
        if (isVideoList) {
            // This repeats the attach-time wiring because onAttachedToWindow may have run before
            // the first bind, while isVideoList was still false.
            recyclerView.removeOnScrollListener(autoPlayManager)
            recyclerView.addOnScrollListener(autoPlayManager)
            EventBusWrapper.register(autoPlayManager)
        }
    }

    private companion object
}
