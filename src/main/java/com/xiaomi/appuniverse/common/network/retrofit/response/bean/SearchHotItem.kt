/*
 * Mutable bean for one hot-search entry: keyword, app identifiers, description, link and title,
 * tab list and extra query parameters.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

class SearchHotItem {
    // 关键字
    var keyword: String? = null

    var appId: String? = null
    var packageName: String? = null
    // 关键字悬浮说明文字
    var description: String? = null

    // 链接地址
    var link: String? = null
    var linkTitle: String? = null
    var tabList: List<String>? = null
    var extra_query_params: String? = null
}
