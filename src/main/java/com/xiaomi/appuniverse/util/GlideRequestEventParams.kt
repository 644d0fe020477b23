/*
 * Mutable holder for one Glide load's outcome, which GlideTraceEventListener reads to build its
 * analytics event; the duration defaults to -1.
 */
package com.xiaomi.appuniverse.util

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException

class GlideRequestEventParams(
    var target: String?,
    var dataSource: DataSource?,
    var model: Any?,
    var e: GlideException?,
    var loadSuccess: Boolean,
    var loadDuration: Long = -1L,
    var isGlobalListener: Boolean = true
) {
}
