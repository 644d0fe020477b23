/*
 * Turns an app detail's video fields into a DetailVideoAndScreenshot and binds it to a
 * DetailPlayerViewWithCover, starting playback when the player allows it. When the detail has no
 * appInfo, nothing happens.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.ui.BaseFragment

class DmVideoUtil {
    companion object {
        /**
         * Generates overloads so Java callers may leave out the corner arguments, which then
         * default to 0 and 0f.
         */
        @JvmOverloads
        fun showVideoAndAutoPlay(
            appDetailV3: AppDetailV3,
            player: DetailPlayerViewWithCover,
            iNativeContext: INativeFragmentContext<BaseFragment>,
            cornerSides: Int = 0,
            cornerRadius: Float = 0f
        ) {
            val appInfo = appDetailV3.appInfo
            if (appInfo != null) {
                val videoAndScreenshot = DetailVideoAndScreenshot(appInfo.thumbnail,
                        AppVideoInfoWithCover(appInfo.videoUrl, true, appInfo.bannerPic),
                        null,
                        1,
                        1,
                        appInfo.videoId, appInfo.displayName).apply {
                    // Written into the context's page ref info, not into the new object.
                    iNativeContext.pageRefInfo.addTransmitParam("screenshotRadius", 0)
                    refInfo = initRefInfo(iNativeContext.oneTrackRef, -1L)
                }
                // Shape and size are set first, then the data is bound, and only then is autoplay
                // checked on the bound player.
                player.setCornerSides(cornerSides, cornerRadius)
                player.adjustScreenWidth169()
                player.onBindData(iNativeContext, videoAndScreenshot, -1)
                if (player.shouldAutoPlay()) {
                    player.startOrResume()
                }
            }
        }
    }
}
