/*
 * Base adapter for lists of installed apps with header, footer and app rows, where tapping an app
 * row toggles its selection in a SelectionTracker. Subclasses supply the row order through
 * createSortedList, and updateData swaps in that list. Binding reads each checkbox state from the
 * tracker by adapter position, and a rebind with the "Selection-Changed" payload refreshes only
 * that checkbox.
 */
package com.xiaomi.appuniverse.ui

import android.widget.CheckBox
import android.widget.TextView

import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.model.Item
import com.xiaomi.appuniverse.model.ItemLocalApp
import com.xiaomi.appuniverse.model.ItemText
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.util.LocalOrAppInfoDiffCallback
import com.xiaomi.appuniverse.util.rvselection.SelectionTracker
import com.xiaomi.appuniverse.widget.SelectionAdapter

abstract class BaseLocalAppsRvAdapter : BaseMultiTypeAdapter(), SelectionAdapter {
    companion object{
        const val TEXT_HIGHLIGHT_COLOR = R.color.color_80_transparent
    }

    private var selectionTracker: SelectionTracker? = null

    init {
        setDiffCallback(LocalOrAppInfoDiffCallback())
    }

    override fun addItemType(delegate: BaseMultiTypeDelegate<Item>) {
        delegate.addItemType(Item.TYPE_HEADER, R.layout.list_common_header)
            .addItemType(Item.TYPE_FOOTER, R.layout.space_footer)
            .addItemType(Item.TYPE_APP, R.layout.local_app_item_container)
    }

    override fun bindViewClickListener(viewHolder: BaseViewHolder, viewType: Int) {
        super.bindViewClickListener(viewHolder, viewType)
        when(viewType) {
            Item.TYPE_APP -> {
                viewHolder.getView<LocalAppItem>(R.id.local_app_item).setOnClickListener {
                    // The tracker arrives later through setSelectionTracker; until then taps on
                    // app rows are ignored.
                    selectionTracker?.selectOrDeselect(viewHolder.adapterPosition)
                }
            }
        }
    }

    override fun canSelectMultiple(): Boolean = true

    override fun maxSelectCount(): Int = -1

    /**
     * Only app rows may change selection state; headers, footers and positions with no item give
     * false.
     */
    override fun canSetState(position: Int, nextState: Boolean): Boolean = getItemOrNull(position)?.type == Item.TYPE_APP

    /**
     * Expects every TYPE_APP item to be an ItemLocalApp, since each one is cast to that type.
     */
    fun getAppItems(): List<LocalAppInfo> = data.filter { it.type == Item.TYPE_APP }.map { (it as ItemLocalApp).localAppInfo }

    fun getSelectionTracker() = selectionTracker

    override fun setSelectionTracker(tracker: SelectionTracker) {
        this.selectionTracker = tracker
    }

    fun updateData(apps: List<LocalAppInfo>) {
        // A null result from createSortedList is passed on as null rather than as an empty list.
        setNewInstance(createSortedList(apps)?.toMutableList())
    }

    override fun convert(helper: BaseViewHolder, item: Item, payloads: List<Any>) {
        super.convert(helper, item, payloads)
        // Only the first payload is checked, so this partial bind updates just the checkbox of app
        // rows.
        if ("Selection-Changed" == payloads[0] && item.type == Item.TYPE_APP) {
            helper.getView<CheckBox>(R.id.local_app_checkbox).isChecked = selectionTracker?.isSelected(helper.adapterPosition) == true
        }
    }

    override fun convert(helper: BaseViewHolder, item: Item) {
        // Footer rows get no binding here.
        when(helper.itemViewType) {
            Item.TYPE_HEADER -> {
                helper.getView<TextView>(R.id.header_title).text = (item as ItemText).text
            }

            Item.TYPE_APP -> {
                val localAppInfo = (item as ItemLocalApp).localAppInfo
                helper.getView<LocalAppItem>(R.id.local_app_item).rebind(localAppInfo)
                // With no tracker set, the checkbox is left unchecked.
                helper.getView<CheckBox>(R.id.local_app_checkbox).isChecked = selectionTracker?.isSelected(helper.adapterPosition) == true

                onBindAppItem(helper, item)
            }
        }
    }

    /**
     * Hook for subclasses to add per-row binding after the shared app views are filled; it is
     * empty by default.
     */
    protected open fun onBindAppItem(helper: BaseViewHolder, item: Item) {
    }

    abstract fun createSortedList(apps: List<LocalAppInfo>?): List<Item>?
}
