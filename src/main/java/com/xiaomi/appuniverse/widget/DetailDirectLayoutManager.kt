/*
 * Vertical linear layout manager whose scrolling can be switched off through the mutable
 * canScrollVertically flag.
 */
package com.xiaomi.appuniverse.widget

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

class DetailDirectLayoutManager constructor(context: Context, var canScrollVertically: Boolean) :
    LinearLayoutManager(context) {

    override fun canScrollVertically(): Boolean {
        return canScrollVertically && super.canScrollVertically()
    }

}
