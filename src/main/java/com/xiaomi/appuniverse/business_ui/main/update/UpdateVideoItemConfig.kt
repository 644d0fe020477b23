/*
 * Defines the sizing contract for a video item in the update list. Implementers resize views from
 * the item count, position and optional UI config, then report cover and icon sizes.
 */
package com.xiaomi.appuniverse.business_ui.main.update

import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig

abstract class UpdateVideoItemConfig {

    abstract fun adjustViewSize(
        count: Int,
        position: Int,
        nativeItemUiConfig: ComponentUiConfig?,
    )

    abstract fun getVideoCoverWidth(): Int
    abstract fun getVideoCoverHeight(): Int
    abstract fun getIconSize(): Int
}
