/*
 * Supplies UpdateHorizontalCardsWithIconItem as the item type of UpdateBaselCardsListView, adding
 * no behaviour of its own.
 */
package com.xiaomi.appuniverse.business_ui.main.update

import android.content.Context
import android.util.AttributeSet

class UpdateHorizontalCardsWithIconListView  @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : UpdateBaselCardsListView<UpdateHorizontalCardsWithIconItem>(context, attrs){
}
