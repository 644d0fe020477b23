/*
 * Shows one tappable banner image that jumps to the banner's target on click and exposes the bound
 * bean for analytics. After inflation the image view is found and given a press animation. Each
 * bind then sets the click action, the image height and the image itself.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.SearchBannerData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ThreadUtils

import miuix.animation.ITouchStyle
import miuix.animation.Folme

/**
 * @className SearchBannerView
 */
class SearchBannerView @JvmOverloads constructor(context : Context, atts: AttributeSet)
    : LinearLayout(context, atts), IBindable, ISimpleAnalyticInterface {
    private lateinit var bannerData: SearchBannerData
    private lateinit var bannerView: ImageView

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Beans of any other type are ignored, so the previous binding, listener and image stay in
        // place.
        if (data !is SearchBannerData){
            return
        }
        bannerData = data
        // Replaces the listener on each bind, so a click always uses the latest bean's jump data
        // and reference info.
        bannerView.setOnClickListener {
            JumpUtils.dealWithBannerJumps(iNativeContext, data.createJumpJson(), data.itemRefInfo)
         }
            val layoutParams = bannerView.layoutParams
            // A positive image height is divided by 2.75 before the dp conversion, so 275 becomes
            // 100 dp; a null or non-positive height uses a fixed dimension instead.
            if (bannerData.imgHeight?:0 > 0) layoutParams.height =
                dp2Px(bannerData.imgHeight!! / 2.75f)
            else layoutParams.height =
                context.resources.getDimensionPixelOffset(R.dimen.dp_65_45)

        // Loads the banner URL with rounded corners and shows the placeholder drawable until the
        // image arrives.
        GlideUtil.loadRoundImage(
            context,
            bannerView,
            data.bannerUrl,
            R.drawable.native_banner_placeholder,
            AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_36)
            )
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        bannerView = findViewById(R.id.component_search_banner_view)
        // Sets up the touch style in a main-thread task; pressing the banner scales it to 95% with
        // a transparent tint.
        ThreadUtils.runOnMainThread {
            val styler: ITouchStyle = Folme.useAt(*arrayOf<View>()).touch()
            styler.setScale(0.95f)
            styler.setTint(Color.TRANSPARENT)
            styler.handleTouchOf(bannerView, *arrayOf())
        }
    }

    /**
     * Because bannerData is lateinit, this throws if called before a successful bind.
     */
    override fun getItemRefInfoInterface(): SearchBannerData {
        return bannerData
    }
}
