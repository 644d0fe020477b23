/*
 * Holds a reply on inactive apps and points, with task counts, visitor timing and a points-mall
 * URL; code and counters default to zero, userType to USER.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class InActiveAppCount(val code: Int = 0, val downloadTaskCount: Int = 0, val maxVisitorPoints: Int = 100,
                            val userType: String = "USER", val visitorInterval: Long, val downloadAppIdList: List<String>,
                            val goInactive: Boolean, val inactiveTotal: Int, val activated: Int, val onGoingTaskPoints: Int = 0,
                            val pointsMallUrl: String?, val timeStamp: Long)
