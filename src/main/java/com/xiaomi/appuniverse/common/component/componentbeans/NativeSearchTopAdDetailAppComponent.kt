/*
 * A single-item list component that adds no behaviour of its own.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass

@KeepName
@JsonClass(generateAdapter = false)
class NativeSearchTopAdDetailAppComponent : SingleItemListAppsComponent()
