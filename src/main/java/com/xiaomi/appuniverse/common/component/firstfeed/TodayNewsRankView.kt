/*
 * Shows a card whose list of apps is rendered by an inner ListAppRecyclerView, and reports
 * exposure analytics for the card and its items. onFinishInflate looks up the recycler, so it must
 * run before onBindData can pass apps to it. onBindData keeps the bean and hands its filtered apps
 * to the recycler. getExposeEventItems builds one card-level entry from that bean and appends the
 * recycler's own entries. dispatchTouchEvent tracks the pointer between events so the parent can
 * take over gestures that are mostly horizontal.
 */
package com.xiaomi.appuniverse.common.component.firstfeed

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.common.view.ListAppRecyclerView
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import kotlin.math.abs

class TodayNewsRankView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null
) :
    RelativeLayout(context, attributeSet), IBindable,
    IAnalyticInterface {
    /**
     * Last bound bean, compared with != in onBindData so that the same data is not rebound; it is
     * also the source for getRefInfo and the card exposure entry.
     */
    private var listAppsData: ListAppsData? = null
    /**
     * Stays null until onFinishInflate finds R.id.recycler_view; every use is null-safe, so
     * binding before inflation quietly does nothing.
     */
    private var recyclerView: ListAppRecyclerView? = null
    private fun initView() {
        recyclerView = findViewById(R.id.recycler_view)
    }

    /**
     * Pointer position from the previous DOWN or MOVE, truncated to Int, in this view's
     * coordinates.
     */
    private var lastX = 0
    private var lastY = 0

    /**
     * Example: a move from (100,50) to (130,60) has |30| > |10|, so the parent is allowed to
     * intercept; a move from (100,50) to (105,90) requests nothing and leaves the parent's current
     * setting as it is. Every event still goes to super, and its result is returned.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = ev.x.toInt()
                lastY = ev.y.toInt()
            }
            MotionEvent.ACTION_MOVE -> {
                // 获取当前的点击位置
                val px: Int = ev.x.toInt()
                val py: Int = ev.y.toInt()
                //判断是左右滑动还是上下滚动
                val isPortrait = abs(px - lastX) > abs(py - lastY)
                // 判断是否是左右滑动（水平方向的位移比垂直方向的位移大）
                if (isPortrait) {
                    // 允许父容器拦截事件
                    parent.requestDisallowInterceptTouchEvent(false)
                }
                // 更新上一次的位置
                lastX = px
                // Updated on every MOVE, so each comparison uses the step since the last event
                // rather than the total distance since DOWN.
                lastY = py
            }
        }

        // 让子控件处理事件
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The card entry, if any, comes first, followed by the recycler's entries; with no data and no
     * recycler the list is empty.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams> {
        var result: MutableList<AnalyticParams> = ArrayList<AnalyticParams>()
        if (isCompleteVisible || UIUtils.isViewCompleteVisible(this)) {
            listAppsData?.itemRefInfo?.let { it ->
                it.addLocalOneTrackParams("item_type", "card")
                NativeAnalyticUtils.createItemParams(it, false, true)?.let {
                    result.add(it)
                }
            }
        }
        recyclerView?.getExposeEventItems(isCompleteVisible)?.let { result.addAll(it) }
        return result
    }

    fun getRefInfo(): RefInfo? {
        return listAppsData?.refInfo
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // A bean that is not a ListAppsData is ignored; an equal bean leaves both the stored data
        // and the recycler untouched.
        if (listAppsData != data && data is ListAppsData) {
            listAppsData = data
            recyclerView?.bindListData(iNativeContext, data.getFilteredApps(), 1)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The child views exist only after inflation, so the recycler lookup has to wait until
        // now.
        initView()
    }

    override fun adaptDarkMode() {
        super<IBindable>.adaptDarkMode()
    }

    override fun adaptTheme(
        iNativeContext: INativeFragmentContext<BaseFragment>
    ) {
        super<IBindable>.adaptTheme(iNativeContext)
    }

    override fun adaptTheme(config: ThemeConfig) {
        super<IBindable>.adaptTheme(config)
    }

    override fun onBindItem(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        nativeBean: BaseNativeBean,
        position: Int,
        isCompleteVisible: Boolean
    ) {
        super<IBindable>.onBindItem(
            iNativeContext,
            nativeBean,
            position,
            isCompleteVisible
        )
    }
}
