/*
 * Another multi-item list component that adds nothing to the inherited parsing.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass

@KeepName
@JsonClass(generateAdapter = false)
class NativeEyeSuctionAppComponent :
    MultiItemListAppsComponent()
