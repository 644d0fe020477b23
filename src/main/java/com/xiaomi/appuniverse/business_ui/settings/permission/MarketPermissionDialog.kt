/*
 * Checks runtime permissions, asks for them with fixed request codes, or shows a dialog that sends
 * the user to a permission page. The activity's result callback is expected to pass those codes to
 * tryHandleRequestPermissionsResult. On denial that runs a caller-supplied block dialog; on grant
 * it runs code tied to the request code. The installed-app flow also reads the SettingsUtils flag
 * and shares two global flags, which link the check to the dialog's positive button.
 */
package com.xiaomi.appuniverse.business_ui.settings.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.settings.gotoGetInstalledAppPermissionSettings
import com.xiaomi.appuniverse.common.utils.calendarPermissionMsg
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PermissionUtils
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.startPermissionDetail
import com.xiaomi.appuniverse.util.ThreadUtils
import miuix.appcompat.app.AlertDialog

class MarketPermissionDialog {
    companion object {
        /**
         * True while an installed-app block dialog is pending so that no second one is stacked; it
         * is cleared in the dialog's result callback.
         */
        var hasGetInstalledAppDialog = false
        /**
         * Holds the result of the last runtime check in checkGetInstalledAppOrShowDialog; the
         * positive button reads it for request code 1003.
         */
        var hasGetInstalledAppPermission = false
    }
}

/**
 * Returns false for a null or finishing activity, or when the permission had to be requested;
 * otherwise it returns true, even if a dialog opens because the app setting is off.
 */
fun checkGetInstalledAppOrShowDialog(activity: Activity?): Boolean {
    if (activity == null || activity.isFinishing) return false
    // The runtime permission is checked only when supportInstalledPermission finds it declared by
    // the expected package; otherwise only the app setting matters.
    if (supportInstalledPermission()) {
        if (ContextCompat.checkSelfPermission(
                AppGlobals.getContext(),
                "com.android.permission.GET_INSTALLED_APPS"
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            MarketPermissionDialog.hasGetInstalledAppPermission = false
            ActivityCompat.requestPermissions(
                activity,
                arrayOf("com.android.permission.GET_INSTALLED_APPS"),
                1003
            )
            // The grant arrives later in the activity's result callback, where the 1003 handling
            // turns the app setting on.
            return false
        }
        MarketPermissionDialog.hasGetInstalledAppPermission = true

        //  小米权限未打开
        if (!SettingsUtils.getCanGetInstalledApp()) {
            //显示引导开启关于手机读取应用列表的权限对话框
            showBlockGetInstalledAppDialog(activity, 1003)
        }

    } else {
        if (!SettingsUtils.getCanGetInstalledApp()) {
            //显示引导开启关于手机读取应用列表的权限对话框
            showBlockGetInstalledAppDialog(activity, 1003)
        }
    }

    return true
}

fun checkWriteStorageOrShowDialog(activity: Activity?): Boolean {
    return checkPermissionOrShowDialog(
        activity,
        "android.permission.WRITE_EXTERNAL_STORAGE",
        AppGlobals.getString(R.string.msg_write_storage_permission_dialog),
        1002
    )
}

/**
 * Uses request code 1005, the only code for which the overload with onPermissionGrant runs that
 * callback.
 */
fun checkWriteStorageOrShowDialog(
    activity: Activity?,
    permissionDesc: String
): Boolean {
    return checkPermissionOrShowDialog(
        activity,
        "android.permission.WRITE_EXTERNAL_STORAGE",
        permissionDesc,
        1005
    )
}

/**
 * Returns true only when the permission is already granted; otherwise it returns false at once,
 * and any request runs later on the main thread.
 */
private fun checkPermissionOrShowDialog(
    activity: Activity?,
    permission: String,
    permissionDesc: String,
    permissionCode: Int
): Boolean {
    if (!PermissionUtils.isGranted(permission)) {
        if (activity != null && !activity.isFinishing) {
            ThreadUtils.runOnMainThread {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(permission, permissionDesc),
                    permissionCode
                )
            }
        }
        return false
    }
    return true
}

fun showBlockWriteStorageDialog(
    context: Context,
    requestCode: Int,
    action: (allow: Boolean) -> Unit = {}
) {
    showBlockPermissionDialog(
        context,
        requestCode,
        AppGlobals.getString(R.string.msg_write_storage_permission_block_dialog),
        action
    )
}

fun showBlockWriteStorageDialog(
    context: Context,
    requestCode: Int,
    msg: String,
    action: (allow: Boolean) -> Unit = {}
) {
    showBlockPermissionDialog(context, requestCode, msg, action)
}

fun showBlockCalendarDialog(
    context: Context,
    requestCode: Int,
    action: (allow: Boolean) -> Unit = {}
) {
    showBlockPermissionDialog(
        context,
        requestCode,
        calendarPermissionMsg(requestCode),
        action
    )
}

/**
 * Builds and shows the dialog on the main thread; action gets true for the positive button and
 * false for the negative button or a cancel.
 */
private fun showBlockPermissionDialog(
    context: Context,
    requestCode: Int,
    msg: String,
    action: (allow: Boolean) -> Unit = {}
) {
    ThreadUtils.runOnMainThread {
        // When ActivityMonitor does not report the context as active, no dialog is shown and
        // action is not called.
        if (!ActivityMonitor.isActive(context)) return@runOnMainThread

        val alertDialog = AlertDialog.Builder(context, R.style.AlertDialog_Theme_DayNight).apply {
            setTitle(R.string.title_permission_block_dialog)
            setMessage(msg)
            setPositiveButton(R.string.go_permission_block_dialog) { dialog, which ->
                if (requestCode == 1003) {
                    if (supportInstalledPermission() && !MarketPermissionDialog.hasGetInstalledAppPermission) {
                        startPermissionDetail(context)
                    } else {
                        gotoGetInstalledAppPermissionSettings(context)
                    }
                } else {
                    startPermissionDetail(context)
                }
                action(true)
            }
            setNegativeButton(R.string.cancel_permission_block_dialog) { _, _ ->
                action(false)
            }
            setOnCancelListener { action(false) }
        }.create()
        alertDialog.show()
    }
}

fun showBlockGetInstalledAppDialog(
    context: Context,
    requestCode: Int,
    action: (allow: Boolean) -> Unit = {}
) {
    // Later calls return without calling action until the current dialog reports a result.
    if (MarketPermissionDialog.hasGetInstalledAppDialog) return
    MarketPermissionDialog.hasGetInstalledAppDialog = true
    val msg =
        AppGlobals.getString(R.string.msg_get_installed_apps_permission_block_dialog)
    showBlockPermissionDialog(context, requestCode, msg) {
        MarketPermissionDialog.hasGetInstalledAppDialog = false//it 为 true 表示用户点击了 positive 按钮
        action(it)
    }
}

fun supportInstalledPermission(): Boolean {
    try {
        val context = AppGlobals.getContext()
        val packageManager = context.packageManager
        val permissionInfo =
            packageManager.getPermissionInfo(
                "com.android.permission.GET_INSTALLED_APPS",
                0
            )

        permissionInfo?.let {
            // True only for that declaring package; an undefined permission makes
            // getPermissionInfo throw NameNotFoundException, which is logged and gives false.
            return permissionInfo.packageName == "com.lbe.security.miui"
        }
    } catch (e: Exception) {
        Log.e("checkGetInstalledAppOrShowDialog", e)
    }
    return false
}

/**
 * Counts as granted if any result is PERMISSION_GRANTED, so [DENIED, GRANTED] is allowed. Empty
 * arrays, as from a cancelled request, run showBlockDialog. On a grant, onPermissionGrant runs
 * only for 1005.
 */
fun tryHandleRequestPermissionsResult(
    expectedRequestCode: Int,
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray,
    showBlockDialog: () -> Unit = {},
    onPermissionGrant: () -> Unit = {}
) {
    if (requestCode != expectedRequestCode) return

    //步骤1 调用ActivityCompat.requestPermissions(activity, String[]{Manifest.permission.WRITE_CALENDAR/WRITE_EXTERNAL_STORAGE}), 申请读取日历权限或者读写存储权限
    //步骤2 用户允许授权后,执行onRequestPermissionsResult--> 判断是否授予权限 --》 是 --》读取日历事件/下载文件, 否 --》执行下面的方法 showBlockDialg()
    var allow = false
    for (i in permissions.indices) {
        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            allow = true
            break
        }
    }
    if (!allow) {
        showBlockDialog()//弹框引导授予权限
    } else {
        if (expectedRequestCode == 1005) {
            onPermissionGrant()
        }
    }
}

/**
 * Uses the same any-grant rule. Calls that omit onPermissionGrant resolve here, since Kotlin
 * prefers the overload leaving fewer defaults unfilled. A 1003 grant turns the app setting on and
 * reloads LocalAppManager data; grants for other codes do nothing.
 */
fun tryHandleRequestPermissionsResult(
    expectedRequestCode: Int,
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray,
    showBlockDialog: () -> Unit = {}
) {
    if (requestCode != expectedRequestCode) return

    //步骤1 调用ActivityCompat.requestPermissions(activity, String[]{Manifest.permission.WRITE_CALENDAR/WRITE_EXTERNAL_STORAGE}), 申请读取日历权限或者读写存储权限
    //步骤2 用户允许授权后,执行onRequestPermissionsResult--> 判断是否授予权限 --》 是 --》读取日历事件/下载文件, 否 --》执行下面的方法 showBlockDialg()
    var allow = false
    for (i in permissions.indices) {
        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            allow = true
            break
        }
    }
    if (!allow) {
        showBlockDialog()//弹框引导授予权限
    } else {
        if (expectedRequestCode == 1003) {
            SettingsUtils.setCanGetInstalledApp(true)
            LocalAppManager.getManager().initDataAgain()
        }
    }
}
