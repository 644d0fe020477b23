package com.xiaomi.appuniverse.business_ui.main.app_assemble.detail

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Layout manager of the assemble recommend list: the next card is laid out one screen ahead, so
 * its video view is ready before it scrolls in.
 */
class AssembleVideoLayoutManager(
    context: Context?,
    orientation: Int,
    reverseLayout: Boolean
) : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        val space = if (orientation == VERTICAL) height else width
        extraLayoutSpace[0] = space
        extraLayoutSpace[1] = space
    }
}
