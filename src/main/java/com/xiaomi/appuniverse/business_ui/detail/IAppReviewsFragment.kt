/*
 * Lets callers refresh a reviews page by comment level and reach its list and adapter.
 */
package com.xiaomi.appuniverse.business_ui.detail

import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.common.component.base.BaseComponentBinderAdapter
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent

interface IAppReviewsFragment {
    fun refreshPage(commentLevel: Int, delay: Long)
    fun getRV(): RecyclerView
    fun getRvAdapter(): BaseComponentBinderAdapter<BaseNativeComponent> {
        // Unchecked cast: it throws if the adapter is null or of another type.
        return getRV().adapter as BaseComponentBinderAdapter<BaseNativeComponent>
    }
}
