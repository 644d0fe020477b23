/*
 * Shows one app that can't be downloaded as a row with its icon, its name, a warning reason and an
 * action button, bound from NotIncludeData. onFinishInflate fills the lateinit view fields and
 * must run before onBindData. onBindData casts the bean, stores it for analytics and builds the
 * reason text through getBriefText. getBriefText puts a warning icon span before the reason and
 * colours the reason for light and dark themes. isEnhanceTipsValid picks the strong or the weak
 * pair of icons and colours.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.componentbeans.NotIncludeData
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.appendColorText
import com.xiaomi.appuniverse.common.utils.appendImageSpan
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.UriUtils

class UnableDownloadWithIconView(context: Context?, attrs: AttributeSet?) :
    RelativeLayout(context, attrs), IBindable, ISimpleAnalyticInterface {

    private lateinit var briefTv: TextView
    private lateinit var actionButton: ActionContainer
    private lateinit var appIconIv: ImageView
    private lateinit var displayNameTv: TextView
    /**
     * Assigned on each bind; getItemRefInfoInterface throws until the first bind has run.
     */
    private lateinit var notIncludeData :NotIncludeData

    override fun getItemRefInfoInterface(): ItemRefInfoInterface  = notIncludeData

    /**
     * Returns a new builder holding the image span followed by the coloured reason, so nothing
     * carries over from one bind to the next.
     */
    private fun getBriefText(lightIconRes: Int,darkIconRes: Int,lightColorRes:Int,darkColorRes:Int,reason:String): SpannableStringBuilder {
        val builder: SpannableStringBuilder = SpannableStringBuilder().appendImageSpan(
            lightIconRes, darkIconRes,
            dp2Px(10.91f), dp2Px(9.09f),
            0, dp2Px(2.55f), 2
        )
        return builder.appendColorText(
            reason,
            context.getColor(lightColorRes),
            context.getColor(darkColorRes)
        )
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {

        // The cast throws ClassCastException for any other bean type. This local shadows the field
        // until it is copied into it on the next line.
        val notIncludeData = data as NotIncludeData

        this.notIncludeData = notIncludeData
        displayNameTv.text = notIncludeData.appName

        val reason = notIncludeData.reason

        // With a null reason, briefTv is left as it was, so a recycled view can still show the
        // previous item's reason.
        if(reason != null){
            briefTv.text = if (notIncludeData.isEnhanceTipsValid()) {
                getBriefText(R.drawable.icon_warning_strong_light,R.drawable.icon_warning_strong_dark,R.color.color_ec2700,R.color.color_F05233,reason)
            } else {
                getBriefText(R.drawable.icon_warning_weak_light,R.drawable.icon_warning_weak_dark,R.color.black_50_transparent,R.color.white_40_transparent,reason)
            }
        }

        actionButton.bindNoStateButton(5)

        val url: String = UriUtils.getImageUrl(null, notIncludeData.appIcon, -1, -1, 80)
        // The same dimension sizes the image on both axes, giving a square icon whose corner
        // radius is 13.09dp converted to pixels.
        val iconSize = resources.getDimensionPixelSize(R.dimen.dp_54_54)
        GlideUtil.loadNativeCornerAppIcon(
            context, appIconIv, iconSize, iconSize, url, R.drawable.place_holder_icon,
            R.drawable.place_holder_icon, ResourceUtils.dp2px(13.09f)
        )

    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        appIconIv = findViewById(R.id.app_icon)
        displayNameTv = findViewById(R.id.display_name)
        briefTv = findViewById(R.id.brief)
        actionButton = findViewById(R.id.download_btn)

        // The dark background is set only when the client enables dark mode; otherwise the
        // layout's own background remains.
        if (Client.isEnableDarkMode()) {
            setBackgroundResource(R.drawable.bg_1fffffff_top_36px)
        }
    }

}
