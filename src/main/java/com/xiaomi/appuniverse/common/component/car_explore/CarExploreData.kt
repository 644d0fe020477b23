/*
 * Holds the car recommendation section: its header fields and its list of car entries. It also
 * links every entry back to this container for callbacks and positions.
 */
package com.xiaomi.appuniverse.common.component.car_explore

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeData
import com.xiaomi.appuniverse.model.RefInfo

/**
 * 车型推荐样式 BaseNativeData
 */
data class CarExploreData(
    var host: String? = null,
    var moreUrl: String? = null,
    var sourceDesc: String? = null,
    var list: List<CarExploreBean>? = null,
) : BaseNativeData("commodity") {

    /**
     * 检查数据合法性
     */
    override fun checkValid(): Boolean {
        // Requires at least four entries. A null list counts as 0, and so does a list of three.
        return (list?.size ?: 0) >= 4
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        list?.forEachIndexed { index, carExploreBean ->
            carExploreBean.setNativeDataCallbackForOneTrack(this)
            carExploreBean.setNativeDataCallback(this)
            // Each entry gets this object as both of its callbacks and its zero-based index as its
            // position.
            carExploreBean.initItemPosition(index)
        }
    }

    override fun initRefInfo(ref: String, refPosition: Long) = RefInfo(ref, refPosition)

    fun isMoreUrlValid(): Boolean {
        // Null and "" both count as invalid.
        return !moreUrl.isNullOrEmpty()
    }

    fun isSourceDescValid(): Boolean {
        return !sourceDesc.isNullOrEmpty()
    }

}
