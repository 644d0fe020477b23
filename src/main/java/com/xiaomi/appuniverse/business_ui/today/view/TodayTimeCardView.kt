/*
 * Shows a weekday and a date taken from a TodayTimeCardData bean in two TextViews. The two views
 * are looked up once inflation finishes, so onBindData must run only after inflation. The bound
 * bean is kept and returned as the item's analytics reference.
 */
package com.xiaomi.appuniverse.business_ui.today.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.TodayTimeCardData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.ui.BaseFragment

class TodayTimeCardView : LinearLayout, IBindable, ISimpleAnalyticInterface {
    private var data: TodayTimeCardData? = null
    private lateinit var tvWeek: TextView
    private lateinit var tvDate: TextView

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    private fun initView() {
        tvWeek = findViewById(R.id.tv_week)
        tvDate = findViewById(R.id.tv_date)
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Beans of any other type are ignored, which leaves the earlier text and bean in place.
        if (data is TodayTimeCardData) {
            this.data = data
            tvWeek.text = data.week
            tvDate.text = data.date
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
    }

    /**
     * This stays null until a TodayTimeCardData has been bound.
     */
    override fun getItemRefInfoInterface() = data


}
