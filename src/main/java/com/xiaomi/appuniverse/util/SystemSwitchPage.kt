/*
 * Opens screens for this app's notification and permission settings. guideSettingJump chooses the
 * target: the in-app NotificationSettingsActivity when notifications are on but update
 * notifications are off, and the system notification page when notifications are off.
 * startPermissionDetail falls back to startSystemSettingDetail when its intent throws.
 */
package com.xiaomi.appuniverse.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.ui.NotificationSettingsActivity

private const val TAG = "SystemSwitchPage"

private const val ACTION_APP_PERM_EDITOR = "miui.intent.action.APP_PERM_EDITOR"

fun jumpSystemSwitchPage(context: Context) {
    val intent = Intent(Intent.ACTION_MAIN)
    intent.setClassName(
        "com.android.settings",
        "com.android.settings.Settings\$NotificationFilterActivity"
    )
    intent.putExtra(
        "appName",
        AppGlobals.getString(R.string.app_name)
    )
    intent.putExtra("packageName", AppGlobals.getPkgName())

    // On Android 11 (R) and later, the package name is also passed inside the
    // :settings:show_fragment_args bundle, together with the app's uid.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val bundle = Bundle()
        bundle.putString("packageName", AppGlobals.getPkgName())
        // Looks up this app's own package; its uid is what goes into the bundle under "uid".
        val userId: Int = AppGlobals.getPackageManager().getApplicationInfo(
            AppGlobals.getPkgName(),
            PackageManager.GET_META_DATA
        ).uid
        bundle.putInt("uid", userId)
        intent.putExtra(":settings:show_fragment_args", bundle)
    }

    context.startActivity(intent)
}

fun startPermissionDetail(context: Context?) {
    try {
        val intent = Intent(ACTION_APP_PERM_EDITOR)
        intent.putExtra("extra_pkgname", AppGlobals.getPkgName())
        intent.setPackage("com.miui.securitycenter")
        // A context that is not an Activity needs NEW_TASK to start an activity.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A null context makes this a no-op without the fallback; only a thrown exception leads to
        // startSystemSettingDetail.
        context?.startActivity(intent)
    } catch (e: Exception) {
        Log.e(TAG, e)
        startSystemSettingDetail(context)
    }
}

fun startSystemSettingDetail(context: Context?) {
    try {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", AppGlobals.getPkgName(), null)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context?.startActivity(intent)
    } catch (e: Exception) {
        Log.e(TAG, e)
    }
}

fun guideSettingJump(context: Context) {

    // When notifications and update notifications are both on, neither branch runs and nothing
    // opens.
    if (NotificationUtils.isNotificationEnabled(null)
        && !SettingsUtils.shouldNotifyUpdate()
    ) {
        context.startActivity(Intent(context, NotificationSettingsActivity::class.java))
    } else if (!NotificationUtils.isNotificationEnabled(null)) {
        if (SettingsUtils.shouldNotifyUpdate()) {
            jumpSystemSwitchPage(context)
        } else {
            jumpSystemSwitchPage(context)
            // Both branches open the same page; this one also records that update notifications
            // are wanted.
            SettingsUtils.setNeedNotifyUpdate(true)
        }
    }
}
