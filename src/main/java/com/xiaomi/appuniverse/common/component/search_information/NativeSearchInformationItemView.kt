/*
 * Horizontal-cards item view whose only change is that createConfig ignores the given UI config
 * and returns a VerticalItemConfig built on this view, so card sizes and margins come from that
 * class.
 */
package com.xiaomi.appuniverse.common.component.search_information

import android.content.Context
import android.util.AttributeSet
import com.xiaomi.appuniverse.common.component.cards.HorizontalCardsItemView
import com.xiaomi.appuniverse.common.component.cards.VideoItemConfig
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig

class NativeSearchInformationItemView constructor(context: Context, attrs: AttributeSet?) :
        HorizontalCardsItemView(context, attrs) {

    override fun createConfig(nativeItemUiConfig: ComponentUiConfig?): VideoItemConfig {
        return VerticalItemConfig(this)
    }
}
