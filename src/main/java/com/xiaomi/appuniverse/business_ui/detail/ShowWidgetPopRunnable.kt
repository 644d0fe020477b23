/*
 * Shows the widget preview pop above an anchor view and moves the triangle pointer into place. It
 * then reports an exposure and schedules hidePop to run after 5 seconds. The runnable reads the
 * anchor's on-screen position at the moment run() executes.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.widget.CommonPopWindow

/**
 * 展示Widget的popupWindow的runnable
 */
internal class ShowWidgetPopRunnable(
    private val commonPopWindow: CommonPopWindow?,
    private val anchor: View,
    private val type : Int?,
    private val imageHeight: Int,
    private val ivTriangle: ImageView,
    private val widthPic2x2: Int,
    private val iNativeContext: INativeFragmentContext<BaseFragment>,
    private val appDetail: AppDetailV3,
    private val rootView: View,
    private val widgetBgMaskView: View,
    private val originThemeConfig: ThemeConfig?,
    private val detailBottomButtonLayout: DetailBottomButtonLayout
) : Runnable {

    override fun run() {
        // Without a pop window or its content view, nothing is positioned, tracked or scheduled.
        if (commonPopWindow == null || commonPopWindow.popupWindow?.contentView == null) {
            return
        }

        val location = IntArray(2)
        // location[1] is the anchor's top edge on screen. The pop's y is that value minus the
        // image height plus 46.545456dp. For example, a top of 1200, an image of 300 and a
        // converted 140 give 760.
        anchor.getLocationOnScreen(location)

        // The pop is shown only while the anchor is attached. The triangle, tracking and timer
        // steps below run either way.
        if (anchor.isAttachedToWindow) {
            // Any type other than 2, including null, uses TOP|RIGHT with an x of 115. Type 2 uses
            // TOP with an x of 0.
            if (type == null || type != 2) {
                commonPopWindow.showAtLocation(
                    anchor,
                    Gravity.TOP or Gravity.RIGHT,
                    115,
                    location[1] - (imageHeight + ResourceUtils.dp2px(46.545456f))
                )
            }else {
                commonPopWindow.showAtLocation(
                    anchor,
                    Gravity.TOP,
                    0,
                    location[1] - (imageHeight + ResourceUtils.dp2px(46.545456f))
                )
            }

        }

        val layoutParams = ivTriangle.layoutParams
        // Copying the existing params keeps the triangle's width and height.
        val lpForTriangle = FrameLayout.LayoutParams(layoutParams)
        // The right margin is 230 for type 1 and 315 otherwise. The top margin is 74 plus
        // widthPic2x2, so a width of 200 gives 274.
        var margin = 315
        if (type != null && type == 1) {
            margin = 230
        }
        lpForTriangle.setMargins(
            0,
            60 + (15 - 1) + widthPic2x2,
            margin,
            0
        )
        lpForTriangle.gravity = Gravity.END
        ivTriangle.layoutParams = lpForTriangle

        AppDetailUtils.trackWidgetBubbleExpose(iNativeContext.pageRefInfo, appDetail)

        // 5秒内没有点击预览窗就自动关闭预览窗
        ThreadUtils.runOnMainThreadDelayed({
                AppDetailUtils.hidePop(
                    rootView,
                    widgetBgMaskView,
                    commonPopWindow,
                    originThemeConfig,
                    detailBottomButtonLayout
                )
        }, 5 * 1000)

    }
}
