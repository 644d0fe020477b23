/*
 * Wraps one raw JSONObject for a search tab, left unparsed.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import org.json.JSONObject

data class SearchTabItem(
    val json: JSONObject
)
