/*
 * Shows a welfare banner in the mine page: onBindData stores the WelfareBean and loads its image
 * into the rounded image view, and the same bean is returned as the item's reference info. Child
 * views are looked up in onFinishInflate, so binding needs a view inflated from a layout with
 * those ids, and the bean accessor works only after the first bind.
 */
package com.xiaomi.appuniverse.business_ui.main.mine.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.componentbeans.WelfareBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.RoundImageView
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.UriUtils

import miuix.animation.ITouchStyle
import miuix.animation.Folme

class MineWelfareView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), IBindable, ISimpleAnalyticInterface {
    private lateinit var welfareIv: RoundImageView
    private lateinit var bannerLayout: FrameLayout
    private lateinit var labelView: CommonLabelView
    /**
     * Set only by onBindData; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var welfareBean: WelfareBean

    private fun initView() {
        welfareBean.let {
            // Hidden on every bind, whatever the bean holds.
            labelView.visibility = View.GONE
            // The URL is built from the bean's host and icon, and one placeholder drawable covers
            // both loading and failure.
            val imageUrl = UriUtils.getImageUrl(it.host, it.icon, -1, -1, 80)
            UIUtils.LoadImageBuilder(welfareIv)
                .setIconFullUrl(imageUrl)
                .setDefaultImage(R.drawable.native_banner_placeholder)
                .setErrorImage(R.drawable.native_banner_placeholder)
                .load(context)
        }
    }

    override fun getItemRefInfoInterface(): ItemRefInfoInterface {
        return welfareBean
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Unchecked cast: binding any other BaseNativeBean subtype throws ClassCastException.
        welfareBean = data as WelfareBean
        initView()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        welfareIv = findViewById(R.id.mine_welfare_banner_iv)
        bannerLayout = findViewById(R.id.mine_welfare_banner)
        labelView = findViewById(R.id.label)
        // 按压缩放效果
        ThreadUtils.runOnMainThread {
            // Built in a task handed to ThreadUtils.runOnMainThread; the 0.95f scale and tint 0
            // are set before handleTouchOf attaches the style to welfareIv, so only the image, not
            // the whole banner, reacts to presses.
            val style: ITouchStyle = Folme.useAt(*emptyArray<View>()).touch()
            style.setScale(0.95f)
            style.setTint(0)
            style.handleTouchOf(welfareIv)
        }

    }
}
