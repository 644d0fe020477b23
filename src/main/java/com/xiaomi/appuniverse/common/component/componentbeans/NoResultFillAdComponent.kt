/*
 * A fill component that uses the single-item list parsing without overrides.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass

@KeepName
@JsonClass(generateAdapter = false)
class NoResultFillAdComponent:SingleItemListAppsComponent()
