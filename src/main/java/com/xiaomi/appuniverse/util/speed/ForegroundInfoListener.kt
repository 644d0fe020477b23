/*
 * Callback that receives each foreground app change ForegroundInfoManager forwards.
 */
package com.xiaomi.appuniverse.util.speed

import miui.process.ForegroundInfo

interface ForegroundInfoListener {
    fun onChange(foregroundInfo: ForegroundInfo)
}
