/*
 * Holds a mutable, nullable list of ListModel items plus three optional strings.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class CmsVideoListModel(
    var list: List<ListModel?>? = null,
    val sid: String? = null,
    val useExpId: String? = null,
    val thumbnail: String? = null
)
