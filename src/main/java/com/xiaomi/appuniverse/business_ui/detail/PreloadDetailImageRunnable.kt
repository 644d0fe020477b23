/*
 * Warms the image cache for an app detail page. For each detail tab it turns the tab back into
 * JSON, parses the tab's data field as DetailTabAppInfo, and preloads the cover and the screenshot
 * of each media item at a computed size. It then preloads either the top banner or the top video
 * image. Last, it preloads a themed head banner when one is configured. Each banner is sized to
 * the screen width at a 16:9 height. If one tab fails, the error is logged and skipped, so later
 * tabs and the banners still load.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.bumptech.glide.request.RequestOptions
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.autosize.ScreenUtils
import com.xiaomi.appuniverse.common.component.componentbeans.DetailTabAppInfo
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.JSONUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.UriUtils

internal class PreloadDetailImageRunnable(private val appDetail: AppDetailV3) : Runnable {
    override fun run() {
        val detailTabList = appDetail.detailTabList
        if (detailTabList != null) {
            for (tab in detailTabList) {
                try {
                    // The tab is serialized back to JSON, and only its "data" string is kept for
                    // parsing.
                    val data = JSONUtils.newTypeSafeJson(JSONParser.get().objectToJSON(tab)).getString("data")
                    // A new Moshi instance is built for each tab. A null result skips the tab
                    // without an error.
                    val info = Moshi.Builder().build().adapter(DetailTabAppInfo::class.java).fromJson(data)
                    if (info != null) {
                        val screenshotList = info.detailVideoAndScreenshotList
                        if (screenshotList != null) {
                            var height = 0
                            // Options are built lazily once and shared by all items of this tab
                            var options: RequestOptions? = null
                            for (item in screenshotList) {
                                // The height carries over from item to item: each call receives
                                // the value the previous call returned, and the first call starts
                                // from 0.
                                height = VideoAndScreenshotUtil.getVideoAndScreenshotHeight(item, height, AppGlobals.getContext())
                                if (options == null) {
                                    options = GlideUtil.buildOptions(R.drawable.shape_app_detail_video_round_bg,
                                            R.drawable.shape_app_detail_video_round_bg, 8.73f.dp2Px(), 1,
                                            AppGlobals.getContext().resources.getColor(R.color.color_15_transparent))
                                }
                                // The width comes from this item's height, so the cover and the
                                // screenshot of an item are preloaded with the same width, height
                                // and options.
                                val width = VideoAndScreenshotUtil.calculateViewWidth(height, item)
                                val videoInfo = item.appVideoInfoWithCover
                                if (videoInfo != null) {
                                    val coverUrl = UriUtils.getImageUrl(info.thumbnail, videoInfo.coverUrl, 720, 720, 80)
                                    GlideUtil.preloadImage(AppGlobals.getContext(), coverUrl, width, height, options)
                                }
                                val screenshot = item.screenshot
                                if (screenshot != null) {
                                    val screenshotUrl = UriUtils.getImageUrl(info.thumbnail, screenshot, 720, 720, 80)
                                    GlideUtil.preloadImage(AppGlobals.getContext(), screenshotUrl, width, height, options)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception while parsing or preloading this tab is logged, and the loop
                    // moves on to the next tab.
                    Log.e("AppDetailPreFragment", e.message)
                }
            }
        }
        if (appDetail.showTopBanner() || appDetail.showTopVideo()) {
            val imageUrl: String
            // When both flags are true, the video branch wins and builds the URL from bannerPic
            // through UriUtils. Only the banner-only case builds the URL by hand.
            if (appDetail.showTopVideo()) {
                imageUrl = UriUtils.getImageUrl(appDetail.appInfo?.thumbnail, appDetail.appInfo?.bannerPic, 720, 720, 80)
            } else {
                // Thumbnail service URL: <base>/jpeg/h<height>q<quality>/<image>
                val quality = if (DeviceUtils.isHighendDeviceLevel()) 100 else 80
                // The height in the URL is the banner dimension in pixels, while the preload below
                // uses a size derived from the screen.
                val bannerHeight = AppGlobals.getContext().resources.getDimensionPixelSize(R.dimen.app_detail_top_banner_height)
                imageUrl = "${appDetail.appInfo?.thumbnail}/jpeg/h${bannerHeight}q$quality/${appDetail.appInfo?.bannerPic}"
            }
            val screenSize = ScreenUtils.getScreenSize(AppGlobals.getContext())
            val screenWidth = screenSize[0]
            // Integer division: a 1080-pixel width gives 9*1080=9720, and 9720/16=607.5 is
            // truncated to 607.
            val screenHeight = 9 * screenWidth / 16
            GlideUtil.preloadImage(AppGlobals.getContext(), imageUrl, screenWidth, screenHeight)
        }
        val detailHeadBanner: CharSequence? = appDetail.appInfo?.newDetailThemeConfig?.detailHeadBanner
        // An empty banner string is treated like a missing one, so nothing is preloaded.
        if (detailHeadBanner != null && detailHeadBanner.length != 0) {
            val bannerHeight = AppGlobals.getContext().resources.getDimensionPixelSize(R.dimen.app_detail_theme_banner_height)
            val quality = if (DeviceUtils.isHighendDeviceLevel()) 100 else 80
            // Unlike the top banner, this URL starts from appDetail.thumbnail, not appInfo's
            // thumbnail. The height part uses the theme banner dimension.
            val urlStr = "${appDetail.thumbnail}/jpeg/h${bannerHeight}q$quality/${appDetail.appInfo?.newDetailThemeConfig?.detailHeadBanner}"
            val screenSize = ScreenUtils.getScreenSize(AppGlobals.getContext())
            val screenWidth = screenSize[0]
            val screenHeight = 9 * screenWidth / 16
            GlideUtil.preloadImage(AppGlobals.getContext(), urlStr, screenWidth, screenHeight)
        }
    }
}
