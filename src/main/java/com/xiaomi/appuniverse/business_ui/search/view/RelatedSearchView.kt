/*
 * Shows a title label above a horizontal list of related-search items, and reports which items are
 * on screen for exposure analytics. Views, the layout manager and the item spacing are set up once
 * after inflation. The adapter is created on the first bind and reused after that. Until
 * onBindData has run, the adapter is null, so getExposeEventItems returns nothing.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView.ItemDecoration
import androidx.recyclerview.widget.RecyclerView.State

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.BaseBeanBinderAdapter
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.RelatedSearchData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client

import miuix.recyclerview.widget.RecyclerView

/**
 * @className RelatedSearchView
 */
class RelatedSearchView @JvmOverloads constructor(context: Context,attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs), IBindable, INestedAnalyticInterface {
    /**
     * Assigned in onFinishInflate, so using it before inflation finishes throws.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var labelTv : TextView
    /**
     * Created on the first onBindData because it needs the fragment context passed there; null
     * means nothing has been bound yet.
     */
    private var adapter: BaseBeanBinderAdapter<BaseNativeBean>? = null
    /**
     * Holds the last bound bean and is replaced on every bind.
     */
    private lateinit var relatedSearchData: RelatedSearchData

    override fun onFinishInflate() {
        super.onFinishInflate()
        recyclerView = findViewById(R.id.search_related_recommend_recycle)
        labelTv = findViewById(R.id.search_related_recommend_title)
        recyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Start and end padding use the same dimension, and items get no top or bottom offset.
        initDecoration(
            AppGlobals.getResources().getDimensionPixelOffset(R.dimen.dp_21_81),
            AppGlobals.getResources().getDimensionPixelOffset(R.dimen.dp_21_81),
            AppGlobals.getResources().getDimensionPixelOffset(R.dimen.dp_24_72),
            0,
            0
        )
        // Turns off the list's overscroll spring effect.
        recyclerView.setSpringEnabled(false)
        if (Client.isEnableDarkMode()) {
            setBackgroundColor(resources.getColor(R.color.search_mini_app_background_dark))
            labelTv.setTextColor(Color.parseColor(""));
        }
    }

    /**
     * Builds one spacing decoration that pads the outer edge of the first and last items and
     * splits the middle gap between neighbours.
     */
    private fun initDecoration(
        startSpacing: Int,
        endSpacing: Int,
        middleSpacing: Int,
        topSpacing: Int,
        bottomSpacing: Int
    ) {
       // Uses integer division: a middle spacing of 24 gives 12 per side, so neighbours sit 24
       // apart; 25 also gives 12, so the gap is 24.
       val halfDividerMargin = middleSpacing / 2
        // First item gets the start spacing, last item the end spacing, others half the middle spacing per side
        val decoration: ItemDecoration = object : ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View, parent: androidx.recyclerview.widget.RecyclerView, state: State
            ) {
                super.getItemOffsets( outRect, view, parent, state)
                // If the parent has no adapter, the count falls back to 0, so the last-item test
                // compares against -1 and no item gets end spacing.
                val position = parent.getChildLayoutPosition(view)
                // A single item has position 0 and takes this branch, so it never receives the end
                // spacing.
                if (position == 0) {
                    outRect.left = startSpacing
                    outRect.right = halfDividerMargin
                } else if (position == (parent.adapter?.itemCount ?: 0) - 1
                ) {
                    outRect.left = halfDividerMargin
                    outRect.right = endSpacing
                } else {
                    outRect.right = halfDividerMargin
                    outRect.left = halfDividerMargin
                }


            // Top and bottom offsets are set for every position, whichever branch ran above.
            outRect.top = topSpacing
                outRect.bottom = bottomSpacing
            }
        }
        // Adds the decoration only when none is attached, so offsets are not applied twice.
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(decoration)
        }
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        if (adapter == null) {
            adapter = BaseBeanBinderAdapter<BaseNativeBean>(iNativeContext)
            recyclerView.adapter = adapter
        }
        // The cast throws ClassCastException when the bean is not RelatedSearchData.
        relatedSearchData = data as RelatedSearchData
        // Hands the list to the adapter only when the adapter's current data differs from the
        // bound bean.
        if (adapter?.data != data) {
            adapter?.setDataList(relatedSearchData.list)
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        // Null when the list has no visible range.
        val visibleRange = UIUtils.getVisibleRange(recyclerView)
        return if (visibleRange == null || adapter == null) {
            // The isCompleteVisible argument is not forwarded; the adapter is always asked with
            // false and the visible range.
            null
        } else adapter!!.getExposeEventItems(false, visibleRange)
    }



}
