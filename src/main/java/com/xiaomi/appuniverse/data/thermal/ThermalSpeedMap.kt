/*
 * One temperature threshold and its speed, filled by Gson from config JSON.
 */
package com.xiaomi.appuniverse.data.thermal

class ThermalSpeedMap(
    val thermal: Int = 0,
    val speed: Int = 0
)
