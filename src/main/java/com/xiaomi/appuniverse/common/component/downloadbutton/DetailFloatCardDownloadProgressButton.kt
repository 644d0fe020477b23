/*
 * A download button for the floating mini card. It uses the plain label view, and shows a
 * caller-supplied cancel button only while the download is paused. When the app is installed and a
 * float window is showing, it asks the float window manager to remove the card for owner after the
 * configured display time.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.FloatCardConfig
import com.xiaomi.appuniverse.ui.floatminicard.FloatWindowManager

class DetailFloatCardDownloadProgressButton(context: Context, config: ActionContainerConfig) :
    ActionMainDownloadView(context, config) {
    /**
     * Passed as-is to removeFloatCardByDisplayTime when the app becomes installed.
     */
    var owner: String? = null
    /**
     * Set from outside; each call below is a no-op while it is null.
     */
    var cancelButton: TextView? = null

    /**
     * Uses the base DownloadTextView, not the detail variant, so the label keeps the base state
     * colours, and sizes it to fill this button.
     */
    override fun getInnerTextView(config: ActionContainerConfig): DownloadTextView {
        return DownloadTextView(context, config).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun updateProgressDownloading(appInfo: AppInfo?, progress: Progress?) {
        super.updateProgressDownloading(appInfo, progress)
        cancelButton?.visibility = GONE
    }

    override fun updateProgressPaused(appInfo: AppInfo?, progress: Progress?) {
        super.updateProgressPaused(appInfo, progress)
        cancelButton?.visibility = VISIBLE
    }

    override fun bindInstalled(appInfo: AppInfo?) {
        super.bindInstalled(appInfo)
        if (FloatWindowManager.getInstance(context).isFloatWindowShow) {
            FloatWindowManager.getInstance(context)
                .removeFloatCardByDisplayTime(
                    owner,
                    FloatCardConfig.get().displayTime,
                    true
                )
        }
    }
}
