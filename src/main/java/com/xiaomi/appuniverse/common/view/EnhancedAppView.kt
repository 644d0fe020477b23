/*
 * A list row view that wraps an app item view with a percentage text and a divider. Child views
 * are looked up once in onFinishInflate, so onBindData must run only after inflation. Binding
 * casts the bean, fills the text, passes the bean on to the app item view and toggles the divider.
 * Exposure tracking is answered entirely by the inner app item view.
 */
package com.xiaomi.appuniverse.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.item_view.ListAppItemView
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.Trace

/**
 *
 * [onFinishInflate] - 获取组件元素
 *
 * [IBindable] - 数据绑定方法实现
 *
 * [INestedAnalyticInterface] - 曝光事件统计
 */
class EnhancedAppView(
    context: Context?,
    attrs: AttributeSet?,
) : LinearLayout(context, attrs), IBindable, INestedAnalyticInterface {

    /**
     * Replaced on each bind; because it is lateinit, reading it before the first bind throws.
     */
    private lateinit var appInfoNative: AppInfoNative

    private lateinit var appItemView: ListAppItemView

    private lateinit var percentInfoTv: TextView

    private lateinit var divider: View

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        // Exposure items come only from the inner app item view; this row adds none of its own.
        return appItemView.getExposeEventItems(isCompleteVisible)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int,
    ) {
        Trace.beginSection("EnhancedAppView.onBindData")
        // The cast throws ClassCastException for any bean that is not AppInfoNative.
        appInfoNative = data as AppInfoNative
        // 以HTML样式设置百分比信息
        percentInfoTv.text = TextUtils.getHtmlStyleText(appInfoNative.percentInfo)
        // 绑定、刷新子元素
        appItemView.onBindItem(iNativeContext, appInfoNative, position, false)
        // 需要显示指示器时隐藏分割线
        divider.visibility =
            if (appInfoNative.needShowIndicator()) View.GONE else View.VISIBLE
        Trace.endSection()
    }

    /**
     * Finds the three children by id; all later binding relies on these ids being present in the
     * inflated layout.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        percentInfoTv = findViewById(R.id.percentInfo)
        divider = findViewById(R.id.divider)
        appItemView = findViewById(R.id.native_app_item_view)
    }
}
