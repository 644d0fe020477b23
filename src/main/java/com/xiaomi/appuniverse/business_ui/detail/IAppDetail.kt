package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.util.NonNullMap

interface IAppDetail {
    fun getDetailClassification(): String?
    fun isImmersion(): Boolean
    val launchSourceType: String?
    fun getBaseSourceOneTrackParams(): NonNullMap<String, Any>
    /**
     * Defaults to null, so implementers without an experiment id need not override it.
     */
    fun getExpId(): String? {
        return null
    }
}
