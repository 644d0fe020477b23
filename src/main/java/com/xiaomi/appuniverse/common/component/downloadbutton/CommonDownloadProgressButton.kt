package com.xiaomi.appuniverse.common.component.downloadbutton

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup

/**
 * The download button of list items: the rounded progress button with a plain DownloadTextView
 * label that changes colour by download state.
 */
@SuppressLint("ViewConstructor")
open class CommonDownloadProgressButton(context: Context, config: ActionContainerConfig) :
    ActionMainDownloadView(context, config) {

    override fun getInnerTextView(config: ActionContainerConfig): DownloadTextView {
        return DownloadTextView(context, config).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    /**
     * An install click may open the detail page afterwards (where the page's refs allow it); an
     * update click stays on the page.
     */
    open fun canJumpDetailAfterClick(): Boolean {
        return !isUpdate()
    }

    override fun performClick(): Boolean {
        // Read before the click: the listener may change the state at once.
        val startsDownload = isEnabled && downloadState == DownloadView.STATE_NORMAL
        val handled = super.performClick()
        if (startsDownload && canJumpDetailAfterClick()) {
            ContainerConfigUtils.checkJumpDetailPageAfterDownload(context, refInfo, appInfo)
        }
        return handled
    }
}
