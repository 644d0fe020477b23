package com.xiaomi.appuniverse.util

import android.content.Context
import android.view.MenuItem
import android.view.View

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R

import miuix.appcompat.widget.c

object PopupMenuUtil {
    fun createAppDetailPopupMenu(
        context: Context,
        anchor: View,
        menuId: Int,
        onMenuItemClick: ((MenuItem) -> Boolean)
    ): c {
        return c(context, anchor).apply {
            a(menuId)
            a(object : c.c_2 {
                override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                    // Throws if the menu passes a null item, because the callback takes a non-null
                    // MenuItem.
                    return onMenuItemClick.invoke(menuItem!!)
                }
            })
        }

    }

    fun c.showAppDetailMenu(isFavourite: Boolean) {
        // When the favourite item is absent, the title update is skipped and the menu is still
        // shown.
        val favoriteMenuItem = a()?.findItem(R.id.favorite)
        if (isFavourite) {
            favoriteMenuItem?.title =
                AppGlobals.getContext().resources.getString(R.string.tab_favorites)
        } else {
            favoriteMenuItem?.title =
                AppGlobals.getContext().resources.getString(R.string.tab_cancel_favorites)
        }
        a(4, 18)
    }
}
