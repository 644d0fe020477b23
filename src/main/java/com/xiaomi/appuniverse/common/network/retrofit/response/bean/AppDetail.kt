/*
 * Holds an app detail response and exposes it through IAppDetail, mostly forwarding to appInfo.
 * The ad config arrives as an encrypted string, and reading deDealExAdDetailConfig decrypts it
 * with the app's id as the key. The decrypted text is parsed as JSON into an enable flag and a
 * delay.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcelable

import com.xiaomi.appuniverse.business_ui.detail.IAppDetail
import com.xiaomi.appuniverse.util.Coder
import com.xiaomi.appuniverse.util.NonNullMap

import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize

import org.json.JSONObject

@Parcelize
data class AppDetail(
    val appInfo: AppInfoV2?,
    val tabs: MutableList<NativeTabInfo>?,
    var detailTabFeed: String?,
    var themeConfig: ThemeConfig?,
    val dealExAdDetailConfig: String?,
    val host: String?,
    val thumbnail: String?,
    val success: Boolean,
    val useExpId: String? = null,
    val code: Int? = null,
    var immersion: Boolean = false
) : Parcelable, IAppDetail {

    /** 解密后的广告信息 */
    @IgnoredOnParcel
    private var decryptDealExAdDetailConfig: DealExAdDetailConfig? = null

    val deDealExAdDetailConfig: DealExAdDetailConfig?
        get() {
            // With no encrypted string there is nothing to decrypt, so the result is null.
            dealExAdDetailConfig ?: return null

            return decryptDealExAdDetailConfig
                ?: decryptExAdConfig()
        }

    private fun decryptExAdConfig(): DealExAdDetailConfig? {
        val key = appInfo?.appId ?: ""
        val decryptString = Coder.aesDecrypt(dealExAdDetailConfig, key)
        var dealAdConfig: DealExAdDetailConfig? = null
        // A null decryption result skips parsing and yields null. A missing or mistyped isEnable
        // or delayTime key throws, which also yields null.
        decryptString?.run {
            try {
                val jsonObject = JSONObject(this)
                dealAdConfig = DealExAdDetailConfig(
                    jsonObject.getBoolean("isEnable"),
                    jsonObject.getLong("delayTime")
                )
            } catch (e: Exception) {
                dealAdConfig = null
            }
        }
        return dealAdConfig
    }

    /**
     * These overrides forward to appInfo, so each is null when appInfo is null.
     */
    override val launchSourceType get() = appInfo?.launchSourceType

    override val baseSourceOneTrackParams: NonNullMap<String, Any?>? get() = appInfo?.baseSourceOneTrackParams

    override fun isImmersion() = immersion

    override val expId get() = useExpId

    /**
     * For example, classification "game" with immersion gives "immersion_game". With no
     * classification, the result is "immersion" or "normal".
     */
    override val detailClassification: String? get() {
        val detailClassification = appInfo?.detailClassification
            ?.let { if (isImmersion()) "immersion_${it}" else it }
        return detailClassification ?: if (isImmersion()) "immersion" else "normal"
    }

}
