/*
 * Shows a stacked-card carousel of featured apps under a gold label and reports the card on top
 * for exposure analytics. On inflation it finds the label and recycler and wires a layered layout
 * manager, the adapter and a view-holder cache extension. onBindData then feeds the filtered app
 * list to the adapter, and to the cache when binding happens off the main thread. When
 * autoscrolling is on, one runnable on a main-thread handler moves forward one card each
 * SCROLL_DURATION. Touch, visibility, attach and exposure callbacks each remove the pending post
 * and repost it only while the list is fully on screen. The exposure callbacks map the layout
 * manager's looping selected position back into the app list.
 */
package com.xiaomi.appuniverse.common.component.featured_gold

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

import com.bumptech.glide.util.Util
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.component.label.FeaturedGoldLabelView
import com.xiaomi.appuniverse.common.component.recycler_cache.GoldElementRecycleViewExtensionCache
import com.xiaomi.appuniverse.common.component.recycler_cache.RecycleViewExtensionCache
import com.xiaomi.appuniverse.common.utils.IExposureEvent
import com.xiaomi.appuniverse.common.utils.LayerCardLayoutManager
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.RecyclerViewExposureHelper
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.Trace

class FeaturedGoldListView(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs), IBindable, INestedAnalyticInterface, FeaturedGoldRecyclerView.OnTouchListener,
    ISimpleAnalyticInterface, IExposureEvent {
    /**
     * Shared by layout, autoscroll snapping and both exposure callbacks; its selected position
     * decides which app gets reported.
     */
    private val layerCardLayoutManager = LayerCardLayoutManager()
    /**
     * Created on first use; the cache's data provider reads its dataList, so cached positions line
     * up with what the list shows.
     */
    private val featuredGoldAdapter by lazy { FeaturedGoldAdapter(context) }
    /**
     * Posts to the main looper, so the autoscroll runnable touches views on the UI thread.
     */
    private val goldHandler = Handler(Looper.getMainLooper())
    private lateinit var recyclerView: FeaturedGoldRecyclerView
    private lateinit var labelView: FeaturedGoldLabelView
    /**
     * Stays null when supportAutoScrolling is false, which turns every scheduling block in this
     * class into a no-op.
     */
    private var autoScrollRunnable: Runnable? = null
    private var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    private var recyclerViewExposureHelper: RecyclerViewExposureHelper? = null
    /**
     * Set only in onBindData; the exposure callbacks and getItemRefInfoInterface read it, so they
     * depend on a bind having happened first.
     */
    private lateinit var listAppsData: ListAppsData
    /**
     * Never null after a bind, because a missing filtered list falls back to an empty one.
     */
    private var filteredApps: List<AppInfoNative>? = null
    private lateinit var viewHolderExtensionCache: GoldElementRecycleViewExtensionCache

    private fun initRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        // At most three cards are drawn stacked, each offset by one of the paddings below.
        layerCardLayoutManager.setMaxLayerCount(3)
        layerCardLayoutManager.initLayerPadding(
            ResourceUtils.dp2px(10.7f), ResourceUtils.dp2px(14.18f), ResourceUtils.dp2px(18.18f)
        )
        recyclerView.layoutManager = layerCardLayoutManager
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.adapter = featuredGoldAdapter
        recyclerView.setFlingScale(0.01)

        // Without autoscrolling, no detached views are kept in the item cache, so reuse goes
        // through the pool and the cache extension.
        if (!supportAutoScrolling) {
            recyclerView.setItemViewCacheSize(0)
        }

        // Needs recyclerView already found, since the cache is built around it.
        initViewHolderCache()

        if (supportAutoScrolling) {
            // Moves to the next card, reschedules itself and reports the newly shown item
            autoScrollRunnable = object : Runnable {
                // Snaps first, then reschedules, then checks exposure, so the card that just came
                // to the top is the one reported.
                override fun run() {
                    layerCardLayoutManager.snapNext()
                    autoScrollRunnable?.let {
                        goldHandler.postDelayed(it, SCROLL_DURATION)
                    }
                    recyclerViewExposureHelper?.tryNotifyExposureEvent(recyclerView)
                }
            }
        }
        // Lets touch actions pause and resume autoscrolling through onTouch.
        recyclerView.addOnTouchListener(this)
    }

    private fun initViewHolderCache() {
        // A separate adapter instance used by the cache to create holders; their data still comes
        // from featuredGoldAdapter through the provider.
        val adapter = FeaturedGoldAdapter(context)

        val dataProvider = object : RecycleViewExtensionCache.DataProvider<AppInfoNative> {
            override fun getDataAt(position: Int): AppInfoNative =
                featuredGoldAdapter.dataList[position]
        }
        viewHolderExtensionCache =
            GoldElementRecycleViewExtensionCache(recyclerView, adapter, dataProvider)
        recyclerView.setViewCacheExtension(viewHolderExtensionCache)
    }

    /**
     * True only when the whole height is on screen, e.g. a 300 px list showing 200 px gives 200 <
     * 300 and returns false.
     */
    private fun isCompletelyVisible(): Boolean {
        val scrollRect = Rect()
        return recyclerView.getGlobalVisibleRect(scrollRect) && scrollRect.height() >= recyclerView.height
    }

    /**
     * Restarts the autoscroll timer only when fully visible and reports only the top card,
     * returning null when not fully visible or nothing is selected.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        autoScrollRunnable?.let {
            goldHandler.removeCallbacks(it)
            if (isCompleteVisible) {
                goldHandler.postDelayed(it, SCROLL_DURATION)
            }
        }

        val selectedPosition = layerCardLayoutManager.getSelectedPosition()
        if (isCompleteVisible && selectedPosition >= 0) {
            val paramsList = ArrayList<AnalyticParams>()
            listAppsData.getFilteredApps()?.let {
                // The layout manager loops, so the position is mapped back into the list
                ((selectedPosition % it.size).let { position ->
                    it[position]
                }).let { app ->
                    NativeAnalyticUtils.createItemParams(app.itemRefInfo, false, true)
                }?.let {
                    paramsList.add(it)
                }
            }
            return paramsList
        }

        return null
    }

    /**
     * Unlike the other overload, this ignores visibility and range and leaves the autoscroll timer
     * alone; e.g. with 5 apps and selected position 7, 7 % 5 = 2 reports the third app.
     */
    override fun getExposeEventItems(isFirstShow: Boolean, range: IntArray): List<AnalyticParams>? {
        val selectedPosition = layerCardLayoutManager.getSelectedPosition()
        if (selectedPosition < 0) {
            return null
        }
        val paramsList = ArrayList<AnalyticParams>()
        listAppsData.getFilteredApps()?.let {
            ((selectedPosition % it.size).let { position ->
                it[position]
            }).let { app ->
                NativeAnalyticUtils.createItemParams(app.itemRefInfo, false, true)
            }?.let {
                paramsList.add(it)
            }
        }
        return paramsList
    }

    override fun onFling(velocity: Float) {}

    override fun getItemRefInfoInterface(): ItemRefInfoInterface = listAppsData

    override fun onAttachedToWindow(attach: Boolean) {
        autoScrollRunnable?.let {
            goldHandler.removeCallbacks(it)
            if (attach && isCompletelyVisible()) {
                goldHandler.postDelayed(it, SCROLL_DURATION)
            }
        }
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean, position: Int
    ) {
        Trace.beginSection("FeaturedGoldListView.onBindData")
        this.iNativeContext = iNativeContext
        // Refreshed on every bind, even when the data is unchanged.
        viewHolderExtensionCache.setNativeContext(iNativeContext)
        // Equal data skips the rest, so the current card and cached holders are kept.
        if (this::listAppsData.isInitialized && data == listAppsData) {
            return
        }
        // Made once, on the first real bind, and also registered as a scroll listener so that
        // scrolling triggers exposure checks.
        if (recyclerViewExposureHelper == null) {
            recyclerViewExposureHelper = RecyclerViewExposureHelper(iNativeContext, this)
            recyclerView.addOnScrollListener(recyclerViewExposureHelper!!)
        }

        // Any other bean type makes this cast throw ClassCastException.
        listAppsData = (data as ListAppsData)
        val goldLabelData = listAppsData.goldLabelData
        labelView.onBindItem(iNativeContext, goldLabelData)

        filteredApps = listAppsData.getFilteredApps() ?: ArrayList()
        // Holders are preloaded only when binding off the main thread; on the main thread the
        // cache is not preloaded here.
        if (!Util.isOnMainThread()) {
            filteredApps?.let {
                viewHolderExtensionCache.preloadViewHolders(it, false)
            }
        }
        // Safe to force because it was set to a non-null list just above.
        featuredGoldAdapter.setList(filteredApps!!, iNativeContext)
        Trace.endSection()
    }

    override fun onFinishInflate() {
        Trace.beginSection("FeaturedGoldListView.onFinishInflate")
        super.onFinishInflate()
        // Found before initRecyclerView and before any bind, since onBindData uses it.
        labelView = findViewById(R.id.label)
        initRecyclerView()
        Trace.endSection()
    }

    /**
     * DOWN pauses, UP or CANCEL restarts only if fully visible, and other actions such as MOVE
     * leave the schedule as it is.
     */
    override fun onTouch(action: Int) {
        autoScrollRunnable?.let {
            when (action) {
                MotionEvent.ACTION_DOWN -> goldHandler.removeCallbacks(it)
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    goldHandler.removeCallbacks(it)
                    if (isCompletelyVisible()) {
                        goldHandler.postDelayed(it, SCROLL_DURATION)
                    }
                }
            }
        }
    }

    /**
     * Hiding always cancels, and showing restarts only when the list is fully on screen.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        autoScrollRunnable?.let {
            goldHandler.removeCallbacks(it)
            if (visible && isCompletelyVisible()) {
                goldHandler.postDelayed(it, SCROLL_DURATION)
            }
        }
    }

    companion object {
        /**
         * Evaluated once, when the companion is first used; all three checks must pass for
         * autoscrolling.
         */
        val supportAutoScrolling =
            MarketUtils.DEBUG_VIDEO_AUTO_PLAY && !DeviceUtils.isMiuiLite() && !DeviceUtils.isPrimaryDeviceLevel()
        /**
         * Delay in milliseconds, both between automatic card moves and before the first move after
         * a resume.
         */
        const val SCROLL_DURATION = 6000L
    }
}
