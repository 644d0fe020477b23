/*
 * A card that shows a label and a list of app rows. It reuses, trims or inflates its child rows to
 * match the bound app list, and wires up the jump for each row and for the label's "more" action.
 * It also collects exposure analytics from the rows on screen. onFinishInflate resolves the
 * lateinit views and the inflater, so it must run before onBindData or getExposeEventItems.
 * onBindData stores the bean in category, and the "more" click handler reads that bean later.
 */
package com.xiaomi.appuniverse.business_ui.main.rank.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.CommonLabelData
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.SharedElementAnimatorHelper
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace

import miuix.animation.ITouchStyle

import org.json.JSONObject

class RankSubCategoryListView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?,
) :
    ShadowLayout(context, attrs), IBindable, INestedAnalyticInterface {
    companion object {
        const val TAG = "RankSubCategoryListView"
    }

    private lateinit var labelView: RankCategoryLabelView
    /**
     * Replaced on every successful bind. The "more" listener reads it at click time, so a click
     * always uses the most recently bound bean.
     */
    private lateinit var category: ListAppsData

    private lateinit var linearLayout: LinearLayout
    private lateinit var rankCategoryContent: LinearLayout
    private lateinit var layoutInflater: LayoutInflater

    /**
     * Walks the rows in order and asks each row for its own exposure items. A row counts only if
     * it is VISIBLE, isShown, and has a non-empty global visible rect. Null sub-results are
     * skipped. Every child is cast to BaseVerticalItemView, so a child of any other type throws
     * ClassCastException.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        val result = ArrayList<AnalyticParams>()
        val childCount: Int = linearLayout.getChildCount()
        // With no children, for example before the first bind, this returns an empty list.
        if (0 >= childCount) {
            return result
        }

        for (i in 0 until childCount) {
            val itemView = linearLayout.getChildAt(i) as BaseVerticalItemView
            if (itemView.visibility == View.VISIBLE) {
                if (itemView.isShown && itemView.getGlobalVisibleRect(Rect())) {
                    val subResult = itemView.getExposeEventItems(isCompleteVisible)
                    if (subResult != null) {
                        result.addAll(subResult)
                    }
                }
            }
        }
        return result
    }

    @SuppressLint("InflateParams")
    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean,
        position: Int) {
        Trace.beginSection("RankSubCategoryListView.onBindData")
        // The cast throws if data is not a ListAppsData.
        category = data as ListAppsData

        val apps = category.listApp
        // A null or empty list returns before the label or rows are touched, so the rows from an
        // earlier bind stay on screen.
        if (apps.isNullOrEmpty()) {
            return
        }
        val commonLabelData: CommonLabelData = category.commonLabelData
        labelView.onBindItem(iNativeContext, commonLabelData)

        val max: Int = apps.size
        // Removes the surplus rows by deleting index apps.size again and again as the later
        // children shift down. For example, with 5 children and 3 apps, index 3 is removed twice
        // and 3 rows remain.
        if (max < linearLayout.getChildCount()) {
            for (i in apps.size until linearLayout.getChildCount()) {
                Log.i(TAG, "remove view")
                linearLayout.removeViewAt(apps.size)
            }
        }
        for ((index, ain) in apps.withIndex()) {
            var itemView = linearLayout.getChildAt(index)
            // A missing row is inflated and appended, so child index always matches app index. The
            // componentType picks which of the two layouts is used.
            if (itemView == null) {
                val id: Int = if ("verticalGroupApps" == data.componentType) {
                    R.layout.vertical_group_app_item_view
                } else {
                    R.layout.rank_list_app_item_search_view
                }
                // Inflated without a parent, so addView supplies default layout params.
                itemView = layoutInflater.inflate(id, null) as? BaseVerticalItemView
                linearLayout.addView(itemView)
            }

            Log.d(TAG,
                "init  ${position} , $index , ${ain.displayName} , ${linearLayout} , $itemView")
            // Set again on every bind. The listener captures this bind's app, index and position.
            // On click it serializes the app to JSON and passes the item ref, the download ref and
            // an optional shared element to the jump handler.
            itemView.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    Log.d(TAG,
                        "click $position , $index , ${ain.displayName}  , ${linearLayout}   , $itemView")
                    val json = JSONObject(JSONParser.get().objectToJSON(ain))
                    val itemInfo: RefInfo = ain.itemRefInfo
                    val downloadRefInfo = ain.getDownloadRefInfo(iNativeContext)
                    val downloadRef = downloadRefInfo.downloadRef
                    JumpUtils.dealWithBannerJumps(iNativeContext,
                        json,
                        itemInfo,
                        downloadRef,
                        SharedElementAnimatorHelper.generateSharedElementIfSupport(itemView))
                }
            })
            // The item position combines the list position and the index inside the list
            val pos = (position + 1) * 100 + index
            // The same value goes to both fields. For example, list position 2 and row index 3
            // give (2 + 1) * 100 + 3 = 303.
            ain.initPos(pos)
            ain.initItemPosition(pos)
            (itemView as BaseVerticalItemView).onBindItem(iNativeContext, ain, index)
        }
        // Adds actionType 6 to the serialized category before jumping with the category's own ref
        // info.
        labelView.setOnMoreClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                val json = JSONObject(JSONParser.get().objectToJSON(category))
                json.put("actionType", 6)
                val itemInfo: RefInfo = category.itemRefInfo
                JumpUtils.dealWithBannerJumps(iNativeContext, json, itemInfo)
            }
        })
        Trace.endSection()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        labelView = findViewById(R.id.label)
        linearLayout = findViewById(R.id.rank_sub_category_list)
        rankCategoryContent = findViewById(R.id.rank_category_content)
        DarkUtils.adaptDarkBackground(this)
        layoutInflater = LayoutInflater.from(getContext())

        // Touch feedback for the whole card: a press scales it to 0.95 with a transparent tint.
        // This is posted to the main thread.
        ThreadUtils.runOnMainThread(object : Runnable {
            override fun run() {
                val style: ITouchStyle = miuix.animation.Folme.useAt(*arrayOf<View>()).touch()
                style.setScale(0.95f)
                style.setTint(Color.TRANSPARENT)
                style.handleTouchOf(this@RankSubCategoryListView, *arrayOf<miuix.animation.base.AnimConfig>())
            }
        })

        // The content area gets its own dark drawable; the whole view was adapted separately
        // above.
        DarkUtils.adaptDarkBackground(rankCategoryContent, R.drawable.rank_category_bg_dark)
    }
}
