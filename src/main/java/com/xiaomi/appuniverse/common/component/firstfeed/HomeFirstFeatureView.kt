/*
 * A horizontal list container that binds a ListAppsData bean into a ListAppRecyclerView, forwards
 * exposure analytics to that list and exposes the bean's ref info. The list view is looked up in
 * onFinishInflate, and every later use goes through a safe call, so binding or exposure before
 * inflation finishes does nothing to the list. Touch dispatch remembers the previous pointer
 * position, and on a mostly horizontal move it tells the parent that it may intercept again. Every
 * event is then passed to normal dispatch.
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
import com.xiaomi.appuniverse.common.view.ListAppRecyclerView
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import kotlin.math.abs

/**
 * 绑定应用列表数据的横向列表视图
 *
 * @see com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
 */
class HomeFirstFeatureView(
        context: Context,
        attributeSet: AttributeSet? = null
) : RelativeLayout(context, attributeSet), IBindable, IAnalyticInterface {

    /**
     * Holds the last bound bean, compared with != in onBindData to skip rebinding equal data.
     */
    private var listAppsData: ListAppsData? = null
    /**
     * Stays null until onFinishInflate finds the view, so getExposeEventItems returns null before
     * then.
     */
    private var recyclerView: ListAppRecyclerView? = null
    /**
     * Holds the previous pointer coordinates in pixels, truncated to Int; updated on DOWN and on
     * every MOVE.
     */
    private var lastX: Int = 0
    private var lastY: Int = 0

    private fun initView() {
        recyclerView = findViewById(R.id.recycler_view)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = ev.x.toInt()
                lastY = ev.y.toInt()
            }

            // Distances are measured from the previous MOVE, not from DOWN. For example, moving
            // from (100,50) to (112,55) gives 12 > 5, so the parent is allowed to intercept. Equal
            // distances do nothing.
            MotionEvent.ACTION_MOVE -> {
                val x = ev.x.toInt()
                val y = ev.y.toInt()
                val xDistance = abs(x - lastX)               //X移动的距离
                val yDistance = abs(y - lastY)               //Y移动的距离
                if (xDistance > yDistance) {
                    parent.requestDisallowInterceptTouchEvent(false)
                }
                lastX = x
                lastY = y
            }
        }
        // The event always continues through the normal dispatch, whatever the drag direction.
        return super.dispatchTouchEvent(ev)
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        return recyclerView?.getExposeEventItems(isCompleteVisible)
    }

    fun getRefInfo(): RefInfo? {
        return listAppsData?.refInfo
    }

    override fun onBindData(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            data: BaseNativeBean,
            position: Int
    ) {
        // Rebinds only when the bean differs and is a ListAppsData; other bean types are ignored
        // and keep the previous data. The list receives the filtered apps rather than the full
        // list.
        if (listAppsData != data && data is ListAppsData) {
            // Stored even if recyclerView is still null, so a later bind with equal data is
            // skipped.
            listAppsData = data
            recyclerView?.bindListData(iNativeContext, data.getFilteredApps(), 1)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
    }
}
