/*
 * Builds the MineMiddle area as a vertical stack of child views driven by a keyed map. bindData
 * clears earlier children, then walks the map in its iteration order: keys with a menu or
 * app-tools prefix become inflated MineMiddleListView rows, and carousel keys become a Banner with
 * its own exposure helper and click handler. Every list row, and every banner's exposure helper,
 * goes into viewList. getExposeEventItems merges their exposure items, so its output follows the
 * map's order.
 */
package com.xiaomi.appuniverse.common.component.mine_middle

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.lifecycle.LifecycleOwner

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.MineMiddleBannerBean
import com.xiaomi.appuniverse.common.component.componentbeans.MineMiddleBannerData
import com.xiaomi.appuniverse.common.component.componentbeans.Three2TwoData
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.utils.MineMiddleBannerExposureHelper
import com.xiaomi.appuniverse.common.utils.getCommentListFromBean
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.NonNullMap
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator
import com.youth.banner.indicator.RectangleIndicator

import org.json.JSONObject

class MineMiddleView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) , INestedAnalyticInterface, ICompatViewContext {

    /**
     * Resolved once at construction; the banner later uses it as both its context and its
     * LifecycleOwner.
     */
    private val activityContext = getActivityContext(context)

    private fun addBanner(
        entry: Map.Entry<String, Any?>,
        iNativeContext: INativeFragmentContext<BaseFragment>
    ) {
        // The entry value must be a MineMiddleBannerData, otherwise the cast throws
        // ClassCastException.
        val bannerData = entry.value as MineMiddleBannerData
        bannerData.initComponentType("nativeMyPageCarouselBanner")
        val banner = bindBanner(bannerData, iNativeContext, activityContext)
        // The helper listens to page changes on this banner and is the object kept for exposure
        // reporting, not the banner itself.
        val scrollListener = MineMiddleBannerExposureHelper(banner, iNativeContext)
        banner.addOnPageChangeListener(scrollListener)
        scrollListener.getExposeEventItems(true)
        // Kept so that getExposeEventItems also reports this banner's exposures.
        viewList.add(scrollListener)
    }

    private fun addListView(
        entry: Map.Entry<String, Any?>,
        iNativeContext: INativeFragmentContext<BaseFragment>,
        componentType: String
    ): MineMiddleListView {
        val listViewData = entry.value as Three2TwoData
        // Inflated with no parent, so the margins come only from the LayoutParams set below.
        val mineMiddleListView = View.inflate(context, R.layout.mine_middle_list_view, null) as MineMiddleListView
        val params =
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        // The same dimension is used for the top and bottom margins, matching the banner's
        // vertical spacing.
        params.topMargin =  AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_16_36)
        params.bottomMargin = AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_16_36)
        addView(mineMiddleListView, params)
        // Binding happens after addView, so onFinishInflate has already found the row's title and
        // list.
        mineMiddleListView.bindData(
            iNativeContext,
            listViewData,
            getCommentListFromBean(listViewData, componentType)
        )
        return mineMiddleListView
    }

    private fun bindBanner(
        data: MineMiddleBannerData?,
        iNativeContext: INativeFragmentContext<BaseFragment>,
        activityContext: Context?
    ): Banner<MineMiddleBannerBean, MineMiddleBannerAdapter> {
        val banner: Banner<MineMiddleBannerBean, MineMiddleBannerAdapter> = Banner(activityContext)
        // Throws NullPointerException if data or its bannerList is null.
        val datas = data?.bannerList!!
        val mineMiddleBannerAdapter = MineMiddleBannerAdapter(datas)
        // addBannerLifecycleObserver casts activityContext to LifecycleOwner, so a context that is
        // not one throws ClassCastException.
        banner
            .setAdapter(mineMiddleBannerAdapter)
            .setIndicator(CircleIndicator(activityContext))
            .setIntercept(false)
            .addBannerLifecycleObserver(
                activityContext as LifecycleOwner
            )
            .setIndicator(RectangleIndicator(activityContext))
            .setIndicatorSelectedColorRes(R.color.native_mine_banner_ndicator_select)
            .setIndicatorSpace(
                AppGlobals.getResources()
                    .getDimensionPixelSize(R.dimen.native_banner_indicator_space)
            )
            .setIndicatorSelectedWidth(
                AppGlobals.getResources()
                    .getDimensionPixelSize(R.dimen.native_banner_indicator_select_width)
            )
            .setIndicatorNormalWidth(
                AppGlobals.getResources()
                    .getDimensionPixelSize(R.dimen.native_banner_indicator_normal_width)
            )
            .setBannerRound(
                AppGlobals.getResources()
                    .getDimensionPixelSize(R.dimen.dp_13_09).toFloat()
            )
        // A width dimension is used as the banner's fixed height.
        val height =
            AppGlobals.getResources().getDimensionPixelSize(R.dimen.native_mine_banner_item_width)
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,height)
        params.topMargin = AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_16_36)
        params.bottomMargin = AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_16_36)
        params.leftMargin = AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_21_81)
        params.rightMargin = AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_21_81)
        addView(banner, params)
        // The listener is set after the banner is built; clicks report through it with the clicked
        // bean and its position.
        mineMiddleBannerAdapter.onBannerItemListener = object :
            OnBannerItemListener<MineMiddleBannerBean> {
            override fun OnBannerItemClick(data: MineMiddleBannerBean, position: Int) {
                val parentParams = iNativeContext.getAnalyticsParams()
                // The reference uses the parent's "ref" analytics value and the clicked position
                // as a long.
                val refInfo =
                    RefInfo(parentParams["ref"], position.toLong()).addExposureParams(iNativeContext)
                refInfo.addLocalOneTrackParams(NonNullMap<String, Any?>(HashMap()).apply {
                    put("item_name", data.linkTitle)
                    put("item_type", data.realItemType)
                    put("show_type", "nativeMyPageCarouselBanner")
                    put("tag_id", data.adTagId)
                    put("", data.adId)
                })
                // For example, position 2 gives the position string
                // "nativeMyPageCarouselBanner_2_0".
                refInfo.addPos("nativeMyPageCarouselBanner" + "_" + position + "_" + 0, true)
                refInfo.addAdEx(data.ext)
                refInfo.addClickMonitorUrl(data.clickMonitorUrl)
                //执行跳转
                JumpUtils.dealWithBannerJumps(
                    iNativeContext, JSONObject(JSONParser.get().objectToJSON(data)), refInfo
                )
            }
        }
        return banner
    }
    /**
     * Rebuilt on every bindData call, holding one entry per list row or banner, in map order.
     */
    var viewList: MutableList<IAnalyticInterface> = mutableListOf()

    fun bindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        menuMap: Map<String, Any?>
    ) {
        // Clearing views and viewList together keeps the exposure sources in step with the
        // children on screen.
        removeAllViews()
        viewList.clear()
        menuMap.entries.forEach {
            val key = it.key
            // Keys are matched by prefix, so several entries of one kind each add their own view,
            // and keys matching no prefix are skipped.
            if (key.startsWith("nativeMyPageMenu")) {
                viewList.add(addListView(it, iNativeContext, "nativeMyPageMenu"))
            } else if (key.startsWith("nativeMyPageCarouselBanner")) {
                addBanner(it, iNativeContext)
            } else if (key.startsWith("nativeMyPageAppTools")) {
                viewList.add(addListView(it, iNativeContext, "nativeMyPageAppTools"))
            }
        }
    }

    /**
     * Merges exposure items from every entry in viewList, in order; an entry that returns null
     * adds nothing.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams> {
        val totalExposeEvents = mutableListOf<AnalyticParams>()
        viewList.forEach {
            it.getExposeEventItems(isCompleteVisible)?.let { totalExposeEvents.addAll(it) }
        }
        return totalExposeEvents
    }


}
