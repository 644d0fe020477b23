/*
 * Response bean pairing a points amount with its icon URL and spec.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class PointsData(
    val iconUrl: String,
    val iconSpec: IconSpec,
    val points: Int,
    val needFly: Boolean = true,
    val timeStamp: Long = 0
)
