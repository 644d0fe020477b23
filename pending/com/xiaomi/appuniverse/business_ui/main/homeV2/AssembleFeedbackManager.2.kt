package com.xiaomi.appuniverse.business_ui.main.homeV2

import android.view.View
import com.xiaomi.appuniverse.business_core.debug.enableAndOpenDebugMode
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean

/**
 * 组件长按用于反馈弹窗
 */
fun View.initAssembleFeedbackDialog(appInfoNative: BaseNativeBean?) {
    // In debug mode no long-click listener is set here.
    if (enableAndOpenDebugMode()) {
        return
    }
    context?.let { c ->
        appInfoNative?.let { bean ->
            setOnLongClickListener {
                val refInfo = bean.itemRefInfo
                AssembleFeedbackManager.getManager().popupFeedbackDialog(c, refInfo)
                AssembleFeedbackManager.getManager().trackFeedbackClick(refInfo)
                // Returning true consumes the long press.
                true
            }
        }
    }
}
