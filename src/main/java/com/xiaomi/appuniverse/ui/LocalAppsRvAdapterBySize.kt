/*
 * Lists local apps one row each, in the order given, and ends with a footer. Each app row shows
 * the app's size and last-use time.
 */
package com.xiaomi.appuniverse.ui

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.model.Item
import com.xiaomi.appuniverse.model.ItemLocalApp
import com.xiaomi.appuniverse.model.LocalAppInfo
import java.util.ArrayList

class LocalAppsRvAdapterBySize : BaseLocalAppsRvAdapter() {

    override fun createSortedList(apps: List<LocalAppInfo>?): List<Item>? {
        val sortedList = ArrayList<Item>()
        // Null or empty input gives no rows, not even a footer.
        if (apps.isNullOrEmpty()) {
            return sortedList
        }
        for (info in apps) {
            sortedList.add(ItemLocalApp(localAppInfo = info))
        }
        sortedList.add(Item(Item.TYPE_FOOTER))
        return sortedList
    }

    /**
     * The size text is dimmed; the last-use time is only made visible.
     */
    override fun onBindAppItem(viewHolder: BaseViewHolder, item: Item) {
        val sizeView = viewHolder.getView<TextView>(R.id.size)
        sizeView.visibility = View.VISIBLE
        sizeView.setTextColor(ContextCompat.getColor(context, R.color.color_80_transparent))
        viewHolder.getView<TextView>(R.id.last_use_time).visibility = View.VISIBLE
    }
}
