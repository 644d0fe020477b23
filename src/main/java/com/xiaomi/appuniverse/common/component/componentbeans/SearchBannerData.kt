/*
 * Holds one search banner item: it builds the banner image URL, counts as valid only when it has a
 * link, and produces the jump JSON and ref info used for navigation and tracking. createJumpJson
 * serializes the whole bean and then adds fields that come from the base bean (itemRefInfo and
 * pos), so those must already be set when it is called.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.UriUtils
import org.json.JSONObject

data class SearchBannerData(
    var actionType: Int?,
    var appId: Long?,
    var filterKey: String?,

    var host: String?,
    var img: String?,
    var imgHeight: Int?,

    var imgWidth: Int?,
    var link: String?,
    var rId: Long?,

    var traceParams: Map<String, String>? = null,
    var relatedId: Long?,
    var thumbnail: String?,
) : BaseNativeBean(itemType = "banner") {

    /**
     * A missing width or height is passed as -1. Both thumbnail and img go to UriUtils, which
     * picks the final URL, together with a fixed 80 argument.
     */
    val bannerUrl: String
        get() = UriUtils.getImageUrl(
            thumbnail, img, imgWidth ?: -1, imgHeight ?: -1, 80
        )

    /**
     * The link is the only field checked, so a banner with no image still passes as long as its
     * link is set.
     */
    override fun checkValid(): Boolean {
        return !link.isNullOrEmpty()
    }

    fun createJumpJson(): JSONObject {
        // Starts from the JSONParser serialization of every field of this bean, then adds keys on
        // top of it.
        val srcParamsJson = JSONObject(JSONParser.get().objectToJSON(this))
        val sid = itemRefInfo.getExtraParam("sid")
        srcParamsJson.put("sid", sid)
        srcParamsJson.put("exp_id", OneTrackParams.expId)
        srcParamsJson.put("bannerUrl", bannerUrl)
        // sid and exp_id are written both at the top level and inside extraParams, but pos is
        // written only inside extraParams.
        val extraParams = JSONObject()
        extraParams.put("sid", sid)
        extraParams.put("exp_id", OneTrackParams.expId)
        extraParams.put("pos", pos)
        srcParamsJson.put("extraParams", extraParams)
        return srcParamsJson
    }

    /**
     * Adds the ids, the link and traceParams as they stand, so null values are handed to the
     * RefInfo builders unchanged.
     */
    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition)
            .addAppId(appId)
            .addRId(rId)
            .addRelatedId(relatedId)
            .addExtraParam("link", link)
            .addLocalOneTrackParams(traceParams)
    }
}
