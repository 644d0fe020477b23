/*
 * Reports analytics exposure for a carousel banner, once per page position. The helper listens for
 * page changes: onPageSelected records the position and posts a delayed runnable on the main
 * thread, which sends two events only if the banner is fully visible. These are a native exposure
 * event built from the current item's bean and a OneTrack "expose" event carrying ad ids. Both
 * take their parameters from a RefInfo built from the banner's current item and the fragment
 * context's analytics params. getExposeEventItems lets outside callers pull the same item params.
 */
package com.xiaomi.appuniverse.common.utils

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.MineMiddleBannerBean
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.mine_middle.MineMiddleBannerAdapter
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.ThreadUtils
import com.youth.banner.Banner
import com.youth.banner.listener.OnPageChangeListener

import org.json.JSONArray

class MineMiddleBannerExposureHelper(
    val banner: Banner<MineMiddleBannerBean, MineMiddleBannerAdapter>,
    val iNativeContext: INativeFragmentContext<BaseFragment>
) : OnPageChangeListener, IAnalyticInterface {

    /**
     * Positions already scheduled for reporting. Nothing here clears it, so each position is
     * scheduled at most once for the life of this helper.
     */
    private val exposedList = ArrayList<Int>()

    val analyticParams = iNativeContext.analyticsParams

    override fun onPageScrolled(
        position: Int, positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    // Each page is reported only once, after a short delay so quick swipes don't trigger exposure.
    override fun onPageSelected(position: Int) {
        if (exposedList.contains(position)) {
            return
        }
        // The position is marked before the delayed report runs. If a later swipe cancels the
        // pending run, this position stays marked and is never reported.
        exposedList.add(position)
        // Cancelling first means that within 800 ms only the most recently selected page is
        // reported.
        ThreadUtils.cancelRun(exposureRunnable)
        ThreadUtils.runOnMainThreadDelayed(exposureRunnable, 800)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * Guards every getData call that uses the real position, which must lie in [0, realCount).
     */
    private fun checkBannerPositionLegal(): Boolean {
        return (getBannerRealPosition() < banner.adapter.realCount
                && getBannerRealPosition() >= 0)
    }

    private fun createRefInfo(): RefInfo {
        val oneTrackParams = NonNullMap<String, Any>(HashMap())
        // item_type is always read from item 0, so the adapter must hold at least one item.
        // item_name is added only when the current position is legal.
        oneTrackParams.put("item_type", (banner.adapter.getData(0) as MineMiddleBannerBean).realItemType)
        oneTrackParams.put("show_type", "nativeMyPageCarouselBanner")
        oneTrackParams.put("item_position", getBannerRealPosition())
        if (checkBannerPositionLegal()) {
            oneTrackParams.put("item_name", (banner.adapter.getData(getBannerRealPosition()) as MineMiddleBannerBean).linkTitle)
        }

        // currentItem is the raw pager index, while getRealPosition maps it to a data index. The
        // two can differ, for example when the banner loops, so ref and pos use the raw index and
        // item_position uses the mapped one.
        return RefInfo(analyticParams.get("ref"), banner.currentItem.toLong())
            .addExposureParams(iNativeContext)
            .addPos("nativeMyPageCarouselBanner_" + banner.currentItem + "_0", false)
            .addLocalOneTrackParams(oneTrackParams)
    }

    private fun getBannerRealPosition() : Int {
        return banner.adapter.getRealPosition(banner.currentItem)
    }

    /**
     * Returns one entry, or none when createItemParams yields null. For a legal position, the
     * entry carries the bean's monitor URLs as a JSON array string and its ext value.
     */
    private fun getItemExposure(): List<AnalyticParams> {
        val refInfo = createRefInfo()
        val extra = NativeAnalyticUtils.createItemParams(refInfo)
        if (checkBannerPositionLegal()) {
            val bannerBean = banner.adapter.getData(getBannerRealPosition()) as MineMiddleBannerBean?
            if (bannerBean != null) {
                if (!CollectionUtils.isEmpty(bannerBean.viewMonitorUrl) && extra != null) {
                    val jsonArray = JSONArray(bannerBean.viewMonitorUrl)
                    extra.add("viewMonitorUrl", jsonArray.toString())
                }
                if (extra != null) {
                    extra.add("ex", bannerBean.ext)
                }
            }
        }

        val list: MutableList<AnalyticParams> = ArrayList()
        if (extra != null) {
            list.add(extra)
        }
        return list
    }

    private fun trackVisibleBannerExposure() {
        val adapter = banner.adapter as MineMiddleBannerAdapter?
        if (adapter != null) {
            if (checkBannerPositionLegal()) {
                val data = adapter.getData(getBannerRealPosition())
                val viewMonitorUrl = data.viewMonitorUrl
                // Monitor URLs are passed as an extra argument only when the bean has some.
                if (CollectionUtils.isEmpty(viewMonitorUrl)) {
                    NativeAnalyticUtils.trackNativeExposureEvent(
                        analyticParams,
                        getItemExposure()
                    )
                } else {
                    val jsonArray = JSONArray(viewMonitorUrl)
                    NativeAnalyticUtils.trackNativeExposureEvent(
                        analyticParams,
                        getItemExposure(),
                        jsonArray.toString()
                    )
                }
            }

        }
    }

    private fun trackVisibleViewsExposureEvent(){
        // If the banner is not fully visible when the delay ends, nothing is sent. The position is
        // already in exposedList, so it is not reported later.
        if (UIUtils.isViewCompleteVisible(banner)){
            trackVisibleBannerExposure()
            // A fresh RefInfo is built here. tag_id and ad_id are added only for a legal position
            // with a non-null bean.
            val trackParams: MutableMap<String, Any?>? = OneTrackAnalyticUtils.createOneTrackParams(createRefInfo())
            if (trackParams != null) {
                if (checkBannerPositionLegal()) {
                    val bannerBean = banner.adapter.getData(getBannerRealPosition()) as MineMiddleBannerBean?
                    if (bannerBean != null) {
                        trackParams["tag_id"] = bannerBean.adTagId
                        trackParams["ad_id"] = bannerBean.adId
                    }
                }

                OneTrackAnalyticUtils.trackEvent("expose", trackParams)
            }
        }
    }

    /**
     * This is a single shared instance, so cancelRun in onPageSelected can remove the pending
     * post.
     */
    private val exposureRunnable: Runnable = object : Runnable {
        override fun run() {
            trackVisibleViewsExposureEvent()
        }
    }

    /**
     * isCompleteVisible is ignored. The result always describes the banner's current item.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        return getItemExposure()
    }

}
