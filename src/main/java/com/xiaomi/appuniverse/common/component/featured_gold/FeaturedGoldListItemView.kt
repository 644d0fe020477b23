/*
 * Shows a banner card with an embedded app row, sized to the screen width. onFinishInflate must
 * run before binding: it looks up the child views, sets their click handling and sets the width
 * and height that binding passes into the image URL. Binding loads the banner, records position
 * and reference info on the bean, and passes the same bean to the app row. A click on the card or
 * on the app row serializes the bound bean to JSON and hands it to JumpUtils, and only the app row
 * adds shared-element options.
 */
package com.xiaomi.appuniverse.common.component.featured_gold

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.load.DecodeFormat
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.handleDebugInfo
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.SharedElementAnimatorHelper
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UriUtils

import miuix.animation.Folme

import org.json.JSONObject

class FeaturedGoldListItemView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs),
    IBindable, View.OnClickListener {
    private lateinit var appInfoNative: AppInfoNative
    private lateinit var banner: ImageView
    private lateinit var contentView: ShadowLayout
    private lateinit var goldListAppItemView: FeaturedGoldListAppItemView
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    private var position = 0

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // The isInitialized check is needed because reading an unset lateinit property throws
        // before the first bind. Rebinding is skipped when the new data equals the current bean.
        if (this::appInfoNative.isInitialized && data == appInfoNative) {
            // Same item already bound
            return
        }
        // Any bean that is not an AppInfoNative makes this cast throw.
        appInfoNative =  data as AppInfoNative
        this.iNativeContext = iNativeContext
        this.position = position
        // The thumbnail is used when non-null, otherwise the host. The width and height come from
        // the layout params set in setFeatureGoldLayoutParams.
        val imageUrl = UriUtils.getImageUrl(
            appInfoNative.thumbnail ?: appInfoNative.host,
            appInfoNative.bgPic, layoutParams.width, layoutParams.height, 80)
        GlideUtil.load(
            context,
            banner,
            imageUrl,
            R.drawable.native_banner_placeholder,
            R.drawable.native_banner_placeholder,
            false,
            DecodeFormat.PREFER_RGB_565
        )
        // Position and reference info are set on the bean before the app row binds it. onClick
        // later reads itemRefInfo from the same bean.
        appInfoNative.initPos(position)
        appInfoNative.initRefInfo(iNativeContext, position)
        goldListAppItemView.onBindData(iNativeContext, appInfoNative, position)
        contentView.handleDebugInfo(appInfoNative)
        goldListAppItemView.handleDebugInfo(appInfoNative)
    }

    override fun onClick(v: View) {
        // Identity checks route the click by which child view received it.
        if (v === contentView) {
            val jsonObject = JSONObject(
                JSONParser.get().objectToJSON(
                    appInfoNative
                )
            )
            JumpUtils.dealWithBannerJumps(
                iNativeContext, jsonObject, appInfoNative.itemRefInfo)
        } else if (v === goldListAppItemView) {
            // Only the app row path builds shared-element options and passes them to the jump with
            // the final true flag.
            val options = SharedElementAnimatorHelper.generateSharedElementIfSupport(v)
            val jsonObject = JSONObject(
                JSONParser.get().objectToJSON(
                    appInfoNative
                )
            )
            JumpUtils.dealWithBannerJumps(
                iNativeContext, jsonObject, appInfoNative.itemRefInfo, null, options, true)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        banner = findViewById(R.id.banner)
        contentView = findViewById(R.id.content_view)
        goldListAppItemView = findViewById(R.id.native_app_item_view)
        // The card paints black in dark mode and white otherwise, and its shadow is hidden.
        contentView.setPaintDefaultColor(if (Client.isEnableDarkMode()) Color.BLACK else Color.WHITE)
        contentView.setOnClickListener(this)
        contentView.setShadowShown(false)
        goldListAppItemView.setOnClickListener(this)
        goldListAppItemView.setCatchTouchEvent(false)
        // Press feedback is skipped on lite and low-end devices. Elsewhere the card shrinks to 97%
        // when touched, with a transparent tint.
        if (!DeviceUtils.isMiuiLite() && !DeviceUtils.isLowEndDeviceLevel()) {
            ThreadUtils.runOnMainThread {
                val style = Folme.useAt(*arrayOf<View>())
                    .touch()
                style.setTint(Color.TRANSPARENT)
                style.setScale(0.97f)
                style.handleTouchOf(contentView)
            }
        }
        setFeatureGoldLayoutParams()
    }

    private fun setFeatureGoldLayoutParams() {
        // The width is the usable screen width minus a fixed inset. The height keeps a
        // 340.72:255.16 ratio; for example, a width of 1000 px gives 1000 × 255.16 / 340.72 ≈
        // 748.88, truncated to 748.
        val adjustDp2px = ResourceUtils.adjustDp2px(44.36f)
        val layoutParams = layoutParams
        val usableScreenWidth = DeviceUtils.getUsableScreenWidth(context)
        val width = usableScreenWidth - adjustDp2px
        layoutParams.width = width
        // Keep the banner's aspect ratio
        layoutParams.height = (width * 255.16 / 340.72).toInt()
        // The params are mutated in place and then set again so the new size is applied through
        // setLayoutParams.
        setLayoutParams(layoutParams)
    }
}
