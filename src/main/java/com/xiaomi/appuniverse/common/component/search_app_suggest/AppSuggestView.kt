/*
 * Renders one search-suggestion card: a label or a big title above a ListAppRecyclerView, filled
 * from a ListAppsData whose componentType picks the padding, margins and binding mode.
 * onFinishInflate must run before onBindData, since it resolves the lateinit child views that
 * binding writes to. onBindData casts the bean, sets bottom padding, wires the label's more-click
 * to a jump built from the serialized data, then binds a grid, a one-row grid or a list. Unknown
 * types, an invalid grid and some empty lists hide the whole view. Exposure analytics come from
 * the recycler view, and notifyExposeEvent is called after each bind.
 */
package com.xiaomi.appuniverse.common.component.search_app_suggest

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
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.view.ListAppRecyclerView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.JSONParser
import org.json.JSONObject

/**
 * 搜索推荐
 */
class AppSuggestView(context: Context, attrs: AttributeSet?) : LinearLayout(context,attrs),IBindable,INestedAnalyticInterface {

    private lateinit var labelView: AppSuggestLabelView
    private lateinit var recyclerView: ListAppRecyclerView
    private lateinit var bigTitleTv: TextView
    /**
     * Set from outside before binding; onBindData copies it into labelView.title.
     */
    var title: String? = null
    /**
     * Assigned only in onBindData, so isGridListValid and the more-click listener need a prior
     * bind.
     */
    private lateinit var listAppsData: ListAppsData

    /**
     * True only when at least one full row fits: matrixSize holds rows then columns (used as mRow
     * and mColumn below). With matrixSize [2, 4], three apps give 3 / 4 = 0, so false, and five
     * apps give 1, so true. A null or empty list, a missing config, fewer than two entries or any
     * dimension below 1 all give false.
     */
    private fun isGridListValid(filteredApps: List<AppInfoNative>?): Boolean {
        if (filteredApps == null || filteredApps.isEmpty()) return false
        val nativeItemUiConfig = listAppsData.nativeItemUiConfig ?: return false

        val result = false
        val matrixSize = nativeItemUiConfig.matrixSize
        return if (matrixSize == null || matrixSize.size < 2 || matrixSize[0] < 1 || matrixSize[1] < 1 || filteredApps.size / matrixSize[1] <= 0) {
            result
        } else {
            true
        }
    }

    /**
     * Delegates to the recycler view, so it needs onFinishInflate to have run.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        return recyclerView.getExposeEventItems(isCompleteVisible)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        labelView = findViewById(R.id.label)
        bigTitleTv = findViewById(R.id.big_title)
        recyclerView = findViewById(R.id.recycler_view)
        if (Client.isEnableDarkMode()) {
            setBackgroundColor(resources.getColor(R.color.search_mini_app_background_dark))
        }
    }

    /**
     * Throws ClassCastException if data is not a ListAppsData.
     */
    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        this.listAppsData = data as ListAppsData
        data.initRefInfo(iNativeContext, position, data.componentType)
        // Converted from dp by dp2Px; any type not listed, such as "appSuggest", takes the else
        // value.
        var bottomPadding: Int = when (data.componentType) {
            "appSuggestGrid" -> {
                dp2Px(19.18f)
            }

            "verticalMoreApps" -> {
                dp2Px(5.45f)
            }

            "appSuggestHorizontal" -> {
                dp2Px(10.36f)
            }

            "appSuggestHorizontal2" -> {
                dp2Px(5.45f)
            }

            "horizontalTopListApps" -> {
                dp2Px(5.45f)
            }

            else -> {
                dp2Px(12.36f)
            }
        }
        labelView.title = title
        labelView.onBindItem(iNativeContext, listAppsData.commonLabelData, data.componentType)
        // Serializes listAppsData at click time, so a later bind changes what is sent, then adds
        // actionType 6 and card_position before handing off to JumpUtils.
        labelView.setOnMoreClickListener(View.OnClickListener {
            val json = JSONObject(JSONParser.get().objectToJSON(listAppsData))
            json.put("actionType", 6) //items设置更多跳转
            json.put("card_position", data.cardPosition)
            JumpUtils.dealWithBannerJumps(iNativeContext, json, listAppsData.itemRefInfo)
        })
        setPadding(0, 0, 0, bottomPadding)
        // Matches only the exact string, so "appSuggestHorizontal2" keeps the label instead of the
        // big title.
        val isHorizontal = "appSuggestHorizontal" == data.componentType
        if (isHorizontal) {
            bigTitleTv.visibility = View.VISIBLE
            labelView.visibility = View.GONE
            bigTitleTv.text = listAppsData.title
            // Clearing the background also drops the dark background set in onFinishInflate.
            background = null
        } else {
            bigTitleTv.visibility = View.GONE
            labelView.visibility = View.VISIBLE
        }
        val filteredApps = listAppsData.getFilteredApps()
        val isGrid = "appSuggestGrid" == data.componentType
        // isGridListValid has already ensured matrixSize is non-null with at least two entries, so
        // the nested checks pass whenever this branch runs.
        if (isGrid && isGridListValid(filteredApps)) {
            val nativeItemUiConfig = data.nativeItemUiConfig
            if (nativeItemUiConfig != null) {
                val matrixSize = nativeItemUiConfig.matrixSize
                if (matrixSize != null) {
                    val mRow = matrixSize[0]
                    val mColumn = matrixSize[1]
                    recyclerView.bindGridListData(iNativeContext, filteredApps, mRow, mColumn, 1)
                }
            }
            visibility = View.VISIBLE
        } else if (isHorizontal && filteredApps != null && !filteredApps.isEmpty()) {
            val recyclerViewLp = recyclerView.layoutParams as LayoutParams
            recyclerViewLp.marginStart = dp2Px(4.36f)
            recyclerViewLp.marginEnd = dp2Px(4.36f)
            recyclerView.bindGridListData(iNativeContext, filteredApps, 1, filteredApps.size, 1)
            visibility = View.VISIBLE
        } else if ("appSuggest" == data.componentType) {
            recyclerView.bindListData(iNativeContext, filteredApps, 1)
        } else if ("verticalMoreApps" == data.componentType) {
            val layoutParams = layoutParams as LayoutParams
            layoutParams.topMargin = dp2Px(5.64f)
            val labelLp = labelView.layoutParams as LayoutParams
            labelLp.bottomMargin = dp2Px(3.64f)
            recyclerView.bindListData(iNativeContext, filteredApps, 1)
        } else if ("horizontalTopListApps" == data.componentType && filteredApps != null && !filteredApps.isEmpty()) {
            val layoutParams = layoutParams as LayoutParams
            layoutParams.topMargin = dp2Px(5.64f)
            recyclerView.setPadding(dp2Px(10.55f), recyclerView.paddingTop, dp2Px(10.55f), recyclerView.paddingBottom)
            // Lets items scroll into the side padding instead of being clipped at it.
            recyclerView.clipToPadding = false
            val labelLp = labelView.layoutParams as LayoutParams
            labelLp.bottomMargin = dp2Px(3.64f)
            recyclerView.bindListData(iNativeContext, filteredApps, 0)
            visibility = View.VISIBLE
        } else if ("appSuggestHorizontal2" == data.componentType && filteredApps != null && !filteredApps.isEmpty()) {
            val layoutParams = layoutParams as LayoutParams
            layoutParams.topMargin = dp2Px(7.27f)
            recyclerView.setPadding(dp2Px(12.72f), recyclerView.paddingTop, dp2Px(12.72f), recyclerView.paddingBottom)
            recyclerView.clipToPadding = false
            val labelLp = labelView.layoutParams as LayoutParams
            labelLp.bottomMargin = dp2Px(3.64f)
            labelLp.topMargin = dp2Px(16.36f)
            recyclerView.bindListData(iNativeContext, filteredApps, 0)
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
        // Runs after every bind, including when the view was just hidden.
        iNativeContext.notifyExposeEvent()
    }

    /**
     * Reassigning layoutParams makes the new margin take effect; haveMiniApp true removes the
     * bottom margin.
     */
    fun setMarginBottom(haveMiniApp: Boolean) {
        val layoutParams = layoutParams as LayoutParams
        layoutParams.bottomMargin = if (haveMiniApp) 0 else dp2Px(7.27f)
        this.layoutParams = layoutParams
    }
}
