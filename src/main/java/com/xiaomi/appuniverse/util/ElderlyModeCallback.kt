/*
 * Receives the elderly-mode dialog outcome: onPositive from install, onNegative from cancel or
 * dismissal.
 */
package com.xiaomi.appuniverse.util

interface ElderlyModeCallback {
    fun onPositive()
    fun onNegative()
}
