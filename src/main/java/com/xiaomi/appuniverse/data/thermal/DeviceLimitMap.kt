/*
 * Pairs a device model, defaulting to null, with its thermal speed list, defaulting to empty.
 */
package com.xiaomi.appuniverse.data.thermal

class DeviceLimitMap (
    val deviceModel: String ?= null,
    val thermalSpeedList: List<ThermalSpeedMap> = ArrayList()
) {

}
