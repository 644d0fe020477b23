/*
 * Renders one app-assemble list item. Binding reads the assemble info from appInfoNative, fills
 * the time, author and description views, and hides the action container. onFinishInflate must run
 * before binding, because it looks up the three text views and colors them; until then they stay
 * null and the null-checked calls skip them. The description is a spannable built from a truncated
 * bold title, an optional separator image and the abstract. After binding, the name, author and
 * time widths are measured against the screen width, and the name view's width may be capped.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble

import android.content.Context
import android.content.res.MiuiConfiguration
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.homeV2.initAssembleFeedbackDialog
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.autosize.ScreenUtils
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.appendImageSpan
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.setTextOrGone
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.hide
import com.xiaomi.appuniverse.util.showIf

import kotlin.math.min

class NativeAppAssembleAppView : BaseVerticalItemView {
    companion object {
        /**
         * A longer title keeps its first 19 characters plus "…", so the shown title never exceeds
         * 20 characters.
         */
        private const val MAX_CONTENT_COUNT = 20
        /**
         * The size is in dp; appendColorSizeText truncates it, so it renders at 14.
         */
        private const val MAX_CONTENT_TITLE_SIZE = 14.545455f
    }

    private var createTimeText: TextView? = null
    private var authorText: TextView? = null
    var cardDescText: TextView? = null
    /**
     * Width subtracted from the screen width in judgeAppText. It is converted to px once, at
     * construction.
     */
    private var contentBorderWidth = dp2Px(104.72727f)
    /**
     * Returns an empty builder when both title and abstract are null or empty.
     */
    private fun getDescTxt(assembleInfo: AppAssembleInfo): SpannableStringBuilder {
        val txt = SpannableStringBuilder()
        if (!assembleInfo.title.isNullOrEmpty()) {
            val txtColor = AppGlobals.getContext().getColor(
                DarkUtils.adaptDarkRes(R.color.black_100_transparent, R.color.white_100_transparent)
            )
            val title = assembleInfo.title?.let {
                // Example: a 25-character title becomes characters 0–18 plus "…".
                if (it.length > MAX_CONTENT_COUNT) it.substring(
                    0, MAX_CONTENT_COUNT - 1
                ) + "…" else it
            }
            val fontScale = MiuiConfiguration.getScaleMode()
            // title size grows with the larger MIUI font scale modes
            val scaleMaxContentTitleSize = when (fontScale) {
                11 -> 21.818182f
                14 -> 16.974546f
                15 -> 19.345455f
                else -> MAX_CONTENT_TITLE_SIZE
            }
            // The color is already resolved for the current mode, so the same value is passed for
            // both modes.
            txt.appendColorSizeText(
                title,
                txtColor,
                txtColor,
                scaleMaxContentTitleSize
            )
            // The separator is added only when both a title and an abstract follow each other.
            if (!assembleInfo.appAbstract.isNullOrEmpty()) {
                txt.appendImageSpan(
                    R.drawable.split_icon,
                    R.drawable.split_icon_dark,
                    3,
                    dp2Px(11.64f),
                    Gravity.CENTER_VERTICAL,
                    -2
                )
            }
        }
        // The abstract is appended without spans. Because the title spans are exclusive-exclusive,
        // it does not inherit bold, color or size.
        if (!assembleInfo.appAbstract.isNullOrEmpty()) {
            txt.append(assembleInfo.appAbstract)
        }

        return txt
    }

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {

    }

    override fun getAppIconSize(): Int {
        return dp2Px(43.636364f)
    }

    override fun getAppIconRadius(): Int {
        return dp2Px(8f)
    }

    override fun isNeedShowExtraInfo(): Boolean {
        return false
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        createTimeText = findViewById<TextView>(R.id.create_time_text)
        authorText = findViewById<TextView>(R.id.author_text)
        cardDescText = findViewById<TextView>(R.id.card_desc_text)
        initViewColor()
    }

    /**
     * Returns an empty list until the native app info is initialised. Otherwise it returns one
     * item when either the caller reports full visibility or contentView itself is measured as
     * fully visible, and the params are non-null.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams> {
        val result = mutableListOf<AnalyticParams>()
        if (!isAppInfoNativeInit()) {
            return result
        }
        if (isCompleteVisible || UIUtils.isViewCompleteVisible(
                contentView
            )
        ) {
            val analyticParams: AnalyticParams? = NativeAnalyticUtils.createItemParams(
                appInfoNative.getItemRefInfo(), isExpose = true
            )
            if (analyticParams != null) {
                result.add(analyticParams)
            }
        }
        return result;
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        Trace.beginSection("NativeAppAssembleAppView.onBindData")
        // super runs first, so appInfoNative is read only after the base class has bound the data.
        super.onBindData(iNativeContext, data, position)
        if (isActionContainerInit()) {
            actionContainer.hide()
        }
        initAssembleFeedbackDialog(appInfoNative)
        val assembleInfo = appInfoNative.assembleInfo
        if (assembleInfo != null){
            val source = assembleInfo.source
            createTimeText?.let { it.setTextOrGone(assembleInfo.trend) }
            // Resets any width cap left from an earlier bind of this reused view, so judgeAppText
            // starts from an unclamped name.
            getDisplayNameTv()?.maxWidth = Int.MAX_VALUE
            authorText?.showIf(!source.isNullOrEmpty())
            if (!source.isNullOrEmpty()){
                authorText?.text = "@"+assembleInfo.source
                // Called after the time and author texts are set, because it measures both.
                judgeAppText()
            }
            cardDescText?.let { it.setTextOrGone(getDescTxt(assembleInfo)) }
        }
        Trace.endSection()
    }

    /**
     * Runs once at inflate, so the colors reflect the dark mode in effect at that time.
     */
    private fun initViewColor(){
        createTimeText?.setTextColor(AppGlobals.getResources().getColor(
            DarkUtils.adaptDarkRes(R.color.text_color_black_40, R.color.white_40_transparent)
        ))
        authorText?.setTextColor(AppGlobals.getResources().getColor(
            DarkUtils.adaptDarkRes(R.color.text_color_black_40, R.color.white_40_transparent)
        ))
        cardDescText?.setTextColor(AppGlobals.getResources().getColor(
            DarkUtils.adaptDarkRes(R.color.text_color_black_70, R.color.white_70_transparent)
        ))
    }

    /**
     * itemSize is the screen width minus contentBorderWidth and the time text width. The cap
     * applies only when the name and author together overflow itemSize and the space left after
     * the name is under timeTextAnimDx. Example, in px: with a 1080 screen, a 314 border and a 100
     * time text, itemSize is 666. Take a 500 name, a 200 author, a 305 dx and 11 for the 3.64dp
     * gap. Then 700 > 666 and 166 < 305, so the name maxWidth becomes 666 − 200 − 11 = 455.
     */
    private fun judgeAppText(){
        val nameTextSize = getDisplayNameTv()?.paint?.measureText(
            getDisplayNameTv()?.text?.toString() ?: ""
        ) ?: 0f
        val authorTextSize = authorText?.paint?.measureText(
            authorText?.text?.toString() ?: ""
        ) ?: 0f
        val timeTextSize = createTimeText?.paint?.measureText(
            createTimeText?.text?.toString() ?: ""
        ) ?: 0f
        val itemSize = (ScreenUtils.getScreenSize(this.context)?.getOrNull(0) ?: 0) - contentBorderWidth - timeTextSize
        val timeTextAnimDx = dp2Px(101.818184f).toFloat()
        if ((nameTextSize + authorTextSize) > itemSize && itemSize - nameTextSize < timeTextAnimDx){
            getDisplayNameTv()?.maxWidth =
                itemSize.toInt() - min(timeTextAnimDx, authorTextSize).toInt() - dp2Px(3.6363637f)
        }
    }
}
