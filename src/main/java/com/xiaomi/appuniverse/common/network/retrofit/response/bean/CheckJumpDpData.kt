/*
 * Plain response item with three nullable string fields, all defaulting to null.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class CheckJumpDpData(
    val title:String? =null,
    val packageName:String?=null,
    val dp:String?=null
)
