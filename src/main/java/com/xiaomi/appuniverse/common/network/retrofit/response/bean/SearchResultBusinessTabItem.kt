package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import org.json.JSONObject

//搜索结果页自定义tab
data class SearchResultBusinessTabItem(
    val businessTabInfo: JSONObject?
)
