/*
 * Shows a single banner image inside the MineMiddle carousel. onFinishInflate looks up the image
 * view, and each onBindData stores the bean, loads its icon through GlideUtil with a placeholder
 * drawable, and posts a Folme touch effect onto the image on the main thread. The stored bean is
 * what the analytics getter returns, so binding must happen before that getter is called.
 */
package com.xiaomi.appuniverse.common.component.mine_middle

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.MineMiddleBannerBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.RoundImageView
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UriUtils

import miuix.animation.Folme

class MineMiddleBannerItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs), IBindable, ISimpleAnalyticInterface {

    private lateinit var bannerIv: RoundImageView
    private lateinit var bannerLayout: FrameLayout
    /**
     * Assigned only in onBindData; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var bannerBean: MineMiddleBannerBean

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        bannerBean = data as MineMiddleBannerBean
        val host: String? = bannerBean.host
        // The icon URL is built from the bean's host and icon path, and host may be null.
        val imageUrl: String = UriUtils.getImageUrl(host, bannerBean.bannerIcon, -1, -1, 80)
        GlideUtil.load(context, bannerIv, imageUrl, -1, R.drawable.native_banner_placeholder)
        // touch feedback on the banner image
        ThreadUtils.runOnMainThread {
            // The touch style shrinks the image to 95% while pressed and applies a transparent
            // tint.
            val style = Folme.useAt().touch()
            style.setScale(0.95f)
            style.setTint(Color.TRANSPARENT)
            style.handleTouchOf(bannerIv)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        bannerIv = findViewById(R.id.mine_banner_iv)
        bannerLayout = findViewById(R.id.mine_banner)
    }

    /**
     * Hands the bound bean to the analytics layer as its reference info.
     */
    override fun getItemRefInfoInterface(): MineMiddleBannerBean {
        return bannerBean
    }
}
