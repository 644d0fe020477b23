/*
 * Listens to a RecyclerView's scroll callbacks and reports two kinds of analytics from the same
 * pass: "expose" events for the items currently on screen, and "slide" events describing how far
 * and which way the list moved. onScrolled only adds to the running X/Y totals, while
 * onScrollStateChanged and tryNotifyExposureEvent schedule exposureRunnable after a delay,
 * cancelling any pending run first. The runnable fetches the visible range and its items, and
 * hands them to scrollSlide. That measures the change since the last reported totals, then reports
 * an expose event for each item not already exposed. Scroll totals, previous positions and start
 * times are shared mutable state, which this flow expects to touch on one thread.
 */
package com.xiaomi.appuniverse.common.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.business_ui.main.homeV2.HomeVideoTabFragment
import com.xiaomi.appuniverse.business_ui.search.NativeBaseSearchFragment
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.check.CheckAnalyticsUtil
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.KeyboardUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import org.json.JSONObject

/**
 * Receives the page context used for tracking, the source of exposable items, and the scene that
 * chooses the delay after a scroll stops.
 */
class RecyclerViewExposureHelper(private val iNativeContext: INativeFragmentContext<BaseFragment>,
                                 private val iExposureEvent: IExposureEvent,
                                 private val exposeScene: ExposeScene = ExposeScene.NORMAL) : RecyclerView.OnScrollListener() {
    /**
     * Set only by tryNotifyExposureEvent; when non-empty, slide events also carry "query" and, if
     * available, "query_group".
     */
    private var searchKey: String? = null
    /**
     * The view the delayed exposure pass reads when it runs. It is replaced on every idle state
     * and every tryNotifyExposureEvent call, so a pending runnable always uses the latest one.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Reset each time the scroll state becomes non-idle, so a drag followed by a fling measures
     * from the start of the fling.
     */
    private var scrollYSlidingStartTime: Long = 0L
    private var scrollYSlidingEndTime: Long = 0L

    /**
     * 上下滑动
     */
    private var totalYDistance = 0L
    /**
     * Value of totalYDistance when the last vertical slide was evaluated. The difference between
     * the two is the distance for the next event.
     */
    private var lastScrollYDistance = 0L

    /**
     * 左右滑动
     */
    private var totalXDistance = 0L
    private var lastScrollXDistance = 0L
    private var scrollXSlidingStartTime: Long = 0L
    private var scrollXSlidingEndTime: Long = 0L
    /**
     * Last horizontal item position seen by getSlideItemNum. Zero means no card slide has been
     * measured yet.
     */
    private var prevXLastVisibleItemPosition = 0
    /**
     * Last visible index from the previous vertical measurement, used to count how many rows a
     * page slide crossed.
     */
    private var prevYLastVisibleItemPosition = 0
    /**
     * True until the first idle scroll state, so exposures before any user scroll are tagged
     * "first_load" instead of "scroll_idle".
     */
    private var isFirstShow = true

    /**
     * Lets one scroll gesture hide the soft keyboard only once. It is re-armed when scrolling
     * becomes idle.
     */
    private var needHideSoftKeyBoard = true

    /**
     * Built once so the same instance can be cancelled and rescheduled through ThreadUtils.
     */
    private val exposureRunnable = Runnable { trackVisibleViewsExposureEvent(recyclerView) }

    /**
     * Movement at or below this pixel threshold is not treated as a deliberate swipe in
     * scrollSlide.
     */
    private val scaledTouchSlop = ViewConfiguration.get(AppGlobals.getContext()).scaledTouchSlop

    companion object {
        const val TAG = "RecyclerViewExposureHelper"
    }

    /**
     * 埋点移除已曝光插件
     */
    private fun getNeedExposeItems(items: List<AnalyticParams>): List<AnalyticParams> {
        // When the experiment is off, the input list is returned as is, so items may be exposed
        // again on every pass.
        if (ExperimentManager.needRemoveRepeatExposure()) {
            val pss = ArrayList<AnalyticParams>()
            for (ps in items) {
                if (!ps.isExposed) {
                    pss.add(ps)
                }
            }
            return pss
        }
        return items
    }


    /**
     * 埋点
     * 根据累计滑动距离判断左右滑动(card)或上下滑动(page)，并上报slide事件
     */
    private fun scrollSlide(range: IntArray, items: List<AnalyticParams>) {
        if (range.size != 2) {
            return
        }
        // On the video tab, a first pass where only index 1 is visible and no vertical position
        // has been recorded gets a fixed first-scroll event, and no distance measurement.
        if (iNativeContext is HomeVideoTabFragment && range[1] == range[0] && range[0] == 1
                && prevYLastVisibleItemPosition == 0) {
            trackFirstScrollEvent()
            return
        }


        // Seeds the baseline on the first measurement so the first page slide counts from the
        // current last visible index.
        if (prevYLastVisibleItemPosition <= 0) {
            prevYLastVisibleItemPosition = range[1]
        }

        // Yields only 0 or -1. It is 0 when the list moved sideways beyond the slop with no
        // vertical total, or when there is no horizontal total at all. That lets
        // handleScrollXSlide measure from the stored baseline.
        val scrollXDistance: Long = if (Math.abs(totalXDistance) > scaledTouchSlop && totalYDistance == 0L) {
            0L
        } else if (Math.abs(totalXDistance) == 0L
                && (Math.abs(lastScrollXDistance) > scaledTouchSlop || Math.abs(lastScrollXDistance) == 0L)) {
            Math.abs(totalXDistance)
        } else {
            -1
        }


        if (scrollXDistance >= 0) {
            handleScrollXSlide(recyclerView,scrollXDistance, range, items)
        }

        // 0 when the list moved vertically beyond the slop with no horizontal total. It is
        // |lastScrollYDistance| when the vertical total is zero but the last value exceeded the
        // slop. Otherwise -1 skips vertical reporting.
        val scrollYDistance = if (Math.abs(totalYDistance) > scaledTouchSlop && totalXDistance == 0L) {
            0L
        } else if (Math.abs(totalYDistance) == 0L && Math.abs(lastScrollYDistance) > scaledTouchSlop) {
            Math.abs(lastScrollYDistance)
        } else {
            -1
        }

        if (scrollYDistance >= 0) {
            handleScrollYSlide(recyclerView,scrollYDistance, range, items)
        }
    }

    private fun resetScrollSlideXYDistance() {
        // Baselines are cleared only while nothing has been scrolled, so a reset after real
        // scrolling keeps the deltas measured against the last report.
        if (totalXDistance == 0L && totalYDistance == 0L) {
            lastScrollYDistance = 0
            lastScrollXDistance = 0
        }
    }

    private fun isUpAndDownOrientation(): String {
        return when {
            // Called before handleScrollYSlide updates lastScrollYDistance, so it compares against
            // the previous baseline. Example: last -300, total -500, so |500| > |300| gives
            // "slideScrollDown".
            Math.abs(totalYDistance) > Math.abs(lastScrollYDistance) -> {
                "slideScrollDown"
            }
            else -> {
                "slideScrollUp"
            }
        }
    }

    private fun getFirstSlideXItemNum(range: IntArray, showType: String?): Int {
        // For the first card slide, the gold list type yields -(0 - 1) = 1. Other types yield the
        // first visible index plus one, e.g. range [3, 7] gives 4.
        return if (isGoldAppListType(showType)) {
            -(prevXLastVisibleItemPosition - 1)
        } else {
            range[0] + 1
        }
    }

    private fun slideXItemNum(slideItemPosition: String?, showType: String?): Int {
        // Counts cards moved since the last recorded position, e.g. position 8 after 5 gives 3.
        // The gold list type negates it to -3. A missing position counts as 1.
        val itemNum = if (slideItemPosition != null) slideItemPosition.toInt() - prevXLastVisibleItemPosition else 1
        return if (isGoldAppListType(showType)) {
            -itemNum
        } else {
            itemNum
        }
    }

    private fun getSlideItemNum(range: IntArray, slideItemType: String, slideItemPosition: String?, showType: String?): Int {
        return when (slideItemType) {
            "card" -> {
                if (prevXLastVisibleItemPosition == 0) {
                    getFirstSlideXItemNum(range, showType)
                } else {
                    slideXItemNum(slideItemPosition, showType)
                }.also {
                    // Runs after the count is computed, so the next card slide is measured from
                    // this position.
                    prevXLastVisibleItemPosition = slideItemPosition?.toInt() ?: 1
                }
            }
            else -> {
                // If the last visible row did not change, the slide still counts as one row,
                // signed by direction. Otherwise, e.g. previous 5 and now 9, the count is 4.
                if (prevYLastVisibleItemPosition == range[1]) {
                    if (isUpAndDownOrientation() == "slideScrollUp") -1 else 1
                } else {
                    range[1] - prevYLastVisibleItemPosition
                }
            }
        }
    }

    /**
     * 判断左右滑动方向
     */
    private fun isLeftAndRightOrientation(showType: String? = null): String {
        return if ((showType.isNullOrEmpty() || showType != "nativeFeaturedGoldAppList"
                        || Math.abs(totalXDistance) != Math.abs(lastScrollXDistance))
                && Math.abs(totalXDistance) <= Math.abs(lastScrollXDistance)) {
            "slideScrollLeft"
        } else {
            "slideScrollRight"
        }
    }

    /**
     * slide_item_type:
     * 上下滑动(page),左右滑动(card)
     */
    private fun handleScrollSlide(
            recyclerView: RecyclerView?,
            slideItemType: String,
            slideDistance: Long,
            slideDuration: Long,
            range: IntArray,
            items: List<AnalyticParams>,
    ) {
        var slideItemPosition: String? = null
        var slidePhysicalPosition: String? = null
        var showType: String? = null
        var contentId: String? = null
        var packageName: String? = null
        var slideCardId: String? = null
        var slideCardPosition: String? = null
        var slideCardTitle: String? = null
        var slidePageTitle: String? = null

        // Card and item metadata come only from the last exposed item's stored JSON string. A
        // malformed string is logged, and the fields stay null.
        val localOneTrackParams = if (items.isNotEmpty()) items[items.size - 1].get("oneTrackParam_localOneTrackParams") else null
        try {
            localOneTrackParams?.let {
                val jsonObject = JSONObject(localOneTrackParams)
                slideCardId = jsonObject.optString("card_id")
                slideCardPosition = jsonObject.optString("card_position")
                slideCardTitle = jsonObject.optString("card_title")
                slideItemPosition = jsonObject.optString("item_position")
                slidePhysicalPosition = jsonObject.optString("physical_position")
                slidePageTitle = jsonObject.optString("page_title")
                showType = jsonObject.optString("show_type")
                contentId = jsonObject.optString("content_id")
                packageName = jsonObject.optString("package_name")
            }
        } catch (e: Exception) {
            Log.d(TAG, " ${e.localizedMessage}")
        }

        val itemNum = getSlideItemNum(range, slideItemType, slideItemPosition, showType)
        val slideBean = SlideBean(slideItemType = slideItemType,
                slideDistance = slideDistance,
                slideDuration = slideDuration,
                slideItemNum = itemNum,
                slidePageTitle = slidePageTitle,
                slideItemPosition = slideItemPosition,
                slideCardPosition = slideCardPosition,
                slidePhysicalPosition = if (slidePhysicalPosition.isNullOrEmpty()) {
                    // Without a physical position in the JSON, the last visible index from the
                    // range is reported instead.
                    range[1].toString()
                } else {
                    slidePhysicalPosition.orEmpty()
                },
                slideCardId = slideCardId,
                slideCardTitle = slideCardTitle,
                showType = showType,
                contentId = contentId,
                packageName = packageName)
        trackVisibleViewsSlideEvent(slideBean,recyclerView)
    }

    private fun handleScrollYSlide(recyclerView: RecyclerView?,scrollYDistance: Long = 0L, range: IntArray, items: List<AnalyticParams>) {
        scrollYSlidingEndTime = System.currentTimeMillis()
        val slideDuration = scrollYSlidingEndTime - scrollYSlidingStartTime
        // A positive argument is used directly. Otherwise the distance is the change in magnitude
        // since the last vertical baseline, e.g. |-500| - |-300| = 200 px.
        val scrollDistance = if (scrollYDistance > 0) {
            scrollYDistance
        } else {
            Math.abs(Math.abs(totalYDistance) - Math.abs(lastScrollYDistance))
        }

        // Movements under 60dp (180 px at density 3) are not reported, but the baselines below are
        // still advanced.
        if (scrollDistance >= ResourceUtils.dp2px(60f)) {
            handleScrollSlide(recyclerView,"page", scrollDistance, slideDuration, range, items)
        }
        // Updated after reporting, since getSlideItemNum and isUpAndDownOrientation need the
        // previous values during the report.
        prevYLastVisibleItemPosition = range[1]
        lastScrollYDistance = totalYDistance
    }

    private fun handleScrollXSlide(recyclerView: RecyclerView?,scrollXDistance: Long = 0L, range: IntArray, items: List<AnalyticParams>) {
        scrollXSlidingEndTime = System.currentTimeMillis()
        val slideDuration = scrollXSlidingEndTime - scrollXSlidingStartTime
        val scrollDistance = if (scrollXDistance > 0) {
            scrollXDistance
        } else {
            Math.abs(Math.abs(totalXDistance) - Math.abs(lastScrollXDistance))
        }

        // Gold list items are also reported when no horizontal movement was passed in, even if the
        // computed distance is under 60dp.
        if (scrollDistance >= ResourceUtils.dp2px(60f)
                || (isGoldAppListItem(items) && scrollXDistance == 0L)) {
            handleScrollSlide(recyclerView,"card", scrollDistance, slideDuration, range, items)
        }
        lastScrollXDistance = totalXDistance
    }

    private fun isGoldAppListItem(items: List<AnalyticParams>): Boolean {
        var showType: String? = null
        // Reads show_type from the same last-item JSON that handleScrollSlide parses. A parse
        // failure is treated as not a gold list.
        val localOneTrackParams = if (items.isNotEmpty()) items[items.size - 1].get("oneTrackParam_localOneTrackParams") else null
        try {
            localOneTrackParams?.let {
                val jsonObject = JSONObject(localOneTrackParams)
                showType = jsonObject.optString("show_type")
            }
        } catch (e: Exception) {
            Log.d(TAG, " ${e.localizedMessage}")
        }
        return isGoldAppListType(showType)
    }

    private fun isGoldAppListType(showType: String?) = showType.isNullOrEmpty().not() && showType == "nativeFeaturedGoldAppList"

    private fun trackVisibleViewsExposureEvent(recyclerView:RecyclerView?) {
        // Skips the pass when the list is detached from view, hidden, or has no on-screen area.
        if (recyclerView == null
                || recyclerView.visibility != View.VISIBLE
                || recyclerView.isShown.not()
                || recyclerView.getGlobalVisibleRect(Rect()).not()) {
            return
        }

        try {
            val visibleRange = UIUtils.getVisibleRange(recyclerView) ?: return
            // isFirstShow tells the item source whether this is the initial load or a pass after
            // scrolling stops.
            val exposeItems = iExposureEvent.getExposeEventItems(isFirstShow, visibleRange)

            if (exposeItems.isNullOrEmpty()) return
            // Slide measurement runs before de-duplication, so it also happens on passes where
            // every item was already exposed.
            scrollSlide(visibleRange, exposeItems)
            val needExposeItems = getNeedExposeItems(exposeItems)
            if (needExposeItems.isEmpty()) return
            trackExposureEvent(needExposeItems)
            ExposureAppIdManager.manager.afterExposure(iNativeContext, needExposeItems)
        } catch (e: Exception) {
            // Failures are logged here and rethrown only through ExceptionUtils in debug builds,
            // so a bad item never breaks scrolling.
            Log.i(TAG, "trackVisibleViewsExposureEvent err=" + e.message)
            ExceptionUtils.throwExceptionIfDebug(e)
        }
    }

    private fun trackVisibleViewsSlideEvent(slideBean: SlideBean,recyclerView: RecyclerView?) {
        if (recyclerView == null
                || recyclerView.visibility != View.VISIBLE
                || recyclerView.isShown.not()) {
            return
        }

        // Vertical slides get a down/up name, and card slides get a left/right name that depends
        // on the show type.
        val itemName = if (slideBean.slideItemType == "page") isUpAndDownOrientation() else isLeftAndRightOrientation(slideBean.showType)

        val params = HashMap<String, Any>()
        params["item_type"] = slideBean.slideItemType
        params["duration"] = slideBean.slideDuration
        params["item_num"] = slideBean.slideItemNum
        params["item_name"] = itemName

        // Optional fields are added only when non-empty, so absent JSON keys (optString returns
        // "") are left out of the event.
        if (slideBean.slideItemPosition.isNullOrEmpty().not()) {
            params["item_position"] = slideBean.slideItemPosition.orEmpty()
        }

        if (slideBean.slideCardPosition.isNullOrEmpty().not()) {
            params["card_position"] = slideBean.slideCardPosition.orEmpty()
        }

        if (slideBean.slideCardId.isNullOrEmpty().not()) {
            params["card_id"] = slideBean.slideCardId.orEmpty()
        }
        if (slideBean.slideCardTitle.isNullOrEmpty().not()) {
            params["card_title"] = slideBean.slideCardTitle.orEmpty()
        }

        if (slideBean.slidePageTitle.isNullOrEmpty().not()) {
            params["page_title"] = slideBean.slidePageTitle.orEmpty()
        }

        if (slideBean.slidePhysicalPosition.isNullOrEmpty().not()) {
            params["physical_position"] = slideBean.slidePhysicalPosition.orEmpty()
        }

        if (slideBean.contentId.isNullOrEmpty().not()) {
            params["content_id"] = slideBean.contentId.orEmpty()
        }

        if (slideBean.packageName.isNullOrEmpty().not()) {
            params["package_name"] = slideBean.packageName.orEmpty()
        }
        if (!searchKey.isNullOrEmpty()) {
            params["query"] = searchKey ?: ""
            val localOneTrackParams = iNativeContext.pageRefInfo.getLocalOneTrackParams()
            val queryGroup = localOneTrackParams?.optString("query_group") ?: ""
            if (queryGroup.isNotEmpty()) {
                params["query_group"] = queryGroup
            }
        }
        params["slide_duration"] = slideBean.slideDistance

        OneTrackAnalyticUtils.trackEvent("slide", params, iNativeContext.pageRefInfo)
    }

    private fun trackExposureEvent(items: List<AnalyticParams>) {
        for (ps in items) {
            val param = ps.get("oneTrackParam_localOneTrackParams")
            val oneTrackParams = OneTrackAnalyticUtils.createOneTrackParams(param)
            if (oneTrackParams != null) {
                // The tag reflects whether any scroll has gone idle yet, not whether this item was
                // seen before.
                oneTrackParams["exposure_form"] = if (isFirstShow) "first_load" else "scroll_idle"
                // Items are exposed unless their params explicitly set needTrackExpose to false.
                val needTrackExpose = oneTrackParams["needTrackExpose"] as? Boolean ?: true
                var assetId: String? = null
                // Asset ids are collected only when the list sits in the app detail activity, and
                // only for items that are actually tracked.
                if (recyclerView?.context is AppDetailActivityInner) {
                    assetId = oneTrackParams["asset_id"] as? String
                }
                if (needTrackExpose) {
                    if (assetId != null) {
                        OneTrackAnalyticUtils.assetIdSet.add(assetId)
                    }
                    OneTrackAnalyticUtils.trackEvent("expose", oneTrackParams)
                }
            }
        }
        //只用来check，不会修改数据
        CheckAnalyticsUtil.handleDebugInfo(items)
        // The BI exposure also reports monitor URLs from the items, when there are any.
        if (iNativeContext.needTrackBIEvent()) {
            val monitorUrls = NativeAnalyticUtils.combineMonitorUrlFromItems(items)
            if (monitorUrls.length() > 0) {
                NativeAnalyticUtils.trackNativeExposureEvent(iNativeContext.analyticsParams, items, monitorUrls.toString())
            } else {
                NativeAnalyticUtils.trackNativeExposureEvent(iNativeContext.analyticsParams, items)
            }
        }
    }

    /**
     * 第一次滑动上滑
     */
    private fun trackFirstScrollEvent() {
        val params = HashMap<String, Any>()
        params["ref"] = "native_market_home"
        params["sub_ref"] = "native_market_feature_pro"
        params["item_type"] = "page"
        params["item_name"] = "slide_flip_up"
        OneTrackAnalyticUtils.trackEvent("slide", params)
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        // Any state change cancels the pending pass, so only the delay scheduled by the latest
        // idle state runs.
        ThreadUtils.cancelAsyncTaskAction(exposureRunnable)

        val uiContext = iNativeContext.uiContext
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            this.recyclerView = recyclerView
            isFirstShow = false
            needHideSoftKeyBoard = true

            // 视频场景松开后曝光更快
            when (exposeScene) {
                // 一般场景
                ExposeScene.NORMAL -> ThreadUtils.runInAsyncTaskDelayed(exposureRunnable, 800L)
                // 视频Tab
                ExposeScene.VIDEO -> ThreadUtils.runInAsyncTaskDelayed(exposureRunnable, 400L)
                else -> {}
            }

            if (uiContext.isAdded) {
                // Image loading is paused while scrolling and resumed once idle, if the fragment
                // is still attached.
                Glide.with(uiContext).resumeRequests()
            }
        } else {
            // Both timers restart on every non-idle state (dragging or settling), so duration runs
            // from the last such change to the pass.
            scrollYSlidingStartTime = System.currentTimeMillis()
            scrollXSlidingStartTime = System.currentTimeMillis()
            if (uiContext.isAdded) {
                Glide.with(uiContext).pauseAllRequests()
            }
        }
        // Hides the keyboard only in search fragments, when the config allows it and the keyboard
        // is showing.
        if (ClientConfig.get().enableScrollHideKeyboard && newState != RecyclerView.SCROLL_STATE_IDLE) {
            if (needHideSoftKeyBoard && iNativeContext.uiContext is NativeBaseSearchFragment
                    && KeyboardUtils.isSoftInputVisible(iNativeContext.uiContext.activity)) {
                needHideSoftKeyBoard = false
                KeyboardUtils.hideSoftInput(recyclerView)
            }
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // Accumulated with negated deltas. The slide code compares only magnitudes, so the sign
        // matters mostly for the direction checks.
        totalYDistance -= dy
        totalXDistance -= dx
    }

    /**
     * Public entry point for a manual exposure pass, e.g. after data loads. It does nothing when
     * the adapter is missing or empty.
     */
    fun tryNotifyExposureEvent(recyclerView: RecyclerView, delay: Long = 800L, searchKey: String = "") {
        val adapter = recyclerView.adapter
        if ((adapter?.itemCount ?: 0) == 0) { //无数据
            return
        }
        this.recyclerView = recyclerView
        this.searchKey = searchKey
        // Clears stale baselines only if nothing has scrolled, then replaces any pending pass with
        // one after the given delay.
        resetScrollSlideXYDistance()
        ThreadUtils.cancelAsyncTaskAction(exposureRunnable)
        ThreadUtils.runInAsyncTaskDelayed(exposureRunnable, delay)
    }
}
