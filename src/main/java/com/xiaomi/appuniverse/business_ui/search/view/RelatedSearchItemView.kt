/*
 * Text view that shows one related search query on the suggestion page. It is bound from a
 * RelatedSearchInfo and hands the same object back as its analytics reference, so both stay tied
 * to the most recent bind.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.componentbeans.RelatedSearchInfo
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client

/**
 * 建议搜索词绘页中的逻辑关联建议搜索词
 */
class RelatedSearchItemView(
    context: Context, attributes: AttributeSet? = null
) : AppCompatTextView(context, attributes), IBindable, ISimpleAnalyticInterface {
    /**
     * Set only in onBindData. Calling getItemRefInfoInterface before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var relatedSearchInfo: RelatedSearchInfo

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Unchecked cast: binding any other BaseNativeBean type throws ClassCastException.
        relatedSearchInfo = data as RelatedSearchInfo
        text = relatedSearchInfo.query
        if (Client.isEnableDarkMode()) {
            setTextColor(Color.parseColor(""))
        }
    }

    override fun getItemRefInfoInterface(): ItemRefInfoInterface {
        // Returns the bound bean itself, so reference info always matches the query currently
        // shown.
        return relatedSearchInfo
    }
}
