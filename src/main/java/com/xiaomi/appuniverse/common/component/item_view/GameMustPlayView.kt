/*
 * Shows a labelled group of six fixed child views, two cards then four app rows, filled from a
 * ListAppsData. onBindData binds the label, stores the filtered app list and passes each app to
 * the child at the same index. getExposeEventItems later walks the children in that same order and
 * reports analytics for those fully on screen. Both lists are lateinit, so exposure reporting
 * relies on a bind having happened first.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Trace

class GameMustPlayView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), IBindable,
    INestedAnalyticInterface {

    private lateinit var labelView: CommonLabelView

    private lateinit var listApps: List<AppInfoNative>

    private lateinit var mustPlayApps: List<IBindable>

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        val exposeItems = ArrayList<AnalyticParams>()
        // Child i pairs with listApps[i]. Children past the end of the bound apps, children not
        // completely visible, and apps for which createItemParams returns null add nothing.
        mustPlayApps.forEachIndexed { index, iBindable ->
            val view = iBindable as View

            if (index < listApps.size && UIUtils.isViewCompleteVisible(view)) {
                NativeAnalyticUtils.createItemParams(listApps[index].itemRefInfo)?.let { item ->
                    exposeItems.add(item)
                }
            }
        }
        return exposeItems
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        Trace.beginSection("GameMustPlayView.onBindData")
        if (data !is ListAppsData) {
            return
        }
        labelView.onBindItem(iNativeContext, data.commonLabelData)
        // The result is asserted non-null, so this throws if getFilteredApps returns null.
        listApps = data.getFilteredApps(0, 1)!!
        // Only the first six apps reach a child. With eight apps the last two are stored but never
        // shown; with four apps the last two app rows are not rebound.
        listApps.forEachIndexed { index, app ->
            if (index < mustPlayApps.size) {
                // Position, item position and reference info all take the list index before the
                // child binds, so each app's analytics carry its slot.
                app.initPos(index)
                app.initItemPosition(index)
                app.initRefInfo(iNativeContext, index)
                mustPlayApps[index].onBindItem(iNativeContext, app, index, false)
            }
        }
        Trace.endSection()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        labelView = findViewById(R.id.label)

        // The order here matters, because an index in this list is matched against the same index
        // in listApps during both binding and exposure.
        mustPlayApps = listOf(
            findViewById<View>(R.id.card_view1) as IBindable,
            findViewById<View>(R.id.card_view2) as IBindable,
            findViewById<View>(R.id.app_view1) as IBindable,
            findViewById<View>(R.id.app_view2) as IBindable,
            findViewById<View>(R.id.app_view3) as IBindable,
            findViewById<View>(R.id.app_view4) as IBindable
        )
    }
}
