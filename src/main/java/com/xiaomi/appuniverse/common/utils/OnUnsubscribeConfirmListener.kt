/*
 * Listener for the three outcomes of an unsubscribe confirmation.
 */
package com.xiaomi.appuniverse.common.utils

interface OnUnsubscribeConfirmListener {
    fun onPositive()
    fun onNegative()
    fun onCancel()
}
