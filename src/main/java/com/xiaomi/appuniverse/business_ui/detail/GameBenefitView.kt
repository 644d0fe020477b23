/*
 * Displays a game benefit banner's text, bound from a GameBenefitInfo bean. onBindData stores the
 * bean, adds the page's appId and packageName to its tracking ref info, enlarges the text in elder
 * mode and shows the trimmed content. getItemRefInfoInterface returns that bean, so it needs
 * onBindData first. adaptTheme sets the background and, optionally, the text colour.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.finalTextSize
import java.util.HashMap

class GameBenefitView: AppCompatTextView, IBindable, ISimpleAnalyticInterface {

    companion object {
        const val BENEFIT_BANNER = "benefit_banner"
    }

    constructor(context: Context, attributes: AttributeSet? = null): super(context, attributes)

    private lateinit var benefitInfo: GameBenefitInfo

    override fun onFinishInflate() {
        super.onFinishInflate()
    }

    override fun adaptTheme(themeConfig: ThemeConfig) {
        setBackgroundResource(R.drawable.app_detail_component_bg_adapt_theme)
        // The background is set for every theme, but the text colour changes only when the theme
        // supplies a non-blank textColor.
        if (!themeConfig.textColor.isBlank())
            setTextColor(ColorUtils.stringToColorInt(themeConfig.textColor ,"B3"))
    }
    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int,
    ) {
        benefitInfo = data as GameBenefitInfo
        val pageRefInfo = iNativeContext.pageRefInfo

        // Both values come from the page's transmit parameters, not from the bean, so every banner
        // on a page gets the same item_id and package_name.
        val appId = pageRefInfo.getTransmitParam("appId")
        val packageName = pageRefInfo.getTransmitParam("packageName")

        val map = NonNullMap<String, Any>(HashMap())
        map.put("item_id", appId)
        map.put("package_name", packageName)
        benefitInfo.itemRefInfo.run {
            addLocalOneTrackParams(map)
        }
        // Text size changes only in elder mode; otherwise it stays as inflated.
        if (ElderChecker.isElderMode()) {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, finalTextSize(13.09f))
        }
        // Null content leaves the text empty.
        setText(data.gameBenefitContent?.trim())
    }

    override fun getItemRefInfoInterface(): GameBenefitInfo {
        return benefitInfo
    }
}
