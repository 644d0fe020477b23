/*
 * Checks the loaded web resource version against a fixed minimum for storage support.
 */
package com.xiaomi.appuniverse.common.utils

import com.xiaomi.appuniverse.data.WebResourceManager

object NativeControlUtil {
    // H5 资源版本不低于 1680 时才支持存储
    @JvmStatic
    fun isH5SupportStorage(): Boolean {
        return WebResourceManager.getManager().webResVersion >= 1680
    }
}
