/*
 * Works out pixel sizes for the video and screenshot items on the detail page.
 * getVideoAndScreenshotHeight picks a height from dimension resources by orientation, media type
 * and screen width. It caps orientation-1 heights so their 1.778-ratio width fits the usable
 * screen. calculateViewWidth then turns that height into a width using a fixed ratio per
 * orientation and media type.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.autosize.ScreenUtils
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.DeviceUtils

class VideoAndScreenshotUtil {
        companion object {
            //当前手机屏幕分辨率宽度
            private val screenWidth = ScreenUtils.getScreenSize(AppGlobals.getContext())[0]

            /**
             * Usable width is the screen width minus twice a dp margin. The height comes back
             * unchanged when that width is not positive or when height × 1.778 already fits.
             * Example: width 1000 and height 600 give 1066 > 1000, so the result is 1000 / 1.778 =
             * 562.
             */
            private fun checkVerticalValidSize(height: Int, context: Context) : Int {
                val screenWidth = DeviceUtils.getUsableScreenWidth(context) - dp2Px(21.82f) * 2;
                if(!((screenWidth > 0) && ((height * 1.778).toInt() > screenWidth))) return height;
                return (screenWidth / 1.778).toInt();
            }

            fun getScreenWidth() : Int {
                return screenWidth;
            }

            /**
             * A positive firstItemHeight wins outright, so later items reuse the first item's
             * height. Orientation 1 takes the "horizontal" dimension capped by
             * checkVerticalValidSize. Any other orientation takes the 720-specific dimension only
             * when the cached width is exactly 720.
             */
            fun getVideoAndScreenshotHeight(item: DetailVideoAndScreenshot, firstItemHeight: Int, context: Context): Int {
                var height = 0
                if (firstItemHeight > 0) {
                    height = firstItemHeight
                } else {
                    val flag = item.orientation
                    val isVideo = item.isVideo
                    if (isVideo) {
                        height =
                            if (flag == 1) {
                                checkVerticalValidSize(context.resources.getDimensionPixelSize(R.dimen.screen_shot_item_video_horizontal_height), context)
                            } else if (getScreenWidth() == 720) {
                                context.resources.getDimensionPixelSize(R.dimen.screen_shot_item_video_vertical_height_720)
                            } else {
                                context.resources.getDimensionPixelSize(R.dimen.screen_shot_item_video_vertical_height)
                            }
                    } else {
                        height =
                            if (flag == 1) {
                                checkVerticalValidSize(context.resources.getDimensionPixelSize(R.dimen.screen_shot_item_img_horizontal_height), context)
                            } else if (getScreenWidth() == 720) {
                                context.resources.getDimensionPixelSize(R.dimen.screen_shot_item_img_vertical_height_720)
                            } else {
                                context.resources.getDimensionPixelSize(R.dimen.screen_shot_item_img_vertical_height)
                            }
                    }
                }

                return height
            }

            /**
             * Width is height × ratio, truncated. Example: height 562 with orientation 1 gives
             * 999; height 800 for a non-orientation-1 image gives 444.
             */
            fun calculateViewWidth(itemHeight: Int, detailVideoAndScreenshot: DetailVideoAndScreenshot): Int {
                val heightWidthRatio =
                    when (detailVideoAndScreenshot.orientation) {
                        1 -> {
                            1.778
                        }
                        else -> {
                            if (detailVideoAndScreenshot.isVideo) {
                                0.541
                            } else {
                                0.556
                            }
                        }
                    }

                return (itemHeight * heightWidthRatio).toInt()
            }

    }
}
