/*
 * Lets the detail-page header card be bound like other native components by unpacking its
 * HeaderCardData and handing the app detail to the decide bar's inherited bindData.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.util.AttributeSet
import com.xiaomi.appuniverse.business_ui.detail.widget.DetailDecideBarView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.HeaderCardData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.ui.BaseFragment

class HeaderCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : DetailDecideBarView(context, attrs), IBindable  {

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Shadows the parameter; a bean of another type throws ClassCastException.
        val data = data as HeaderCardData

        bindData(iNativeContext, data.appDetail)
    }

}
