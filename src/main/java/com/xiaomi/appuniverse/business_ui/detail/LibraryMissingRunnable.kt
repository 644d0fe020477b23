/*
 * Looks up the app by appId, or by package name when appId is empty, and shows the system-library
 * dialog with the app's display name.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.app.Activity
import android.text.TextUtils
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.InstallChecker
import java.lang.ref.WeakReference

internal class LibraryMissingRunnable(
    activity: Activity,
    val appId: String?,
    val pkgName: String?
) : Runnable {
    /**
     * The weak reference keeps the pending task from holding the activity; run skips the dialog if
     * the activity was collected or destroyed.
     */
    private val contextWeakReference = WeakReference(activity)

    override fun run() {
        val appInfo =
            if (TextUtils.isEmpty(appId)) AppInfo.getByPackageName(pkgName) else AppInfo.get(appId)

        if (appInfo != null) {
            val activity = contextWeakReference.get()
            if (activity != null && !activity.isDestroyed) {
                InstallChecker.showNeedSystemLibraryDialog(activity, appInfo.displayName)
            }
        }
    }
}
