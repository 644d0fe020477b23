package com.xiaomi.appuniverse.common.network.retrofit.response.bean

/**
 * Models to deal with mobile apps list data.
 */
data class ListModel(
        var data: DataModel? = null,
        var type: String? = null
)
