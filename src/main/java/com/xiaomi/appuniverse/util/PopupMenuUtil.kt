/*
 * Builds and shows the app-detail popup menu. createAppDetailPopupMenu inflates the menu and
 * routes clicks to the caller's lambda, whose Boolean goes back to the widget as the click result.
 * showAppDetailMenu then sets the favorite item's title and displays the menu.
 */
package com.xiaomi.appuniverse.util

import android.content.Context
import android.view.MenuItem
import android.view.View

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R

import miuix.appcompat.widget.PopupMenu

object PopupMenuUtil {
    fun createAppDetailPopupMenu(
        context: Context,
        anchor: View,
        menuId: Int,
        onMenuItemClick: ((MenuItem) -> Boolean)
    ): PopupMenu {
        return PopupMenu(context, anchor).apply {
            inflate(menuId)
            setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                    return onMenuItemClick.invoke(menuItem!!)
                }
            })
        }

    }

    fun showAppDetailMenu(popupMenu: PopupMenu, isFavourite: Boolean) {
        // If the inflated menu has no R.id.favorite item, the safe calls skip the title update and
        // the menu still shows.
        val favoriteMenuItem = popupMenu.menu?.findItem(R.id.favorite)
        if (isFavourite) {
            favoriteMenuItem?.title =
                AppGlobals.getContext().resources.getString(R.string.tab_favorites)
        } else {
            favoriteMenuItem?.title =
                AppGlobals.getContext().resources.getString(R.string.tab_cancel_favorites)
        }
        popupMenu.show(4, 18)
    }
}
