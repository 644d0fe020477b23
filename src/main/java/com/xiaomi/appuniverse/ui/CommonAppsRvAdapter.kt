/*
 * A multi-type list adapter with load-more support. It turns AppInfo lists into ItemApp rows and
 * registers header and footer types alongside the app row. New lists are either diffed against the
 * current data, using the LocalOrAppInfoDiffCallback installed in init, or swapped in whole.
 * Subclasses can change the app row's layout, how AppInfo is wrapped, how the row view is found
 * and how it is bound, through the open hooks. The ref string supplies the source tag for rows
 * that carry no RefInfo of their own.
 */
package com.xiaomi.appuniverse.ui

import android.graphics.Typeface
import android.widget.FrameLayout
import android.widget.TextView
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.Item
import com.xiaomi.appuniverse.model.ItemApp
import com.xiaomi.appuniverse.model.ItemText
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.LocalOrAppInfoDiffCallback
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.viewmodels.BaseAppListResult

open class CommonAppsRvAdapter : BaseMultiTypeAdapter(), LoadMoreModule {

    /**
     * Empty by default. Subclasses set it so that rows without their own RefInfo get a source tag.
     */
    protected var ref: String = ""

    init {
        setDiffCallback(LocalOrAppInfoDiffCallback())
    }

    override fun addItemType(delegate: BaseMultiTypeDelegate<Item>) {
        delegate.addItemType(Item.TYPE_HEADER, R.layout.list_common_header)
        delegate.addItemType(Item.TYPE_FOOTER, R.layout.space_footer)
        addAppItemType(delegate)
    }

    protected open fun addAppItemType(delegate: BaseMultiTypeDelegate<Item>) {
        delegate.addItemType(Item.TYPE_APP, R.layout.common_app_item)
    }

    protected open fun convertAppItem(helper: BaseViewHolder, item: Item) {
        // The item's own refInfo is kept unless it is the shared EMPTY_REF instance; the === check
        // compares identity. In that case a fresh RefInfo is built from ref and the row position.
        // For example, with ref "x" at position 3 the row gets RefInfo("x", 3).
        val refInfo = RefInfo(ref, helper.adapterPosition.toLong())
        val commonAppItem = getCommonAppItem(helper)
        val itemApp = item as ItemApp
        commonAppItem.rebind(itemApp.appInfo, if (itemApp.refInfo === RefInfo.EMPTY_REF) refInfo else itemApp.refInfo)
        commonAppItem.setIgnoreDetachedFromWindow(true)
    }

    /**
     * Produces app rows only, with no header or footer. An empty list yields an empty result.
     */
    protected open fun generateData(appInfoList: List<AppInfo>): MutableList<Item> {
        val result: ArrayList<Item> = ArrayList()
        for (appInfo in appInfoList) {
            result.add(ItemApp(appInfo = appInfo))
        }
        return result
    }

    open fun getAppList(): ArrayList<AppInfo> {
        val appList = ArrayList<AppInfo>()
        for (itemIndex in data.indices) {
            val itemInfo = data[itemIndex]
            // Both checks must pass: an ItemApp bound under a view type other than TYPE_APP is
            // left out.
            if (itemInfo is ItemApp && getItemViewType(itemIndex) == Item.TYPE_APP) {
                appList.add(itemInfo.appInfo)
            }
        }
        return appList
    }

    protected open fun getCommonAppItem(helper: BaseViewHolder): CommonAppItem {
        // The cast throws if the row's root view is not a CommonAppItem. A subclass that changes
        // the layout in addAppItemType should also override this method.
        return helper.itemView as CommonAppItem
    }

    override fun convert(helper: BaseViewHolder, item: Item) {
        // Footer rows and any other types get no binding here.
        when (helper.itemViewType) {
            Item.TYPE_HEADER -> {
                val titleTx: TextView = helper.getView(R.id.header_title)
                titleTx.setTextSize(18.18f)
                titleTx.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
                val title = (item as ItemText).text
                titleTx.text = title
                val listCommonHeader: FrameLayout = helper.getView(R.id.list_common_header)
                // Only a header at adapter position 0 gets a fixed top padding of 10.45dp. Other
                // headers keep the padding the view already has.
                val paddingTop = if (helper.adapterPosition == 0) {
                    ResourceUtils.dp2px(10.45f)
                } else {
                    listCommonHeader.paddingTop
                }
                listCommonHeader.setPadding(
                    listCommonHeader.paddingLeft, paddingTop,
                    listCommonHeader.paddingRight, listCommonHeader.paddingBottom
                )
            }
            Item.TYPE_APP -> {
                convertAppItem(helper, item)
            }
        }
    }

    /**
     * A null result, or a null appList, clears the adapter. Otherwise the new list is diffed
     * against the current one.
     */
    fun updateData(result: BaseAppListResult?) {
        val appList = result?.appList
        if (appList == null) {
            setNewData(null)
            return
        }
        updateData(appList)
    }

    fun updateData(appInfoList: List<AppInfo>) {
        setDiffNewData(generateData(appInfoList))
    }

    /**
     * Replaces the data instance directly without running the diff.
     */
    fun updateInstanceData(appInfoList: List<AppInfo>) {
        setNewInstance(generateData(appInfoList))
    }
}
