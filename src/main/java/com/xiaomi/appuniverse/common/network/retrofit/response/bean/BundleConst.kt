/*
 * Groups integer control flag codes as compile-time constants; 1 to 5 run consecutively, while
 * CHILD_FORBID_DOWNLOAD sits apart at 1001.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

class BundleConst {
    companion object {
        const val CONTROL_FLAG_SERVER_REJECTED = 1

        const val CONTROL_FLAG_DELAY_UPDATE = 2

        const val CONTROL_FLAG_VERIFY_FAILED = 3

        const val CONTROL_FLAG_IP_INTERCEPTED = 4

        const val CONTROL_FLAG_WEB_AUTO_REJECTED = 5

        const val CONTROL_FLAG_CHILD_FORBID_DOWNLOAD = 1001
    }
}
