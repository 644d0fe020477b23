/*
 * Horizontal list of UpdateRichMediaCardsItemView cards, built on UpdateBaselCardsListView with no
 * extra behavior.
 */
package com.xiaomi.appuniverse.business_ui.main.update

import android.content.Context
import android.util.AttributeSet

class UpdateRichMediaCardsListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : UpdateBaselCardsListView<UpdateRichMediaCardsItemView>(context, attrs)
