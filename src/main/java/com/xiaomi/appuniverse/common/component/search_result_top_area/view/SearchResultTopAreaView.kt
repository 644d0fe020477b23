/*
 * Builds the top area from a SearchResultTopAreaData. Each new bind clears the children and
 * inflates one SearchResultTopAreaItemView per tile, up to three, sized and spaced by a
 * SearchResultTopAreaViewConfig for that count. Each item gets the shared host, its position and a
 * click listener that turns the bean into JSON and passes it to JumpUtils. Exposure collection
 * walks the children and merges the params of those that are visible and on screen.
 */
package com.xiaomi.appuniverse.common.component.search_result_top_area.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.search_result_top_area.SearchResultTopAreaBean
import com.xiaomi.appuniverse.common.component.search_result_top_area.SearchResultTopAreaData
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.TextUtils
import org.json.JSONObject

class SearchResultTopAreaView : LinearLayout, IBindable, IAnalyticInterface {
    constructor(context: Context) : super(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var searchResultTopAreaData: SearchResultTopAreaData? = null

    /**
     * Order matters: the item is added with its layout params before binding, because the item
     * view reads those params to size its image request. The shared host is written into the bean
     * here and replaces any host the tile had.
     */
    fun addItemView(iNativeContext: INativeFragmentContext<BaseFragment>, searchResultTopAreaBean: SearchResultTopAreaBean, viewConfig: SearchResultTopAreaViewConfig, index: Int, host: String?) {
        val itemView = View.inflate(context, R.layout.component_search_result_top_area_item_layout, null) as SearchResultTopAreaItemView
        val layoutParams = LayoutParams(viewConfig.viewWidth, viewConfig.viewHeight)
        layoutParams.leftMargin = viewConfig.getLeftMargin(index)
        itemView.setOnClickListener { onItemClick(iNativeContext, searchResultTopAreaBean) }
        addView(itemView, layoutParams)
        searchResultTopAreaBean.initPos(index)
        searchResultTopAreaBean.host = host
        itemView.onBindItem(iNativeContext, searchResultTopAreaBean, index)
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        val list: MutableList<AnalyticParams> = ArrayList()
        val childCount = childCount
        if (childCount <= 0) {
            return list
        }
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // A child must be VISIBLE, have every ancestor shown and have some on-screen rect; the
            // item then applies its own full-visibility check.
            if (child is SearchResultTopAreaItemView
                    && child.visibility == View.VISIBLE
                    && child.isShown
                    && child.getGlobalVisibleRect(Rect())) {
                list.addAll(child.getExposeEventItems(isCompleteVisible))
            }
        }
        return list
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Binding the same data object again keeps the current children; new data replaces all of
        // them.
        if (data is SearchResultTopAreaData && searchResultTopAreaData != data) {
            searchResultTopAreaData = data
            removeAllViews()
            searchResultTopAreaData?.apply {
                list?.let { topAreaList: MutableList<SearchResultTopAreaBean> ->
                    val topAreaListSize = topAreaList.size.coerceAtMost(3)
                    val viewConfig = SearchResultTopAreaViewConfig(topAreaListSize)
                    for ((index, data) in topAreaList.withIndex()) {
                        if (index >= topAreaListSize) {
                            // This returns from onBindData itself, not just from the loop; nothing
                            // follows the loop, so the effect is the same.
                            return
                        }
                        addItemView(iNativeContext, data, viewConfig, index, host)
                    }
                }
            }
        }
    }

    fun onItemClick(iNativeContext: INativeFragmentContext<BaseFragment>, data: SearchResultTopAreaBean) {
        val dataJson = JSONParser.get().objectToJSON(data)
        // An empty serialisation ends the click with no jump.
        if (TextUtils.isEmpty(dataJson)) {
            return
        }

        JSONObject(dataJson).apply {
            // A present deepLink is stored under "link", and JSONObject.put replaces any link
            // value already in the JSON, so the jump uses the deep link.
            data.deepLink?.let {
                this@apply.put("link", it)
            }
            JumpUtils.dealWithBannerJumps(iNativeContext, this, data.itemRefInfo)
        }
    }
}
