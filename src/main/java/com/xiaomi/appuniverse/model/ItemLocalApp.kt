/*
 * List entry for a LocalAppInfo with tracking position data, defaulting to TYPE_APP and a newly
 * constructed TrackPositionInfo.
 */
package com.xiaomi.appuniverse.model

import com.xiaomi.appuniverse.common.analytics.onetrack.TrackPositionInfo

class ItemLocalApp @JvmOverloads constructor(
    type: Int = TYPE_APP,
    val localAppInfo: LocalAppInfo,
    val positionInfo: TrackPositionInfo = TrackPositionInfo()
) : Item(type)
