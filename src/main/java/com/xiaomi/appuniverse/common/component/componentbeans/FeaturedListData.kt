/*
 * Holds one banner floor whose items sit in bannerList. initChildDataBean prepares each item in
 * list order: it points the item's callbacks back to this floor, fills a missing thumbnail or host
 * from the floor's own values, records the index as position, builds the background image URL, and
 * turns color strings into color ints.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.UriUtils

/**
 * @Function： banner 类型的楼层数据，内层数据在 bannerList 中
 */
data class FeaturedListData(
    var bannerList: MutableList<FeaturedData>? = null,
    var tplType: String? = null,
    var thumbnail: String? = null,
    var positionType: Int? = null,
    var link: String? = null,
    var uid: String? = null,
    var host: String? = null,
    var position: Int? = null
) : BaseNativeData("banner") {

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addRId(rId)
    }

    /**
     * Built anew on each read. The second argument is true only when link is non-null and
     * non-empty.
     */
    val labelData: CommonLabelData get() {
        return CommonLabelData(
            title, link?.isNotEmpty() == true,
            link, linkTitle,
            null, nativeItemUiConfig
        )
    }

    override fun checkValid(): Boolean {
        // A floor whose bannerList is null or empty is invalid.
        return !(bannerList.isNullOrEmpty())
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        bannerList?.forEachIndexed { index, bannerData ->
            bannerData.setNativeDataCallbackForOneTrack(this)
            if (shouldSetCallback) {
                // The tracking callback is set on every item, but this one only when
                // shouldSetCallback is true.
                bannerData.setNativeDataCallback(this)
            }
            // 内层缺省时使用外层的 thumbnail 和 host
            if (bannerData.thumbnail.isNullOrEmpty()) {
                bannerData.thumbnail = thumbnail
            }
            if (bannerData.host.isNullOrEmpty()) {
                bannerData.host = host
            }
            bannerData.initItemPosition(index)
            // Runs after the host fallback, so an item with no host of its own uses the floor's
            // host in this URL.
            bannerData.bgImgMatchUrl = UriUtils.getImageUrl(
                bannerData.host,
                bannerData.bannerPic,
                -1,
                -1,
                80
            )

            // Each color string is converted only when non-null. Otherwise the matching id field
            // keeps its prior value.
            bannerData.lineColor?.let {
                bannerData.lineColorId = ColorUtils.stringToColorInt(it)
            }
            bannerData.mainTitleColor?.let {
                bannerData.mainTitleColorId = ColorUtils.stringToColorInt(it)
            }
            bannerData.secondTitleColor?.let {
                bannerData.secondTitleColorId = ColorUtils.stringToColorInt(it)
            }
        }
    }
}
