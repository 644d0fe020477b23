/*
 * Renders one horizontally scrolling row of components under an optional title. onFinishInflate
 * must run first so the title and list views exist. bindData then picks the label from the
 * concrete Three2TwoData subtype, gives the list a horizontal LinearLayoutManager, a fresh
 * BaseComponentBinderAdapter and a RecyclerViewExposureHelper scroll listener that share that
 * adapter, and finally hands over the component list. getExposeEventItems reads the list's
 * currently visible range and asks the same adapter for exposure items, so it depends on bindData
 * having run.
 */
package com.xiaomi.appuniverse.common.component.mine_middle

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.BaseComponentBinderAdapter
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.componentbeans.CommonLabelData
import com.xiaomi.appuniverse.common.component.componentbeans.MineAppToolsData
import com.xiaomi.appuniverse.common.component.componentbeans.MineMiddleActivityData
import com.xiaomi.appuniverse.common.component.componentbeans.Three2TwoData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.utils.RecyclerViewExposureHelper
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.common.view.ListAppRecyclerView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.Trace
import com.youth.banner.R

class MineMiddleListView : LinearLayout, IBindable, INestedAnalyticInterface {
    private lateinit var title: TextView
    private lateinit var recyclerView: ListAppRecyclerView
    /**
     * Created anew on every bindData call; exposure queries fail with
     * UninitializedPropertyAccessException until the first bind.
     */
    private lateinit var adapter: BaseComponentBinderAdapter<BaseNativeComponent>

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The title id is resolved through the banner library's R class, while the list id below
        // uses the app's own R.
        title = findViewById(R.id.title)
        recyclerView = findViewById(com.xiaomi.appuniverse.R.id.recycler_view)
        DarkUtils.adaptDarkBackground(this)
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
    }

    fun bindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: Three2TwoData?, componentList: List<BaseNativeComponent>) {
        Trace.beginSection("MineMiddleListView.bindData")
        // Only MineMiddleActivityData and MineAppToolsData carry a label; any other subtype, or
        // null, falls back to a default CommonLabelData.
        val labelData = when (data) {
            is MineMiddleActivityData -> {
                data.labelData
            }
            is MineAppToolsData -> {
                data.labelData
            }
            else -> {
                CommonLabelData("", false)
            }
        }
        // When showTitle() is false the title is GONE, so it takes no space in the layout.
        if (!labelData.showTitle()) {
            title.visibility = GONE
        } else {
            title.visibility = VISIBLE
            title.text = labelData.title
        }
        recyclerView.layoutManager = LinearLayoutManager(context).apply { orientation = RecyclerView.HORIZONTAL }
        adapter = BaseComponentBinderAdapter(iNativeContext)
        // The exposure helper receives the same adapter instance that is set on the list, so
        // scroll-driven and on-demand exposure reads see the same items.
        val scrollListener = RecyclerViewExposureHelper(iNativeContext, adapter)
        recyclerView.addOnScrollListener(scrollListener)
        recyclerView.adapter = adapter
        // Data is supplied after the adapter is attached, so the list renders from this call.
        adapter.setDataList(componentList)
        Trace.endSection()
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {

        // If no visible range can be computed the method returns null, which the parent's
        // aggregation skips.
        UIUtils.getVisibleRange(recyclerView)?.let {
            return adapter.getExposeEventItems(false, it)
        }
        return null
    }
}
