/*
 * Builds the row list for the phone update-history screen and binds each row type to its view.
 * Update records arrive through updateData and recommendation groups through updateRecommendList.
 * Both are copied into the adapter's own lists, then the full item list is rebuilt and passed to
 * setDiffNewData, so the RecyclerView receives only the diffed changes. When collapseRequired is
 * set and there is more than one record, only the newest record is shown, followed by a collapse
 * row of app icons. Tapping that row sets forceExpanded and rebuilds the list with every record
 * grouped under date headers. Recommendation groups always come after the records.
 */
package com.xiaomi.appuniverse.ui

import android.graphics.Typeface
import android.widget.TextView

import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.UpdateTrackUtil
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.Item
import com.xiaomi.appuniverse.model.ItemRecommendApp
import com.xiaomi.appuniverse.model.ItemText
import com.xiaomi.appuniverse.model.ItemUpdateRecord
import com.xiaomi.appuniverse.model.RecommendGroupInfo
import com.xiaomi.appuniverse.model.UpdateDownloadRecord
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.UpdateRecordDiffCallback
import com.xiaomi.appuniverse.widget.CollapseUpdateView
import com.xiaomi.appuniverse.widget.MarketImageView
import kotlin.math.min

class UpdateHistoryRvAdapterPhone(private val iNativeFragmentContext: INativeFragmentContext<BaseFragment>) :
    BaseMultiTypeAdapter() {

    /**
     * Once the collapse row is tapped this becomes true, and nothing in the adapter sets it back
     * to false, so the list stays expanded for the adapter's lifetime.
     */
    private var forceExpanded = false
    /**
     * The adapter's own copy of the records. Besides updateData, convert also reads it, for the
     * collapse icons and for the card position of recommendations.
     */
    private val updateRecords: MutableList<UpdateDownloadRecord> = ArrayList()
    private var recommendGroups: MutableList<RecommendGroupInfo> = ArrayList()
    private val uiContext: UIContext<*> = iNativeFragmentContext.uiContext
    /**
     * Read only while updateData builds the list, so a change shows only after the next updateData
     * or updateRecommendList call.
     */
    var collapseRequired = false

    init {
        // setDiffNewData uses this callback to compare the old and new item lists.
        setDiffCallback(UpdateRecordDiffCallback())
    }

    private fun setForceExpanded(isForceExpanded: Boolean) {
        // An unchanged value skips a pointless rebuild. Passing updateRecords itself makes
        // updateData rebuild the list without copying the records again.
        if (forceExpanded == isForceExpanded) return
        forceExpanded = isForceExpanded
        updateData(updateRecords)
    }

    override fun addItemType(delegate: BaseMultiTypeDelegate<Item>) {
        delegate.addItemType(Item.TYPE_APP, R.layout.update_history_item)
        delegate.addItemType(Item.TYPE_RECOMMEND_APP, R.layout.editable_common_app_item)
        delegate.addItemType(Item.TYPE_HEADER, R.layout.list_common_header_card)
        delegate.addItemType(
            Item.TYPE_UPDATE_COLLAPSE,
            R.layout.collapse_update_apps_view
        )
        delegate.addItemType(Item.TYPE_EMPTY, R.layout.adaptive_empty_result_view_v2)
        delegate.addItemType(Item.TYPE_DIVIDER, R.layout.divider_layout)
        delegate.addItemType(
            Item.TYPE_SECONDARY_DIVIDER,
            R.layout.card_secondary_divider
        )
        delegate.addItemType(Item.TYPE_GROUP_DIVIDER, R.layout.card_group_divider)
        delegate.addItemType(Item.TYPE_ICON_DIVIDER, R.layout.divider_layout_icon)
    }

    override fun bindViewClickListener(viewHolder: BaseViewHolder, viewType: Int) {
        super.bindViewClickListener(viewHolder, viewType)
        if (viewType == Item.TYPE_UPDATE_COLLAPSE) {
            viewHolder.itemView.setOnClickListener { setForceExpanded(true) }
        }
    }

    fun updateData(data: List<UpdateDownloadRecord>?) {
        // Identity check: if the adapter passes in its own list, clearing it first would also
        // empty the source and lose every record.
        if (data !== updateRecords) {
            updateRecords.clear()
            if (data != null) {
                updateRecords.addAll(data)
            }
        }
        val items: MutableList<Item> = ArrayList()
        // With no records an empty-state row is added, but recommendation groups are still
        // appended below it.
        if (updateRecords.isEmpty()) {
            items.add(Item(Item.TYPE_EMPTY))
        }
        // Collapsed: only the latest record is shown, followed by the collapse entry
        if (!forceExpanded && collapseRequired && updateRecords.size > 1) {
            // Example: with five records, collapseRequired true and no forced expansion, this
            // gives a header for record 0, record 0, then the collapse row, which convert fills
            // with icons from records 1 to 4.
            val updateRecord = updateRecords[0]
            val date = TextUtils.getDateStringWithYear(updateRecord.updateTime)
            items.add(ItemText(Item.TYPE_HEADER, date))
            items.add(ItemUpdateRecord(updateRecord = updateRecord))
            items.add(Item(Item.TYPE_UPDATE_COLLAPSE))
        } else {
            var lastHeaderText = ""
            for (i in updateRecords.indices) {
                val updateRecord = updateRecords[i]
                val headerText = TextUtils.getDateStringWithYear(updateRecord.updateTime)
                // A header is added only when the date differs from the previous record's date, so
                // same-day records must be adjacent or their date gets a second header. Example:
                // dates A, A, B give header A, record 0, divider, record 1, divider, header B,
                // record 2.
                if (!TextUtils.equals(lastHeaderText, headerText.toString())) {
                    items.add(ItemText(Item.TYPE_HEADER, headerText))
                    lastHeaderText = headerText
                }
                items.add(ItemUpdateRecord(updateRecord = updateRecord, itemIndex = i))
                // A divider follows every record except the last, even when the next row is a new
                // date header.
                if (i != updateRecords.size - 1) {
                    items.add(Item(Item.TYPE_ICON_DIVIDER))
                }
            }
        }
        for (i in recommendGroups.indices) {
            val groupInfo = recommendGroups[i]
            // Groups with no apps add neither a header nor items, but i is still the position in
            // recommendGroups, so later groups keep their original index.
            if (groupInfo.recommendedApplist.size > 0) {
                val titleStr = groupInfo.title
                items.add(ItemText(Item.TYPE_HEADER, titleStr))
                for (j in groupInfo.recommendedApplist.indices) {
                    val recInfo = groupInfo.recommendedApplist[j]
                    items.add(ItemRecommendApp(recommendAppInfo = recInfo, groupIndex = i, itemIndex = j))
                }
            }
        }
        setDiffNewData(items)
    }

    fun updateRecommendList(recommendList: List<RecommendGroupInfo>?) {
        recommendGroups.clear()
        if (recommendList != null) {
            recommendGroups.addAll(recommendList)
        }
        updateData(updateRecords)
    }

    override fun convert(helper: BaseViewHolder, item: Item) {
        when (helper.itemViewType) {
            Item.TYPE_APP -> {
                val updateHistoryItem = helper.itemView as UpdateHistoryItem
                val itemUpdateRecord = item as ItemUpdateRecord
                updateHistoryItem.setItemPosition(itemUpdateRecord.itemIndex)
                updateHistoryItem.setNativeFragment(iNativeFragmentContext)
                updateHistoryItem.rebind(itemUpdateRecord.updateRecord, true)
            }
            Item.TYPE_RECOMMEND_APP -> {
                val itemRecommendApp = item as ItemRecommendApp
                val recommendAppInfo = itemRecommendApp.recommendAppInfo
                // The update-history block counts as card 0 when records exist: group 0 becomes
                // card 1 with records and card 0 without them.
                recommendAppInfo.init(iNativeFragmentContext)
                    .setRef("upgrade")
                    .setItemPos(itemRecommendApp.itemIndex)
                    .setCardPos(itemRecommendApp.groupIndex + if (updateRecords.isNotEmpty()) 1 else 0)
                    .setPos(itemRecommendApp.groupIndex.toString())
                    .setIndex(itemRecommendApp.itemIndex)
                val itemView = helper.itemView
                // Tracking setup and rebinding happen only when the inflated view is an
                // EditableCommonAppItem.
                if (itemView is EditableCommonAppItem) {
                    itemView.setTrackExposureAndClick(true)
                    itemView.rebind(recommendAppInfo)
                    itemView.setIgnoreDetachedFromWindow(true)
                }
            }
            Item.TYPE_HEADER -> {
                helper.setText(R.id.header_title, (item as ItemText).text)
                val headerTv = helper.getView<TextView>(R.id.header_title)
                headerTv.textSize = 18.18f
                headerTv.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                DarkUtils.adaptDarkBackground(helper.itemView)
            }
            Item.TYPE_UPDATE_COLLAPSE -> {
                val collapseUpdateView = helper.itemView as CollapseUpdateView
                val data: MutableList<AppInfo> = ArrayList()
                // Record 0 is already shown above this row, so icons start at index 1 and cover at
                // most MAX_SHOWN_COLLAPSE_APP_ICON_SIZE records. Example: ten records in normal
                // font mode use indices 1 to 4. Apps that AppInfo.get does not find are dropped,
                // so fewer icons can appear.
                for (i in 1 until min(updateRecords.size, MAX_SHOWN_COLLAPSE_APP_ICON_SIZE + 1)) {
                    val appId = updateRecords[i].appId
                    val application = AppInfo.get(appId)
                    if (application != null) {
                        data.add(application)
                    }
                }
                collapseUpdateView.updateData(
                    data,
                    uiContext.getString(R.string.collapse_update_history_hint)
                )
            }
            Item.TYPE_EMPTY -> {
                DarkUtils.adaptDarkBackground(helper.itemView)
                helper.getView<TextView>(R.id.text)
                    .setText(R.string.no_update_records)
                helper.getView<MarketImageView>(R.id.image)
                    .setImageResource(
                        DarkUtils.adaptDarkRes(
                            R.drawable.empty_download_list_graph,
                            R.drawable.empty_download_list_graph_dark
                        )
                    )
                (helper.itemView as? AdaptiveEmptyResultView)?.setMinRatio(0.64f)
                (helper.itemView as EmptyResultView).rebindAction(R.string.launch_home, null)
                // The exposure event is sent each time this row is bound, so every rebind reports
                // it again.
                UpdateTrackUtil.trackEmptyView(iNativeFragmentContext, "expose")
            }
            Item.TYPE_ICON_DIVIDER -> DarkUtils.adaptDarkBackground(helper.itemView)
            else -> {}
        }
    }

    companion object {
        private const val REF = "upgrade"
        private const val MAX_SHOWN_APP_SIZE_WHEN_COLLAPSE = 1
        /**
         * Evaluated once when the companion object initialises, so a later change to big font mode
         * does not change the icon count.
         */
        private val MAX_SHOWN_COLLAPSE_APP_ICON_SIZE =
            if (MarketUtils.isBigFontMode()) 3 else 4
    }
}
