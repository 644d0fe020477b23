/*
 * Shows a two-part styled tip built from two string resources, the second one formatted with the
 * bound market name. onFinishInflate looks up the TextView. onBindData casts and stores the bean,
 * then calls setTipsView, which joins both strings into one SpannableString and colors and bolds
 * the second part. getItemRefInfoInterface returns the stored bean.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.SearchSupportMarketData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils

class SearchSupportMarketComponentView(
    context: Context,
    attributes: AttributeSet? = null,
) :
    LinearLayout(context, attributes), IBindable, ISimpleAnalyticInterface {

    private lateinit var tipView: TextView
    private lateinit var marketData: SearchSupportMarketData

    private fun setTipsView(data: SearchSupportMarketData) {
        val currentMarketName = data.marketName
        // With a null market name nothing is set, so the TextView keeps whatever text it already
        // had.
        if (currentMarketName != null) {
            val marketTips1 =
                context.getString(R.string.native_search_result_support_market_tips1)
            val marketNameTips2 = context.getString(
                R.string.native_search_result_support_market_tips2,
                currentMarketName
            )
            // Joining the two strings lets span bounds be plain offsets. If tips1 has 10
            // characters and tips2 has 15, the first span covers 0..10 and the next two cover
            // 10..25.
            val spannableString = SpannableString(marketTips1 + marketNameTips2)

            // 设置样式和颜色
            spannableString.setSpan(
                ForegroundColorSpan(
                    AppGlobals.getResources().getColor(
                        DarkUtils.adaptDarkRes(
                            R.color.black_70_transparent,
                            R.color.white_70_transparent
                        )
                    )
                ),
                0,
                marketTips1.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The second part gets an accent color, chosen for dark or light mode like the first
            // part's color, and is made bold below. EXCLUSIVE_EXCLUSIVE stops the spans from
            // growing when text is inserted at their edges.
            spannableString.setSpan(
                ForegroundColorSpan(
                    AppGlobals.getResources().getColor(
                        DarkUtils.adaptDarkRes(R.color.color_0BAE73, R.color.color_3BBE8F)
                    )
                ),
                marketTips1.length,
                spannableString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                StyleSpan(Typeface.BOLD),
                marketTips1.length,
                spannableString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tipView.text = spannableString
        }
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // A bean of another type throws ClassCastException here. The bean is stored before
        // styling, so getItemRefInfoInterface can return it even when the market name is null.
        marketData = data as SearchSupportMarketData
        setTipsView(marketData)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        tipView = findViewById<TextView>(R.id.component_search_support_market_title)
    }

    /**
     * Narrows the interface's return type to SearchSupportMarketData. Called before onBindData, it
     * throws UninitializedPropertyAccessException.
     */
    override fun getItemRefInfoInterface(): SearchSupportMarketData {
        return marketData
    }
}
