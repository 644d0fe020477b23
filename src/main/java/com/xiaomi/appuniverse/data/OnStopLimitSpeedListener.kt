/*
 * Single-method contract whose implementers answer by invoking the supplied Boolean callback.
 */
package com.xiaomi.appuniverse.data

interface OnStopLimitSpeedListener {
    fun onStopLimitSpeed(callback: (stop: Boolean) -> Unit)
}
