/*
 * Plain data holder for a single non-null string, with no Parcel support.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class HdIcon(val main: String)
