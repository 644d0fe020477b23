/*
 * Retry state shared by every attempt of one call: URLs tried, start time and attempts made so
 * far.
 */
package com.xiaomi.appuniverse.common.network.retrofit.interceptor

import android.os.SystemClock

data class RetryInfo(var retryUrls: MutableList<String> = arrayListOf(),
                     val startTime: Long = SystemClock.elapsedRealtime(),
                     var retryNum: Int = 0)
