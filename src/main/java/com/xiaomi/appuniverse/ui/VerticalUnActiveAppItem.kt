/*
 * Extends the common app item so that when a recommendation carries a non-empty extDeeplink, its
 * launch action opens that link with an ACTION_VIEW intent.
 */
package com.xiaomi.appuniverse.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet

import com.xiaomi.appuniverse.model.RecommendAppInfo

class VerticalUnActiveAppItem : EditableCommonAppItem {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    override fun rebind(recommendAppInfo: RecommendAppInfo?) {
        super.rebind(recommendAppInfo)
        if (actionContainer != null) {
            val deeplink =
                if (recommendAppInfo == null || recommendAppInfo.getRefInfoV2() == null) "" else recommendAppInfo.refInfoV2.extDeeplink
            // Without a deeplink, the launch listener stays as super.rebind configured it.
            if (deeplink.isNullOrEmpty()) {
                return
            }
            val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(
                    if (recommendAppInfo == null || recommendAppInfo.getRefInfoV2() == null) "" else recommendAppInfo.getRefInfoV2().extDeeplink))
            // NEW_TASK allows the launch from a non-activity context. CLEAR_TOP removes activities
            // above an existing instance of the target.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            actionContainer.helper.launchClickListener.intent = intent
            actionContainer.helper.launchClickListener.canOpenDeeplink = true
        }
    }
}
