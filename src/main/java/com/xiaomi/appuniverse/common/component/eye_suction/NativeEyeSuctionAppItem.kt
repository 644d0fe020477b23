/*
 * Gives the cards app item view used in the eye suction component its own app icon corner radius.
 */
package com.xiaomi.appuniverse.common.component.eye_suction

import android.content.Context
import android.util.AttributeSet
import com.xiaomi.appuniverse.common.component.cards.CardsAppItemView
import com.xiaomi.appuniverse.common.utils.dp2Px

class NativeEyeSuctionAppItem : CardsAppItemView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * The radius is the value 9.818182f passed through dp2Px, giving an Int.
     */
    override fun getAppIconRadius(): Int = 9.818182f.dp2Px()
}
