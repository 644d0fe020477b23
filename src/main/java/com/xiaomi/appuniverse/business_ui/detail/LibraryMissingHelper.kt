/*
 * Starts a background check for a missing system library when the activity was launched with the
 * needShowLibraryMissingDialog extra set, passing appId and packageName from params.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.app.Activity
import android.os.Bundle
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils

/**
 * 根据 intent 标记判断是否需要检查系统库缺失，并显示相应的对话框
 */
fun tryShowLibraryMissingDialog(activity: Activity, params: Bundle) {
    if (!activity.intent.getBooleanExtra("needShowLibraryMissingDialog", false)) {
        return
    }
    val appId = params.getString("appId")
    val pkgName = params.getString("packageName")
    try {
        // Exceptions thrown while scheduling are logged and dropped.
        ThreadUtils.runInAsyncTask(
            LibraryMissingRunnable(activity, appId, pkgName)
        )
    } catch (e: Exception) {
        Log.e("ShowLibraryMissingDialog", "exception when execute", e)
    }
}
