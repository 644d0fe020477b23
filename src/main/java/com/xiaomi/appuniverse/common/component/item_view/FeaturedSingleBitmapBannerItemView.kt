/*
 * Shows one full-width banner image built from the first entry of a featured list bean.
 * onFinishInflate must run first, because it looks up the image, label and container views that
 * onBindData uses. For each new list bean, onBindData binds the label and stores the first banner
 * in featuredData. configUI then sizes the banner container from the screen width and an aspect
 * ratio, and onBindDataInternal sets rounded corners, reference info and the Glide image load. A
 * click on the container serializes featuredData to JSON and passes it to the jump helper.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.bumptech.glide.load.DecodeFormat
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.ShapeAppearanceModel
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.handleDebugInfo
import com.xiaomi.appuniverse.common.component.base.IAdjustSize
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedData
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedListData
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UriUtils
import kotlin.math.roundToInt
import miuix.animation.Folme
import miuix.animation.ITouchStyle
import org.json.JSONObject

// 单个整图
class FeaturedSingleBitmapBannerItemView(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs),
    IBindable,
    ISimpleAnalyticInterface,
    IAdjustSize {
    /**
     * Last bean accepted by onBindData, compared by equality so rebinding equal data returns
     * early.
     */
    private var featuredListData: FeaturedListData? = null

    private lateinit var ivBg: ShapeableImageView
    private lateinit var labelView: CommonLabelView
    private lateinit var bannerView: View

    /**
     * The banner actually shown, always element 0 of bannerList; being lateinit, reading it before
     * a successful bind throws.
     */
    private lateinit var featuredData: FeaturedData

    /**
     * Only valid after onBindData has accepted a bean with a non-empty banner list.
     */
    override fun getItemRefInfoInterface(): ItemRefInfoInterface
        = featuredData

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // the same list data is already bound
        if (featuredListData != null && data == featuredListData) {
            return
        }
        // Beans of another type or with a null or empty banner list are ignored, so views and
        // listener keep their earlier state.
        if (data is FeaturedListData && data.bannerList?.isNotEmpty() == true) {
            featuredListData = data
            labelView.onBindItem(iNativeContext, data.labelData)
            // The check above guarantees the list is non-null and non-empty; any entries after the
            // first are not shown.
            featuredData = data.bannerList!![0]
            // Must follow the featuredData assignment, since configUI reads its UI config.
            configUI()
            onBindDataInternal(iNativeContext, position)
            // The lambda reads the featuredData field at click time, not at bind time.
            bannerView.setOnClickListener {
                JumpUtils.dealWithBannerJumps(
                    iNativeContext,
                    JSONObject(JSONParser.get().objectToJSON(featuredData)),
                    featuredData.getItemRefInfo(), needToPopTopFragment = true,
                )
            }
            this.handleDebugInfo(featuredData)
        }
    }

    private fun configUI() {
        // Falls back to 16:9 when the UI config or its aspectRatio is null.
        val aspectRatio = featuredData.nativeItemUiConfig?.aspectRatio ?: 16f / 9f
        // Usable screen width minus an equal 21.818182dp inset on each side.
        val viewWidth = DeviceUtils.getUsableScreenWidth(context) -
            (ResourceUtils.dp2px(21.818182f) * 2)
        // Example: width 1000px at 16/9 gives 562.5, which roundToInt makes 563.
        val viewHeight = (viewWidth / aspectRatio).roundToInt()
        // Throws ClassCastException if the container's params are not LinearLayout.LayoutParams.
        val lp = (bannerView.layoutParams as LayoutParams)
        lp.width = viewWidth
        lp.height = viewHeight
        bannerView.layoutParams = lp
    }

    private fun onBindDataInternal(iNativeFragmentContext: INativeFragmentContext<BaseFragment>, position: Int) {
        // The thumbnail host takes precedence; host is used only when thumbnail is null.
        val host = featuredData.thumbnail ?: featuredData.host
        // The image URL is requested with this item view's own layout width and height, not the
        // container's.
        val imageUrl = UriUtils.getImageUrl(host, featuredData.bannerPic, layoutParams.width, layoutParams.height, 80)
        // Rebuilt on every bind: 12dp rounding on all four corners.
        ivBg.shapeAppearanceModel = ShapeAppearanceModel.Builder().apply {
            val corner = ResourceUtils.dp2px(12f)
            setAllCornerSizes(corner.toFloat())
        }.build()

        // Example: componentType "A" at position 3 gives pos "A_3_0"; the last segment is always 0
        // here.
        featuredData.initRefInfo(iNativeFragmentContext, position, pos = "${featuredData.componentType}_${position}_0")

        // The same drawable serves as both placeholder and error image. RGB_565 uses 2 bytes per
        // pixel against 4 for ARGB_8888, so only high-end devices get full colour depth.
        GlideUtil.load(
            context, ivBg, imageUrl,
            R.drawable.native_banner_placeholder, R.drawable.native_banner_placeholder,
            false,
                if (DeviceUtils.isHighendDeviceLevel()) DecodeFormat.PREFER_ARGB_8888 else DecodeFormat.PREFER_RGB_565
        )
        // Spoken description is the formatted string filled with the banner's main title.
        ivBg.contentDescription = resources.getString(R.string.native_app_icon_content_description, featuredData.mainTitle)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        ivBg = findViewById(R.id.iv_bg)
        labelView = findViewById(R.id.label)
        bannerView = (findViewById(R.id.iv_shadow_layout) as View).also {
            // The touch style is set up inside a runOnMainThread block: the container shrinks to
            // 95% on press and gets a transparent tint.
            ThreadUtils.runOnMainThread {
                // press feedback: scale down on touch, no tint
                val style: ITouchStyle = Folme.useAt().touch()
                style.setTint(Color.TRANSPARENT)
                style.setScale(0.95f)
                style.handleTouchOf(it)
            }
        }
    }

    override fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?) {
    }
}
