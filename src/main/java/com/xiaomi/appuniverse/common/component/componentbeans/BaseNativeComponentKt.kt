package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.data.LocalAppManager

private const val TAG = "BaseNativeComponent"

/**
 * True if the app is installed and its local version code is not below
 * supportVersionCode (or no usable minimum is given), else false.
 */
internal fun isLocalVersionSupport(packageName: String?, supportVersionCode: String?): Boolean {
    val localVersionCode = LocalAppManager.getManager().getLocalAppVersionCode(packageName)
    // A version code of zero or less counts as not installed.
    if (localVersionCode <= 0) return false

    // Example: local 120 with minimum "150" fails; "abc" or null imposes no minimum.
    val minVersionCode = supportVersionCode?.toLongOrNull()
    if (null != minVersionCode && localVersionCode < minVersionCode) {
        return false
    }

    return true
}
