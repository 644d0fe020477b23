/*
 * Chooses the sizing config for a horizontal card: the big config for a null config or isBig,
 * medium for isMedium, and small otherwise.
 */
package com.xiaomi.appuniverse.business_ui.main.update

import android.content.Context
import android.util.AttributeSet
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig

open class UpdateHorizontalCardsItemView(context: Context, attrs: AttributeSet?) :
    BaseHorizontalCardsItemView(context, attrs) {
    override fun createConfig(config: ComponentUiConfig?): UpdateVideoItemConfig {
        return when {
            // Checks run in order, so a config flagged both big and medium gets the big config.
            config == null -> UpdateHorizontalBigItemConfig(this)
            config.isBig -> UpdateHorizontalBigItemConfig(this)
            config.isMedium -> UpdateHorizontalMediumItemConfig(this)
            config.isSmall -> UpdateHorizontalSmallItemConfig(this)
            else -> UpdateHorizontalSmallItemConfig(this)
        }
    }
}
