/*
 * Binds one screenshot entry of a detail page as an image view. It casts the bean to
 * DetailVideoAndScreenshot, tags it with tracking data, sizes the view and loads the image through
 * GlideUtil. The height comes from the page's firstItemHeight transmit parameter when present,
 * otherwise from VideoAndScreenshotUtil, and the width is derived from that height.
 * getItemRefInfoInterface returns the bound bean, so onBindData must run before analytics ask for
 * it.
 */
package com.xiaomi.appuniverse.business_ui.detail.view.screenshot

import android.content.Context
import android.util.AttributeSet
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.VideoAndScreenshotUtil
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.widget.MarketImageView

class ScreenShotImageItemView(context: Context, attrs: AttributeSet?) :
    MarketImageView(context, attrs), IBindable, ISimpleAnalyticInterface {
    /**
     * Set on each bind; reading it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var videoData: DetailVideoAndScreenshot
    /**
     * Width derived from the item height on each bind; it stays zero until the first bind.
     */
    private var itemWidth = 0
    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // The cast throws ClassCastException if the binder passes any other bean type.
        videoData = data as DetailVideoAndScreenshot
        val packageName = iNativeContext.pageRefInfo.getTransmitParam("packageName")
        // Position key built from the component type and ordinal. For example, componentType "x"
        // and ordinal 3 give "x.shot_0_3". The key is stored on the bean and added to its ref
        // info.
        val pre = videoData.componentType + ".shot_0_" + videoData.ordinal
        videoData.pos = pre
        videoData.initItemPosition(position)
        videoData.itemRefInfo.apply {
            addLocalOneTrackParams("package_name", packageName)
            addLocalOneTrackParams("item_position", position)
            addPos(pre, true)
        }
        videoData.initItemPosition(position)
        videoData.appId?.let { videoData.itemRefInfo.addAppId(it) }

        val firstItemHeight =
            iNativeContext.pageRefInfo.getTransmitParam("firstItemHeight")
        // Without a passed-in height, compute it from the screenshot itself
        val itemHeight = if (firstItemHeight.isNullOrEmpty()) {
            VideoAndScreenshotUtil.getVideoAndScreenshotHeight(
                videoData,
                0, AppGlobals.getContext()
            )
        } else {
            // toInt throws NumberFormatException if the parameter is not a plain integer.
            firstItemHeight.toInt()
        }
        itemWidth = VideoAndScreenshotUtil.calculateViewWidth(itemHeight, videoData)
        val loadExtraInfo = GlideUtil.LoadExtraInfo()
        loadExtraInfo.overridePercentage = GlideUtil.getOverridePercentage()
        // Only pages flagged external pass the computed height and width to the loader; other
        // pages leave those fields as LoadExtraInfo sets them.
        if ("true" == iNativeContext.pageRefInfo.getExtraParam("external")) {
            loadExtraInfo.viewHeight = itemHeight
            loadExtraInfo.viewWidth = itemWidth
        }
        loadExtraInfo.isProportionalLoad = true
        // The URL comes from UriUtils.getImageUrl using both the thumbnail and the screenshot. The
        // corner radius and colour are read from resources on every bind.
        GlideUtil.load(
            context,
            this,
            UriUtils.getImageUrl(
                data.thumbnail,
                data.screenshot,
                720,
                720,
                80
            ),
            R.drawable.shape_app_detail_video_round_bg,
            R.drawable.shape_app_detail_video_round_bg,
            resources.getDimensionPixelSize(R.dimen.app_detail_detail_img_video_corner),
            1,
            resources.getColor(R.color.color_15_transparent),
            loadExtraInfo
        )
    }

    /**
     * Returns the bean from the last bind and throws if called before any bind.
     */
    override fun getItemRefInfoInterface(): DetailVideoAndScreenshot {
        return videoData
    }
}
