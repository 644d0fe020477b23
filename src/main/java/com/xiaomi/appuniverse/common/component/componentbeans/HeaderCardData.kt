/*
 * Wraps an app detail as native data that is valid only when its app info holds at least one
 * header card, and passes its own component type down to every card.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.model.RefInfo

/**
 * 描述：info.headerCardInfos组件数据
 */
@JsonClass(generateAdapter = false)
data class HeaderCardData(val appDetail: AppDetailV3) : BaseNativeData("app_info") {

    override fun checkValid(): Boolean {
        return !appDetail.appInfo?.headerCardInfos.isNullOrEmpty()
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        val componentType = componentType
        appDetail.appInfo?.headerCardInfos?.forEach {
            it.initComponentType(componentType)
        }
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        // The returned ref info also carries this data's rId.
        return RefInfo(ref, refPosition).addRId(rId)
    }
}
