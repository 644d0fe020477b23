/*
 * Holds timing and daily frequency limits for entry and exit pop-ups.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

data class ActivePopParams(
    //弹窗的最小间隔时间
    var restOnMarketDuration: Long,
    //进入弹窗频率限制
    var popUpEveryDayForEnter: Int,
    //进入弹窗展示时长
    var stayEnterActivePopTime: Long,
    //退出弹窗频率限制
    var popUpEveryDayForExit: Int
)
