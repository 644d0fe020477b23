package com.xiaomi.appuniverse.reverse_ad.wakeup

/**
 * 商店拉活配置信息
 */
data class ReverseAdWakeUpConfig(
    /**
     * 拉活包名 白名单，如果白名单里面没有，不允许拉活
     */
    var appList: List<String>?,
    /**
     * 设备黑名单，如果黑名单里面有，不允许拉活
     */
    var deviceBlackList: List<String>?,
    /**
     * 电池电量低于阈值， 不进行拉活
     */
    var batteryLowRate: Int = 20,
    /**
     *  商店内存占用阈值
     */
    var memUsageRate: Int = 85,
    /**
     * 设备最大温度
     */
    var maxTemperature: Int = 55,
    var bindEvenAlive: Boolean = false
) {
    /**
     * 只作为后台信息传递在本地，不用与传递给中台
     */
    @Transient
    var originData: String? = null
}
