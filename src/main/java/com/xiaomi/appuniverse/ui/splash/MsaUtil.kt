/*
 * Exposes the installed system ad package's version code, which is read again on every access, and
 * two tips-version constants to compare it with.
 */
package com.xiaomi.appuniverse.ui.splash

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.util.PkgUtils

object MsaUtil {

    private const val MSA_PKG_NAME = "com.miui.systemAdSolution"
    const val MSA_OLD_TIPS_VERSION = 2021051700L
    const val MSA_NEW_TIPS_VERSION = 2021062000L

    val msaAppVersion: Long get() = PkgUtils.getAppVersionCode(AppGlobals.getContext(), MSA_PKG_NAME)
}
