/*
 * Detail button with the floating balls turned off and no size suffix on its normal label.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.content.Context

import com.xiaomi.appuniverse.model.AppInfo

class DetailDownloadProgressButtonV3(
    context: Context,
    config: ActionContainerConfig
) : DetailDownloadProgressButton(context, config) {

    init {
        // Zero stops startAndRefreshAnim from making balls.
        setMaxBallCount(0)
    }

    override fun getExtraNormalText(appInfo: AppInfo): String {
        return "";
    }
}
