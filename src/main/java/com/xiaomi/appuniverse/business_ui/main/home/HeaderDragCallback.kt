/*
 * Allows or refuses app bar dragging with one flag fixed at construction, whatever layout asks.
 */
package com.xiaomi.appuniverse.business_ui.main.home

import com.xiaomi.appuniverse.customappbarlayout.AppBarLayout

class HeaderDragCallback internal constructor(private val canDrag: Boolean) :
    AppBarLayout.Behavior.DragCallback() {

    override fun canDrag(appBarLayout: AppBarLayout): Boolean {
        return canDrag
    }
}
