/*
 * Row view that shows the "view all reviews" link on the app detail page. It looks up its TextView
 * once inflation finishes and keeps the bound ViewAllReviewsData for analytics ref info. It
 * restyles itself for dark mode and for theme colours. The bound data is lateinit, so onBindData
 * must run before getItemRefInfoInterface. Likewise, adaptTheme needs onFinishInflate to have
 * already run.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ColorUtils

class ViewAllReviewsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs), IBindable,
    ISimpleAnalyticInterface {
    private lateinit var textViewAll: TextView
    private lateinit var viewAllReviewsData: ViewAllReviewsData

    override fun onFinishInflate() {
        super.onFinishInflate()
        textViewAll = findViewById(R.id.tvViewAll)
    }

    /**
     * The direct-mail style takes its background from a colour resource; any other style uses the
     * app detail window background colour.
     */
    override fun adaptDarkMode() {
        if (AppDetailUtils.isDirectMailStyle(this)) {
            setBackgroundResource(R.color.direct_mail_view_bg_color)
        } else {
            setBackgroundColor(resources.getColor(R.color.app_detail_window_bg_color))
        }
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int,
    ) {
        // The cast throws if any bean other than ViewAllReviewsData is bound to this view.
        viewAllReviewsData = data as ViewAllReviewsData
    }

    /**
     * Reading the lateinit property before onBindData has run throws
     * UninitializedPropertyAccessException.
     */
    override fun getItemRefInfoInterface(): ItemRefInfoInterface {
        return viewAllReviewsData
    }

    override fun adaptTheme(themeConfig: ThemeConfig) {
        // A blank stickOutColor leaves the text and arrow as the layout defines them. Otherwise
        // the same colour tints both the text and the arrow drawable.
        if (themeConfig.stickOutColor.isNotBlank()) {
            val textColor: Int = ColorUtils.stringToColorInt(themeConfig.stickOutColor)
            textViewAll.setTextColor(textColor)
            val mDrawable =
                AppGlobals.getResources().getDrawable(R.drawable.review_ic_view_all_arrow)
            val tintMutate = ImageUtils.tintDrawableMutate(mDrawable, ColorStateList.valueOf(textColor))
            // Only the end drawable is set, in a layout-direction-relative position. The start,
            // top and bottom drawables are cleared to null.
            textViewAll.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, tintMutate, null)
        }
    }
}
