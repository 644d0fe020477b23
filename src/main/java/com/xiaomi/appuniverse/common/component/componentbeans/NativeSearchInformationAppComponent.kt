/*
 * A search information component that uses the inherited multi-item list parsing unchanged.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass

@KeepName
@JsonClass(generateAdapter = false)
class NativeSearchInformationAppComponent : MultiItemListAppsComponent()
