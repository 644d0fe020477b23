/*
 * Keeps pre-inflated views keyed by layout resource id. The companion asks an IDetailViewCache
 * context for a cached view and otherwise inflates the layout with no parent.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.xiaomi.appuniverse.ui.detail.IDetailViewCache

class DetailViewPreLoader {
    private val viewMapPreloaded = HashMap<Int, View>()

    fun getCachedView(layoutId: Int): View? {
        // Removal makes each stored view single-use, so a repeat call for the same id returns
        // null.
        return viewMapPreloaded.remove(layoutId)
    }

    fun putCachedView(layoutId: Int, view: View) {
        viewMapPreloaded[layoutId] = view
    }

    companion object {
        fun getCachedView(context: Context, layoutId: Int) =
            (context as? IDetailViewCache)?.getCachedView(layoutId) ?: LayoutInflater.from(context).inflate(layoutId, null)!!
    }
}
