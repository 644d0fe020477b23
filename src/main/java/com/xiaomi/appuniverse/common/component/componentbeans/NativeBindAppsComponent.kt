/*
 * A bind-apps component that reuses the multi-item list parsing without any overrides.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass

@KeepName
@JsonClass(generateAdapter = false)
class NativeBindAppsComponent :
    MultiItemListAppsComponent()
