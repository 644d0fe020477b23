/*
 * Holds a recommendation card and its featured items. The card is valid only when that list has at
 * least one item. Child initialization fills in missing item fields from the card.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

data class TodayRecommendData(
    val adsTagId: String? = null,
    val hasMore: Boolean? = null,
    val host: String? = null,
    val thumbnail: String? = null,
    val topfeaturedList: List<TodayTopFeatured>? = null,
    val summary: String? = null,
) : Three2TwoData() {
    override fun checkValid(): Boolean {
        return if (topfeaturedList.isNullOrEmpty()) {
            false
        } else {
            true
        }
    }

    // Items without their own thumbnail or summary fall back to the card's
    override fun initChildDataBean(shouldSetCallback: Boolean) {
        topfeaturedList?.forEach {
            // Example: an item with an empty thumbnail takes the card's thumbnail, while an item
            // that has its own keeps it.
            if (it.thumbnail.isNullOrEmpty()) {
                // If the card's own value is null, the item's value stays null.
                it.thumbnail = thumbnail
            }
            if (it.summary.isNullOrEmpty()) {
                it.summary = summary
            }
        }
    }
}
