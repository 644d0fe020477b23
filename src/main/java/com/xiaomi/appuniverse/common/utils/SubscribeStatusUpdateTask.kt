/*
 * Callback base class that receives a package name and one of the two status constants.
 */
package com.xiaomi.appuniverse.common.utils

abstract class SubscribeStatusUpdateTask {

    companion object {
        const val STATUS_SUBSCRIBE = 1
        const val STATUS_UNSUBSCRIBE = 2
    }

    abstract fun onSubscribeStatusUpdate(packageName: String?, status: Int)
}
