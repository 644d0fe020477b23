/*
 * Data bean carrying supported-market entries and an rId for a search result component.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

data class SearchSupportMarketListData(
    var supportMarketList: List<SearchSupportMarketData>?,
    var rId: Long?
) : Three2TwoData() {
    override fun initChildDataBean(shouldSetCallback: Boolean) {
    }

    override fun checkValid(): Boolean {
        // A null list and an empty list both make the bean invalid.
        return !(supportMarketList.isNullOrEmpty())
    }

}
