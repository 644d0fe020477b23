/*
 * Thermal speed-limit settings: a loop time that defaults to 30000 and per-device limits that
 * default to empty.
 */
package com.xiaomi.appuniverse.data.thermal

class ThermalLimitSpeedConfig (
    val loopTime: Long = 30000L,
    val limitList: List<DeviceLimitMap> = ArrayList()
) {

}
