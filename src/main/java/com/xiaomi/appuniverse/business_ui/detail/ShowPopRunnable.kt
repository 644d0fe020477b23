/*
 * Shows a cloud-game tip popup above an anchor view and hides it again after three seconds. The
 * popup is read through a shared Ref, so whatever the Ref holds when the code runs is what gets
 * shown and dismissed.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.view.View
import android.widget.TextView
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.widget.CommonPopWindow
import kotlin.jvm.internal.Ref

internal class ShowPopRunnable(
    private val fragment: AppDetailFragmentV3,
    private val commonPopWindow: Ref.ObjectRef<CommonPopWindow?>,
    private val view: View,
    private val tvMessage: TextView
) : Runnable {

    override fun run() {
        // When there is no popup or content view, nothing is shown or scheduled.
        if (commonPopWindow.element?.popupWindow?.contentView == null) {
            return
        }
        val location = IntArray(2)
        fragment.llCloudGameContainer?.getLocationOnScreen(location)
        if (view.isAttachedToWindow) {
            // The x position centres the tip over the view; for example, a 300 px width and a 200
            // px tip give an offset of 50.
            commonPopWindow.element?.showAtLocation(
                view,
                0,
                location[0] + (view.measuredWidth - ResourceUtils.dp2px(
                    AppDetailUtils.getCloudTipsWidthByDp(tvMessage.text.toString())
                )) / 2,
                location[1] - view.measuredHeight + ResourceUtils.dp2px(12.0f / 11)
            )
        }
        // Dismissal is scheduled even when the view is detached.
        ThreadUtils.runOnMainThreadDelayed({ commonPopWindow.element?.dissmiss() }, 3000)
    }
}
