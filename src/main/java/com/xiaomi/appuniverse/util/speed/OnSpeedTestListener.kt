/*
 * Callback for a speed test's outcome; the speed defaults to -1 when not given.
 */
package com.xiaomi.appuniverse.util.speed

interface OnSpeedTestListener {
    fun onSpeedTestResult(isTestSpeed: Boolean, speed: Long = -1L)
}
