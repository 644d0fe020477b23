/*
 * Displays one featured app as a vertical item, reusing the base view's binding and adding its own
 * icon loading, icon size and radius, and dark-mode styling.
 */
package com.xiaomi.appuniverse.common.component.featured_gold

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ResourceUtils

class FeaturedGoldListAppItemView(
    context: Context, attrs: AttributeSet?
) : BaseVerticalItemView(context, attrs) {

    override fun onFinishInflate() {
        super.onFinishInflate()
        // In dark mode the content and card backgrounds become fully transparent and the name text
        // and installing color switch to white tones.
        if (Client.isEnableDarkMode()) {
            // Both backgrounds must be non-null drawables from the layout, or these assignments
            // throw.
            val cvBgDrawable: Drawable = contentView.background
            cvBgDrawable.alpha = 0
            val bgDrawable: Drawable = background
            bgDrawable.alpha = 0
            DarkUtils.adaptDarkTextColorValue(
                displayNameTv, resources.getColor(
                    R.color.white
                )
            )
            actionContainer.baseViewConfig.installingBgColor = (resources.getColor(R.color.white_26_transparent))
        }
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int
    ) {
        super.onBindData(iNativeContext, data, position)
        // The icon and reason are only set when the bean carries app info; otherwise the base
        // binding stands.
        appInfoNative.appInfo?.let {
            val roundColor = resources.getColor(R.color.black_20_transparent)
            val appIconSize = appIconSize
            ImageUtils.loadNativeAppIcon(
                this.appIconIv,
                appIconSize,
                appIconSize,
                it,
                appInfoNative.thumbnail,
                appInfoNative.host,
                appIconRadius,
                roundColor
            )
            // A missing recommendation reason clears text left from a previously bound app.
            briefTv?.text = appInfoNative.recReason ?: ""
        }
        setCatchTouchEvent(false)
    }

    /**
     * The 43.63 dp icon size and 9.81 dp corner radius are converted to pixels on every call.
     */
    override fun getAppIconSize(): Int {
        return ResourceUtils.dp2px(43.63f)
    }

    override fun getAppIconRadius(): Int {
        return ResourceUtils.dp2px(9.81f)
    }

    /**
     * Ignores the config value and always asks for the download button.
     */
    override fun showDldBtn(configValue: Boolean?): Boolean? {
        return true
    }
}
