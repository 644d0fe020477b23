/*
 * Renders a featured-activity card: once the layout inflates, the fields look up their child
 * views, and each bind then fills them from a FeaturedActivityData. onFinishInflate must run
 * before onBindData, because binding writes to the lateinit view fields that inflation sets.
 * Binding also stores the data that getItemRefInfoInterface returns. Inflation attaches a
 * press-to-shrink touch effect to the card and applies dark-mode colours. Binding pushes the main
 * title into a CommonLabelView, hides empty text rows through setTextOrGone, and loads the banner
 * through Glide with a pixel format chosen by device tier.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.load.DecodeFormat
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.CommonLabelData
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedActivityData
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.utils.setTextOrGone
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import miuix.animation.ITouchStyle
import miuix.animation.Folme

class FeaturedActivityView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs), IBindable, ISimpleAnalyticInterface {

    /**
     * Set by onBindData and read later by getItemRefInfoInterface, so that call works only after a
     * first bind.
     */
    private lateinit var featuredActivityData: FeaturedActivityData

    private lateinit var commonLabelView: CommonLabelView
    private lateinit var secondTitleTv: TextView
    private lateinit var bannerIv: ImageView
    private lateinit var activityTimeStrTv: TextView

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        Trace.beginSection("FeaturedActivityView.onBindData")
        // Unchecked cast: any other BaseNativeBean subtype throws ClassCastException here, before
        // any view is touched.
        featuredActivityData = data as FeaturedActivityData
        commonLabelView.onBindItem(
            iNativeContext,
            CommonLabelData(
                mainTitle = featuredActivityData.mainTitle
            )
        )
        secondTitleTv.setTextOrGone(featuredActivityData.secondTitle)
        activityTimeStrTv.setTextOrGone(featuredActivityData.activityStr)
        GlideUtil.load(
            context,
            bannerIv,
            featuredActivityData.nativeBannerUrl,
            R.drawable.native_banner_placeholder,
            R.drawable.native_banner_placeholder,
            false,
            if (DeviceUtils.isHighendDeviceLevel()) {
                // ARGB_8888 keeps alpha at 4 bytes per pixel. Lower-tier devices get RGB_565 at 2
                // bytes per pixel, which halves decoded bitmap memory but drops transparency.
                DecodeFormat.PREFER_ARGB_8888
            } else {
                DecodeFormat.PREFER_RGB_565
            }
        )
        Trace.endSection()
    }

    override fun getItemRefInfoInterface(): ItemRefInfoInterface {
        return featuredActivityData
    }

    override fun onFinishInflate() {
        Trace.beginSection("FeaturedActivityView.onFinishInflate")
        // super runs first, so the XML children exist before findViewById looks them up.
        super.onFinishInflate()
        commonLabelView = findViewById(R.id.main_title)
        secondTitleTv = findViewById(R.id.second_title)
        activityTimeStrTv = findViewById(R.id.activity_time)
        bannerIv = findViewById(R.id.banner)
        // The touch effect is bound to this inner card view, not to the whole item.
        val container = findViewById<View>(R.id.card_view)
        // Touch feedback: no tint, scale down slightly while pressed
        ThreadUtils.runOnMainThread {
            val touchStyle: ITouchStyle = Folme.useAt(*arrayOf<View>()).touch()
            touchStyle.setTint(Color.TRANSPARENT)
            // 0.95f shrinks the card to 95% of its size while it is pressed.
            touchStyle.setScale(0.95f)
            touchStyle.handleTouchOf(container, *arrayOf<miuix.animation.base.AnimConfig>())
        }
        DarkUtils.adaptDarkBackground(this)
        DarkUtils.adaptDarkTextColorValue(secondTitleTv, resources.getColor(R.color.color_CCCCCC))
        // Runs after adaptDarkBackground, so in dark mode this explicit colour on the inner
        // container is set last.
        if (Client.isEnableDarkMode()) {
            findViewById<View>(R.id.container).setBackgroundColor(resources.getColor(R.color.featured_card_view_dark_background))
        }
        Trace.endSection()
    }
}
