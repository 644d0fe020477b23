/*
 * Holds a list of Topfeatured items along with list-level thumbnail, summary and adsTagId values.
 * checkValid accepts the data only when the list has at least one item, and initChildDataBean
 * copies the list-level values into items that lack them.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

data class RecommendData(
        val adsTagId: String? = null,
        val hasMore: Boolean? = null,
        val host: String? = null,
        val thumbnail: String? = null,
        val topfeaturedList: List<Topfeatured>? = null,
        val summary:String? = null
) : Three2TwoData() {
    override fun checkValid(): Boolean {
        return !(topfeaturedList == null || topfeaturedList.isEmpty())
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        // Items without their own values inherit them from the list
        topfeaturedList?.let {
            for(featured in it){
                // Null and empty strings both count as missing, so an item whose summary is ""
                // takes the list's summary; items are changed in place and never overwritten when
                // they already have a value.
                if(featured.thumbnail.isNullOrEmpty()){
                    featured.thumbnail = this.thumbnail
                }
                if(featured.summary.isNullOrEmpty()){
                    featured.summary = this.summary
                }
                if(featured.adsTagId.isNullOrEmpty()){
                    featured.adsTagId = this.adsTagId
                }
            }
        }
    }
}
