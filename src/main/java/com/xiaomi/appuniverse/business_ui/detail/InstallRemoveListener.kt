/*
 * Handles uninstall of the app shown in a DetailDirectFragment: on the main thread it shows the
 * header again, drops the rate-app component, reorders the views and refreshes. Install events are
 * ignored.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.util.ThreadUtils

class InstallRemoveListener(private val fragment: DetailDirectFragment) : LocalAppManager.AppInstallRemoveListener {
    override fun onAppInstalled(packageName: String) {
    }

    override fun onAppRemoved(packageName: String) {
        if (!fragment.isCurrentApp(fragment.appDetail, packageName)) {
            return
        }
        ThreadUtils.runOnMainThread {
            fragment.headerView.handleChildVisibility(true)
            // Removed from both commentComponents and the adapter, matching how it is added on
            // install success.
            fragment.rateAppComponent?.run {
                fragment.commentComponents.remove(this)
                fragment.adapter.removeData(this)
            }
            fragment.adjustViewDisplayOrder(false)
            fragment.refreshUI()
        }
    }
}
