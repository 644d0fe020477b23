/*
 * Shows a labelled set of up to six apps as one or two stacked group views of at most three apps
 * each. onBindData trims the list, splits it, and binds each part to a group view that already
 * exists or queues an async inflation of the group layout. onInflateFinished then adds each
 * arriving view and binds it with the split lists stored by the latest bind. Group views are kept
 * and reused, so once both exist, binding happens at once. onFinishInflate must run before any
 * bind because it sets up the label view and the inflater, and exposure analytics come from
 * whichever groups are fully on screen.
 */
package com.xiaomi.appuniverse.common.component.featured_app_set

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppSetData
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppSet
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.Trace

class AppSetListView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
    IBindable, INestedAnalyticInterface, AsyncLayoutInflater.OnInflateFinishedListener {

    /**
     * Apps for the first group, at most three; set on every bind and read again when a queued
     * inflation finishes.
     */
    private var firstListAppSet: List<ListAppSet>? = null
    /**
     * Apps past the third, at most three more; only reassigned when the set has more than three
     * apps, so it can keep an earlier bind's tail while the second group is hidden.
     */
    private var secondListAppSet: List<ListAppSet>? = null

    /**
     * Both start null and are filled in arrival order by onInflateFinished, then reused by later
     * binds.
     */
    private var firstAppSetItemView: AppSetGroupView? = null
    private var secondAppSetItemView: AppSetGroupView? = null
    private lateinit var featuredListAppSetData: AppSetData

    private lateinit var labelView: CommonLabelView
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    private lateinit var asyncLayoutInflater: AsyncLayoutInflater

    override fun onFinishInflate() {
        super.onFinishInflate()
        labelView = findViewById(R.id.label)
        asyncLayoutInflater = AsyncLayoutInflater(context)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int
    ) {
        Trace.beginSection("AppSetListView.onBindData")
        // The cast throws for any other bean type, and listAppset must be non-null below.
        featuredListAppSetData = (data as AppSetData)
        this.iNativeContext = iNativeContext

        val commLabelData = featuredListAppSetData.commLabelData
        labelView.onBindItem(iNativeContext, commLabelData)
        var listAppset: List<ListAppSet> = featuredListAppSetData.listAppset!!
        // Game collections show at most three apps, other sets at most six
        listAppset = if (data.componentType == "nativeGameCollection" && listAppset.size > 3) {
            listAppset.subList(0, 3)
        } else if (listAppset.size >= 6) {
            listAppset.subList(0, 6)
        } else {
            listAppset
        }
        val size = listAppset.size
        // Example: five apps split into three for the first group and two for the second, while a
        // game collection of five is cut to three and the second group is hidden.
        if (size <= 3) {
            firstListAppSet = listAppset.subList(0, size)
            if (firstAppSetItemView != null) {
                firstAppSetItemView!!.onBindData(iNativeContext, firstListAppSet!!, 0)
            } else {
                // The new view is not attached here; onInflateFinished adds it and binds it from
                // firstListAppSet.
                asyncLayoutInflater.inflate(R.layout.app_set_group_view, this, this)
            }
            secondAppSetItemView?.visibility = GONE
        } else {
            firstListAppSet = listAppset.subList(0, 3)
            secondListAppSet = listAppset.subList(3, size)
            if (firstAppSetItemView != null) {
                firstAppSetItemView!!.onBindData(
                    iNativeContext, firstListAppSet!!, 0
                )
            } else {
                asyncLayoutInflater.inflate(R.layout.app_set_group_view, this, this)
            }
            secondAppSetItemView?.visibility = VISIBLE
            if (secondAppSetItemView != null) {
                secondAppSetItemView!!.onBindData(
                    iNativeContext, secondListAppSet!!, 1
                )
            } else {
                // When neither group exists both requests are queued; since both use the same
                // layout, whichever view arrives first becomes the first group.
                asyncLayoutInflater.inflate(R.layout.app_set_group_view, this, this)
            }
        }
        Trace.endSection()
    }

    override fun adaptTheme(themeConfig: ThemeConfig) {
        if (!TextUtils.isEmpty(themeConfig.backgroundColor)) {
            DarkUtils.adaptDarkBackground(this, android.R.color.transparent)
        }
    }

    override fun adaptDarkMode() {
        if (AppDetailUtils.isDirectMailStyle(this)) {
            setBackgroundResource(R.color.direct_mail_view_bg_color)
        } else {
            setBackgroundColor(resources.getColor(R.color.app_detail_window_bg_color))
        }
    }

    // The first inflated group holds the first three apps, the next one the rest
    override fun onInflateFinished(view: View, resid: Int, parent: ViewGroup?) {
        // Binds from the lists stored when the view arrives, so a bind that ran while inflation
        // was pending is reflected.
        if (firstAppSetItemView == null) {
            this.firstAppSetItemView = view as AppSetGroupView
            addView(view)
            firstAppSetItemView?.onBindData(iNativeContext, firstListAppSet!!, 0)
        } else {
            this.secondAppSetItemView = view as AppSetGroupView
            // Inflating with this view as parent gives the view LinearLayout params, so the cast
            // holds; the 14.55 dp top margin separates it from the first group.
            val layoutParams = view.layoutParams as LinearLayout.LayoutParams
            val dp2Px = dp2Px(14.55f)
            layoutParams.topMargin = dp2Px
            addView(view, layoutParams)
            secondAppSetItemView?.onBindData(iNativeContext, secondListAppSet!!, 1)
        }
    }

    /**
     * A group counts only when UIUtils reports it fully visible, and then each of its apps with
     * non-null item params is reported; the flag argument is not consulted.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        val analyticsParams = ArrayList<AnalyticParams>()
        if (firstAppSetItemView != null && UIUtils.isViewCompleteVisible(firstAppSetItemView!!)) {
            if (firstListAppSet != null) {
                firstListAppSet!!.forEach { appData ->
                    NativeAnalyticUtils.createItemParams(appData.itemRefInfo)?.let {
                        analyticsParams.add(
                            it
                        )
                    }
                }
            }
        }
        if (secondAppSetItemView != null && UIUtils.isViewCompleteVisible(secondAppSetItemView!!)) {
            if (secondListAppSet != null) {
                secondListAppSet!!.forEach { appData ->
                    NativeAnalyticUtils.createItemParams(appData.itemRefInfo)?.let {
                        analyticsParams.add(
                            it
                        )
                    }
                }
            }
        }

        return analyticsParams
    }
}
