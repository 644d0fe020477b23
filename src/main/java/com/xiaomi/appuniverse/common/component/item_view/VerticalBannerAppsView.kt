/*
 * A featured-list item that puts a wide banner picture in the icon slot, with rounded corners.
 * Width, height and corner radius are read from pixel dimension resources once, at construction.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.GlideUtil

class VerticalBannerAppsView(context: Context, attrs: AttributeSet?) :
    FeaturedListAppItemView(context, attrs) {
    private val iconWidth: Int = resources.getDimensionPixelSize(R.dimen.px_330)
    private val iconHeight: Int = resources.getDimensionPixelSize(R.dimen.px_185)
    private val iconRadius: Int = resources.getDimensionPixelSize(R.dimen.px_21)
    private val defaultIcon: Int

    init {
        defaultIcon = R.drawable.banner_pic_place_holder_icon
    }

    /**
     * The URL comes from appInfoNative's bannerPic, thumbnail and host. Loading is skipped when it
     * matches the URL already stored, so binding the same item again does not reload the image.
     * The placeholder drawable serves for both loading and error.
     */
    override fun loadIcon(appInfo: AppInfo) {
        val url = ImageUtils.getFinalIconUrl(null, appInfoNative.bannerPic,
                appInfoNative.thumbnail, appInfoNative.host)
        if (getAppIconUrl() != url) {
            setAppIconUrl(url)
            val context = getContext()
            val iconIv: ImageView = getAppIconIv()
            val iconUrl = getAppIconUrl()
            GlideUtil.loadNativeCornerAppIcon(context, iconIv, iconWidth, iconHeight, iconUrl,
                    defaultIcon, defaultIcon, iconRadius)
        }
    }
}
