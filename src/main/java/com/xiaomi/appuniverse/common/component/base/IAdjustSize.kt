/*
 * Contract for views resized from a count, their position and an optional ComponentUiConfig.
 */
package com.xiaomi.appuniverse.common.component.base

import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig

interface IAdjustSize {
    fun adjustViewSize(
        count: Int,
        position: Int,
        nativeItemUiConfig: ComponentUiConfig? = null
    )
}
