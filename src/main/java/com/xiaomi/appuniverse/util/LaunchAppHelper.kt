/*
 * Returns true only when the install's ref info sets launchWhenInstalled, the grant code is
 * positive, and the target is not this app with grant code 1.
 */
package com.xiaomi.appuniverse.util

import android.app.Application
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo

// 根据约定的参数, 判定是不是需要应用下载并安装完后拉起
fun canLaunchApp(info: DownloadInstallInfo): Boolean {
    if (!info.refInfo.getExtraParamAsBoolean("launchWhenInstalled")) {
        return false
    }
    if (info.openLinkGrantCode <= 0) {
        return false
    }
    val context: Application = AppGlobals.getContext()
    if (context.packageName == info.packageName
        && info.openLinkGrantCode == 1
    ) {
        // 授权码为 1 时拒绝拉起自己
        return false
    }
    return true
}
