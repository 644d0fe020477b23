/*
 * Turns a list of local apps into rows grouped under letter headers, and maps between list
 * positions and the 27 entries of alphaSections. createSortedList expects apps already ordered so
 * that equal keys sit together. It emits a header each time the key from getSortKey changes and
 * records each header in sections. findSectionForPosition and findPositionForSection translate
 * between a row and an index in alphaSections, giving -1 when nothing matches.
 */
package com.xiaomi.appuniverse.ui

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.model.Item
import com.xiaomi.appuniverse.model.ItemLocalApp
import com.xiaomi.appuniverse.model.ItemText
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.util.LocaleUtils
import java.util.ArrayList
import java.util.Locale

class LocalAppsRvAdapterByName : BaseLocalAppsRvAdapter() {

    /**
     * Header texts in the order they appear; cleared and rebuilt on each createSortedList.
     */
    var sections: MutableList<String> = ArrayList()

    override fun createSortedList(apps: List<LocalAppInfo>?): List<Item>? {
        sections.clear()
        val sortedList = ArrayList<Item>()
        // Null or empty input gives an empty list with no footer, and sections is left cleared.
        if (apps.isNullOrEmpty()) {
            return sortedList
        }
        var _section: String? = null
        for (info in apps) {
            val section = getSortKey(info)
            // Only a change of key adds a header, so unsorted input can repeat a letter: keys A,
            // B, A give three headers and three entries in sections.
            if (!TextUtils.equals(_section, section)) {
                // 如果不同，添加一个该section的标题项
                sortedList.add(ItemText(Item.TYPE_HEADER, section))
                sections.add(section)
                _section = section
            }
            sortedList.add(ItemLocalApp(localAppInfo = info))
        }
        sortedList.add(Item(Item.TYPE_FOOTER))

        onSectionListChanged(sections)
        return sortedList
    }

    private fun onSectionListChanged(sectionList: List<String>) {

    }

    companion object {
        @JvmStatic
        val alphaSections = arrayOf(
                "A", "B", "C", "D", "E",
                "F", "G", "H", "I", "J",
                "K", "L", "M", "N", "O",
                "P", "Q", "R", "S", "T",
                "U", "V", "W", "X", "Y",
                "Z", "#"
        )
    }

    /**
     * 取显示名排序键的大写首字母，非字母时返回"#"
     */
    fun getSortKey(localAppInfo: LocalAppInfo): String {
        // A key starting with a letter outside A to Z, such as é, comes back as É, which
        // findSectionIndex then cannot find.
        val sortKey = LocaleUtils.getIntance().getSortKey(localAppInfo.displayName)
        return sortKey?.let {
            if (it.isNotEmpty() && Character.isLetter(it[0])) {
                it.uppercase(Locale.getDefault()).substring(0, 1)
            } else {
                "#"
            }
        } ?: "#"
    }

    /**
     * Linear search of alphaSections; gives -1 when section is not one of its entries.
     */
    private fun findSectionIndex(section: String): Int {
        val size = alphaSections.size
        for (i in 0 until size) {
            val sectionStr = alphaSections[i]
            if (sectionStr == section) {
                return i
            }
        }
        return -1
    }

    /**
     * A position with no item, or a row that is neither a header nor an app, gives -1.
     */
    fun findSectionForPosition(position: Int): Int {
        getItemOrNull(position)?.let {
            // App rows are matched by the section of their sort key; rows that are neither a
            // header nor an app give -1.
            val itemText = if (it.type == Item.TYPE_HEADER) {
                (it as ItemText).text
            } else if (it is ItemLocalApp) {
                getSortKey(it.localAppInfo)
            } else {
                return -1
            }
            return findSectionIndex(itemText)
        }
        return -1
    }

    /**
     * Returns the first header row whose text equals alphaSections[sectionIndex], or -1 when that
     * letter has no header. sectionIndex must lie in 0 until 27 once a header row is reached.
     */
    fun findPositionForSection(sectionIndex: Int): Int {
        val size = data.size
        for (i in 0 until size) {
            val itemText = getItem(i)
            if (itemText is ItemText) {
                val sectionStr = alphaSections[sectionIndex]
                if (sectionStr == itemText.text) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * Shows size and install time, with the time in the dimmed color.
     */
    override fun onBindAppItem(viewHolder: BaseViewHolder, item: Item) {
        viewHolder.getView<View>(R.id.size).visibility = View.VISIBLE
        val timeView = viewHolder.getView<TextView>(R.id.install_time)
        timeView.visibility = View.VISIBLE
        timeView.setTextColor(ContextCompat.getColor(context, R.color.color_80_transparent))
    }
}
