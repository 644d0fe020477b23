/*
 * Exposes a detail screen's classification, immersion flag, launch source and tracking params;
 * expId defaults to null.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.util.NonNullMap

interface IAppDetail {
    val detailClassification: String?
    fun isImmersion(): Boolean
    val launchSourceType: String?
    val baseSourceOneTrackParams: NonNullMap<String, Any?>?
    val expId: String? get() = null
}
