package com.xiaomi.appuniverse.business_ui.main.homeV2

import android.content.Context
import android.view.View
import com.xiaomi.appuniverse.business_core.debug.enableAndOpenDebugMode
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean

/**
 * Opens the feedback dialog when a video view is long-pressed
 */


fun View.initVideoFeedbackDialog(appInfoNative: BaseNativeBean?) {
    // In debug mode no listener is attached, so a long press keeps its default behaviour.
    if (enableAndOpenDebugMode()) return

    val context: Context? = context
    if (context == null || appInfoNative == null) return
    setOnLongClickListener {
        FeedbackManager.getManager().trackFeedbackClick(appInfoNative.itemRefInfo)

        (context as? MarketTabActivity)?.let {
            FeedbackManager.getManager().popupFeedbackDialog(it, appInfoNative.itemRefInfo)
        }
        // Returning true consumes the long press.
        true
    }
}
