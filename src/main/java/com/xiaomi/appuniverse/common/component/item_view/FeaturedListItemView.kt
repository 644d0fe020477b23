/*
 * Base card view for a featured banner: after inflation it finds its background image and two
 * title views and attaches a press effect, and each bind loads a rounded banner image and fills
 * the titles from a FeaturedData. Subclasses supply the layout. The bean kept in featuredData
 * serves both as the equality check that skips repeat binds and as the value returned for item
 * reference info, so onBindData must run before getItemRefInfoInterface.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.load.DecodeFormat
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.ShapeAppearanceModel
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.handleDebugInfo
import com.xiaomi.appuniverse.common.component.base.IAdjustSize
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedData
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.setTextOrGone
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UriUtils
import miuix.animation.Folme
import miuix.animation.ITouchStyle

abstract class FeaturedListItemView : RelativeLayout, IBindable, ISimpleAnalyticInterface, IAdjustSize {
    protected lateinit var tvMainTitle: TextView
    protected lateinit var tvSecondTitle: TextView
    private lateinit var ivBg: ShapeableImageView
    /**
     * Last bound bean, a lateinit that stays unset until the first bind, so reading it earlier
     * through getItemRefInfoInterface throws.
     */
    protected lateinit var featuredData: FeaturedData

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()
        ivBg = findViewById(R.id.iv_bg)
        tvMainTitle = findViewById(R.id.tv_main_title)
        tvSecondTitle = findViewById(R.id.tv_second_title)
        // The press style is posted to the main thread; on touch it scales the view to 97 percent,
        // and the transparent tint means no colour overlay appears.
        ThreadUtils.runOnMainThread {
            val style: ITouchStyle = Folme.useAt().touch()
            style.setTint(Color.TRANSPARENT)
            style.setScale(0.97f)
            style.handleTouchOf(this)
        }
    }

    override fun getItemRefInfoInterface(): ItemRefInfoInterface {
        return featuredData
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        Trace.beginSection("FeaturedListItemView.onBindData")
        // 数据未变化时跳过重新绑定
        if (!::featuredData.isInitialized || data != featuredData) {

            // Callers must pass a FeaturedData here, because any other bean type fails this cast.
            val bean = data as FeaturedData
            featuredData = bean

            // The thumbnail is preferred, and host is used only when thumbnail is null; the
            // requested image size comes from this view's layout params.
            val url = UriUtils.getImageUrl(
                bean.thumbnail ?: bean.host, bean.bannerPic,
                layoutParams.width, layoutParams.height, 80
            )

            val builder = ShapeAppearanceModel.Builder()
            builder.setAllCornerSizes(ResourceUtils.dp2px(12f).toFloat())
            val shapeAppearanceModel = builder.build()
            ivBg.shapeAppearanceModel = shapeAppearanceModel
            // High-end devices decode with ARGB_8888 for full colour and alpha; other devices use
            // RGB_565, which takes half the bytes per pixel but has no alpha.
            GlideUtil.load(
                context, ivBg, url,
                R.drawable.native_banner_placeholder, R.drawable.native_banner_placeholder,
                false,
                if (DeviceUtils.isHighendDeviceLevel()) DecodeFormat.PREFER_ARGB_8888
                else DecodeFormat.PREFER_RGB_565
            )
            tvMainTitle.setTextOrGone(bean.mainTitle)
            tvSecondTitle.setTextOrGone(bean.secondTitle)
            ivBg.contentDescription = resources.getString(R.string.native_app_icon_content_description, bean.mainTitle)
            this.handleDebugInfo(featuredData)
        }
        // endSection sits outside the if, so the trace section opened above is closed on both the
        // bind path and the skip path.
        Trace.endSection()
    }

}
