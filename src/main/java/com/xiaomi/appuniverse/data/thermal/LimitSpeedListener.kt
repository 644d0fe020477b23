/*
 * Callbacks that LimitSpeedManager calls when its limit-speed service connects or disconnects.
 */
package com.xiaomi.appuniverse.data.thermal

interface LimitSpeedListener {
    fun onServiceDisconnected()
    fun onServiceConnected()
}
