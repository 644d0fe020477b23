/*
 * Shows a detail page's video and screenshot list, plus an optional brief section, and drives
 * auto-play of the list's media. onBindData feeds the DetailTabAppInfo list to the
 * ListAppRecyclerView. Both binding and window attachment hook a single ScreenShotAutoPlayManager
 * to the list's scroll events and to EventBusWrapper, and detachment unhooks both. The IPlayable
 * methods delegate to that manager: startOrResume hands it the list, while pause and release act
 * on its current player. isSuitablePositionToPlay requires most of the list to be on screen, and
 * exposure reporting gathers items only from fully visible children.
 */
package com.xiaomi.appuniverse.business_ui.detail.view.screenshot

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.LinearLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.view.DetailBriefView
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.DetailTabAppInfo
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.player.ScreenShotAutoPlayManager
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.common.view.ListAppRecyclerView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.UpdateListFragment
import com.xiaomi.appuniverse.ui.minicard.widget.SpaceItemDecoration
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

class ScreenShotListView(context: Context, attrs: AttributeSet?) : LinearLayout(context,attrs),
    IBindable, INestedAnalyticInterface, IPlayable {
    lateinit var iNativeContext:INativeFragmentContext<BaseFragment>

    /**
     * One manager per view, built with this view. It serves as both the list's scroll listener and
     * an event-bus subscriber.
     */
    private val autoPlayManager = ScreenShotAutoPlayManager(this)
    /**
     * Returns 2 when the first item's orientation is 1, and 1 otherwise. A null or empty list, or
     * a null orientation, also gives 1.
     */
    private fun getMaxLines(list: MutableList<DetailVideoAndScreenshot>?): Int {
        if (list == null || list.isEmpty()) {
            return 1
        }
        val orientation = list[0].orientation
        return if (orientation != null && orientation == 1) 2 else 1
    }



    /**
     * Direct-mail styled pages use a background resource; all other pages use the detail window
     * background colour.
     */
    override fun adaptDarkMode() {
        if (AppDetailUtils.isDirectMailStyle(this)) {
            setBackgroundResource(R.color.direct_mail_view_bg_color)
        } else {
            setBackgroundColor(resources.getColor(R.color.app_detail_window_bg_color))
        }
    }

    override fun adaptTheme(themeConfig: ThemeConfig) {
        DarkUtils.adaptDarkBackground(this, android.R.color.transparent)
    }

    /**
     * Visibility is judged per child with UIUtils.isViewCompleteVisible rather than by the
     * argument, and each visible child is asked for its items with true. The result is an empty
     * list, never null, when neither child is fully visible.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams>? {
        val result = ArrayList<AnalyticParams>()
        if (UIUtils.isViewCompleteVisible(findViewById(R.id.recyclerView))){
            findViewById<ListAppRecyclerView>(R.id.recyclerView).getExposeEventItems(true)?.let { result.addAll(it) }
        }
        // The null check means a layout without a detailBriefView simply skips this branch.
        if (findViewById<DetailBriefView>(R.id.detailBriefView)!= null &&
                UIUtils.isViewCompleteVisible(findViewById(R.id.detailBriefView))){
            findViewById<DetailBriefView>(R.id.detailBriefView).getExposeEventItems(true)?.let { result.addAll(it) }
        }
        return result
    }

    override fun handleScroll() {
        super<IPlayable>.handleScroll()

    }

    override fun isPlaying(): Boolean {
        return true
    }

    /**
     * True only when part of the list is on screen and its visible height exceeds three quarters
     * of its full height. For example, a 400 px tall list needs more than 300 px visible.
     */
    override fun isSuitablePositionToPlay(): Boolean {
        val rect = Rect()
        return findViewById<ListAppRecyclerView>(R.id.recyclerView).getGlobalVisibleRect(rect) &&
                rect.height() > 0.75 *findViewById<ListAppRecyclerView>(R.id.recyclerView).height
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing before adding keeps a single copy of the listener on the list across repeated
        // attaches and binds.
        findViewById<ListAppRecyclerView>(R.id.recyclerView).removeOnScrollListener(autoPlayManager)
        findViewById<ListAppRecyclerView>(R.id.recyclerView).addOnScrollListener(autoPlayManager)
        EventBusWrapper.register(autoPlayManager)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // The trace section opened here is closed by endSection at the end of the method, so
        // endSection must stay the last step.
        Trace.beginSection("ScreenShotListView.onBindData")
        // The cast throws ClassCastException for any bean other than DetailTabAppInfo.
        val list = (data as DetailTabAppInfo).detailVideoAndScreenshotList
        findViewById<ListAppRecyclerView>(R.id.recyclerView).bindListData(
            iNativeContext,
            list,
            0
        )

        // Update-list pages use px_20 spacing between items; every other page uses
        // screen_shot_item_side_padding.
        if (iNativeContext is UpdateListFragment){
            findViewById<ListAppRecyclerView>(R.id.recyclerView).addItemDecoration(SpaceItemDecoration(resources.getDimensionPixelSize(R.dimen.px_20)))
        }else{
            findViewById<ListAppRecyclerView>(R.id.recyclerView).addItemDecoration(SpaceItemDecoration(resources.getDimensionPixelSize(R.dimen.screen_shot_item_side_padding)))
        }
        // Repeats the attach-time hookup on bind, again removing the listener before adding it.
        findViewById<ListAppRecyclerView>(R.id.recyclerView).removeOnScrollListener(autoPlayManager)
        findViewById<ListAppRecyclerView>(R.id.recyclerView).addOnScrollListener(autoPlayManager)
        EventBusWrapper.register(autoPlayManager)
        (data as DetailTabAppInfo).detailTabBriefShow?.let {

            findViewById<DetailBriefView>(R.id.detailBriefView).onBindData(iNativeContext,it,0)
        }
        Trace.endSection()
    }

    /**
     * Undoes the attach-time hookup so the manager stops receiving scroll and bus events once the
     * view leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        findViewById<ListAppRecyclerView>(R.id.recyclerView).removeOnScrollListener(autoPlayManager)
        EventBusWrapper.unregister(autoPlayManager)
    }

    override fun pause() {
        // Does nothing when the manager has no current player; release behaves the same way.
        autoPlayManager.currentPlayer?.pause()
    }

    override fun release() {
        autoPlayManager.currentPlayer?.release()
    }

    override fun shouldAutoPlay(): Boolean {
        return autoPlayManager.shouldAutoPlay()
    }

    override fun startOrResume() {
        autoPlayManager.findPlayerToPlay(findViewById<ListAppRecyclerView>(R.id.recyclerView))
    }
}
