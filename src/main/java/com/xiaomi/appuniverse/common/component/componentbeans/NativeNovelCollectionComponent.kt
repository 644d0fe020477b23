/*
 * A novel collection component that relies wholly on single-item list parsing.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass

@KeepName
@JsonClass(generateAdapter = false)
class NativeNovelCollectionComponent : SingleItemListAppsComponent()
