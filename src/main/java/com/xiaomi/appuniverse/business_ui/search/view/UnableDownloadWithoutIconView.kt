/*
 * Shows a forced-warning row for an app that can't be downloaded, without an app icon, bound from
 * NotIncludeData. onFinishInflate finds the tips and brief text views that onBindData needs, so
 * inflation must come before binding. onBindData stores the bean for analytics. When a reason
 * exists, it builds a warning-icon span followed by the reason in red. It also resets the tips
 * colour for the current theme.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.componentbeans.NotIncludeData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.appendColorText
import com.xiaomi.appuniverse.common.utils.appendImageSpan
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils

class UnableDownloadWithoutIconView(context: Context?, attrs: AttributeSet?) :
    RelativeLayout(context, attrs), IBindable, ISimpleAnalyticInterface {

    private lateinit var tipsTv: TextView
    private lateinit var briefTv: TextView
    private lateinit var notIncludeData: NotIncludeData

    override fun getItemRefInfoInterface(): ItemRefInfoInterface = notIncludeData
    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Throws ClassCastException for any other bean; getItemRefInfoInterface throws until this
        // line has run once.
        notIncludeData = data as NotIncludeData

        val reason = notIncludeData.reason

        // A null reason leaves briefTv untouched, unlike tipsTv below, whose colour is set on
        // every bind.
        if (reason != null) {
            val builder: SpannableStringBuilder = SpannableStringBuilder().appendImageSpan(
                R.drawable.icon_warning_force_light, R.drawable.icon_warning_force_dark,
                dp2Px(12.36f), dp2Px(10.91f),
                0, dp2Px(2f), 2
            )

            // adaptDarkRes receives two resolved colour ints and returns one of them, which is
            // passed as the single colour, so the theme colour is fixed when the text is built.
            briefTv.text = builder.appendColorText(
                reason,
                DarkUtils.adaptDarkRes(
                    resources.getColor(R.color.color_ec2700),
                    resources.getColor(R.color.color_ee3d19)
                )
            )
        }

        tipsTv.setTextColor(
            DarkUtils.adaptDarkRes(
                resources.getColor(R.color.text_color_black_90),
                resources.getColor(R.color.white_90_transparent)
            )
        )

    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        tipsTv = findViewById(R.id.tv_tips)
        briefTv = findViewById(R.id.brief)

        // The dark background is applied only when the client enables dark mode; otherwise the
        // layout's own background stays.
        if (Client.isEnableDarkMode())
            setBackgroundResource(R.drawable.bg_360500_corner_30px)
    }

}
