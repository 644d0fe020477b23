/*
 * Carries one search response page, or several pages merged, for the paged search view model. Its
 * explicit equals and hashCode replace the generated ones, so equality rests only on the parent's
 * equals and the app IDs of appList in order; tips, keyword, markets, ads and other fields never
 * count.
 */
package com.xiaomi.appuniverse.viewmodels

import android.text.TextUtils
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.SearchEnhanceInfo
import com.xiaomi.appuniverse.model.SearchThirdPartInfo

data class SearchResult(
    var appList: ArrayList<AppInfo>? = null,
    var positionList: ArrayList<Int>? = null,
    var extraInfo: String? = null,
    var keyWord: String? = null,
    var searchResultTip: String? = null,
    var supportMarketList: ArrayList<SearchThirdPartInfo>? = null,
    var searchEnhanceInfoList: ArrayList<SearchEnhanceInfo>? = null,
    var adDigest: HashMap<String, String>? = null,
    var experimental: String? = null
) : PagerResult() {
    /**
     * Both null is equal and one null is unequal; otherwise sizes and each appId must match
     * pairwise, so [a, b] against [b, a] differs, while TextUtils.equals treats two null IDs as
     * equal.
     */
    private fun compareList(list1: List<AppInfo>?, list2: List<AppInfo>?): Boolean {
        if (list1 == null && list2 == null) {
            return true
        }

        if (list1 == null || list2 == null) {
            return false
        }

        if (list1.size != list2.size) {
            return false
        }

        val size = list1.size
        for (i in 0 until size) {
            if (!TextUtils.equals(list1[i].appId, list2[i].appId)) {
                return false
            }
        }

        return true
    }

    override fun equals(other: Any?): Boolean {
        if (other !is SearchResult) {
            return false
        }

        if (!super.equals(other)) {
            return false
        }

        return compareList(appList, other.appList)
    }

    override fun hashCode(): Int {
        return appList?.hashCode() ?: 0
    }
}
