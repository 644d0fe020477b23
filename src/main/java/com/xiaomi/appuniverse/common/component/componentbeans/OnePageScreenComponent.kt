/*
 * A one-page screen component that uses the single-item list parsing unchanged.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass

@KeepName
@JsonClass(generateAdapter = false)
class OnePageScreenComponent : SingleItemListAppsComponent()
