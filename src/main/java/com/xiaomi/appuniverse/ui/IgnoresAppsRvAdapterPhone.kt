/*
 * Builds the list rows for apps whose updates the user has ignored. updateData looks up each app's
 * details and sorts the app into the current-version ignore list or the permanent ignore list. It
 * also decides whether the low-storage hint shows, then passes the rows from generateUpdateItem to
 * the diff-based setDiffNewData. convert binds each row by its type. App rows read and fill
 * changelogExpandedItemSet, so a changelog the user expanded stays expanded when its row is bound
 * again.
 */
package com.xiaomi.appuniverse.ui

import android.text.TextUtils
import android.view.ViewGroup
import android.widget.TextView
import androidx.collection.ArraySet
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateManager
import com.xiaomi.appuniverse.common.autosize.ScreenUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.IgnoreUpdateInfo
import com.xiaomi.appuniverse.model.Item
import com.xiaomi.appuniverse.model.ItemLocalApp
import com.xiaomi.appuniverse.model.ItemText
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.LocalOrAppInfoDiffCallback
import com.xiaomi.appuniverse.widget.MarketImageView
import java.math.BigDecimal
import java.util.ArrayList

class IgnoresAppsRvAdapterPhone : BaseMultiTypeAdapter() {
    /**
     * Only searched in convert, where an app's position in this list (or -1 when the app is not in
     * it) becomes the position in the row's RefInfo.
     */
    private var sortedApps: MutableList<LocalAppInfo> = ArrayList()

    private val changelogExpandListener: ExpandableTextView.OnExpandListener

    /**
     * Apps whose changelog the user expanded; changelogExpandListener adds to it and convert
     * passes membership to rebind, so the expanded state survives rebinding of recycled views.
     */
    private val changelogExpandedItemSet: MutableSet<LocalAppInfo> = ArraySet()
    /**
     * 忽略的列表
     */
    private var ignoreApps: MutableList<LocalAppInfo> = ArrayList()
    /**
     * 永久忽略的列表
     */
    private var permanentIgnoreApps: MutableList<LocalAppInfo> = ArrayList()

    /**
     * 按更新来源分组的app
     */
    private val groupedUpdateApps = CollectionUtils.newTreeMap<String, ArrayList<LocalAppInfo>>()

    /**
     * Set by updateData and read by generateUpdateItem, which puts the hint as the very first row.
     */
    private var showLowSpaceHint = false

    init {
        // The expanded view carries its app in its tag, set in convert, so this one listener
        // serves every app row.
        changelogExpandListener = ExpandableTextView.OnExpandListener { textView ->
            if (textView.tag is LocalAppInfo) {
                changelogExpandedItemSet.add(textView.tag as LocalAppInfo)
            }
        }

        // Lets setDiffNewData work out row changes between the old and new item lists.
        setDiffCallback(LocalOrAppInfoDiffCallback())
    }

    /**
     * Row order is: optional hint, user-ignore header and apps, permanent-ignore header and apps,
     * empty placeholder, footer. Dividers go only between apps of the same group, so 2 ignored
     * apps and 0 permanent ones give header, app, divider, app, footer.
     */
    private fun generateUpdateItem(): ArrayList<Item> {
        val items = ArrayList<Item>()

        if (showLowSpaceHint) {
            items.add(
                    0, ItemText(Item.TYPE_UPDATE_FAIL_HINT, context.getString(
                    R.string.update_fail_hint_low_storage_space))
            )
        }

        if (!ignoreApps.isEmpty()) {
            val title = context.getString(R.string.ignore_title_apps_user,
                    ignoreApps.size)
            items.add(ItemText(Item.TYPE_HEADER, title))
        }
        if (!ignoreApps.isEmpty()) {
            for ((index, appInfo) in ignoreApps.withIndex()) {
                items.add(ItemLocalApp(localAppInfo = appInfo))
                if (index != ignoreApps.size - 1) {
                    items.add(Item(Item.TYPE_ICON_DIVIDER))
                }
            }
        }
        if (!permanentIgnoreApps.isEmpty()) {
            val title = context.getString(R.string.ignore_title_apps_permanent,
                    permanentIgnoreApps.size)
            items.add(ItemText(Item.TYPE_HEADER, title))
        }
        if (!permanentIgnoreApps.isEmpty()) {
            for ((index, appInfo) in permanentIgnoreApps.withIndex()) {
                items.add(ItemLocalApp(localAppInfo = appInfo))
                if (index != permanentIgnoreApps.size - 1) {
                    items.add(Item(Item.TYPE_ICON_DIVIDER))
                }
            }
        }

        // The hint counts as content, so a list holding only the hint gets no empty placeholder.
        if (items.isEmpty()) {
            items.add(Item(Item.TYPE_EMPTY))
        }

        // The footer is always last, even when the list is otherwise empty.
        items.add(Item(Item.TYPE_FOOTER))
        return items
    }

    override fun addItemType(delegate: BaseMultiTypeDelegate<Item>) {
        delegate.addItemType(Item.TYPE_APP, R.layout.ignore_app_item)
                .addItemType(Item.TYPE_EMPTY, R.layout.adaptive_empty_result_view_v2)
                .addItemType(Item.TYPE_HEADER, R.layout.list_common_header_card)
                .addItemType(Item.TYPE_DIVIDER, R.layout.divider_layout)
                .addItemType(Item.TYPE_GROUP_DIVIDER, R.layout.card_group_divider)
                .addItemType(Item.TYPE_UPDATE_FAIL_HINT, R.layout.update_fail_hint)
                .addItemType(Item.TYPE_ICON_DIVIDER, R.layout.divider_layout_icon)
                .addItemType(Item.TYPE_FOOTER, R.layout.space_footer)
    }

    /**
     * For app rows only, turns on the update details and adds the shared expand listener to the
     * holder's view; other row types get just the base behaviour.
     */
    override fun bindViewClickListener(viewHolder: BaseViewHolder, viewType: Int) {
        super.bindViewClickListener(viewHolder, viewType)
        if (viewType == Item.TYPE_APP) {
            val ignoreAppItem = viewHolder.itemView as? IgnoreAppItem
            if (ignoreAppItem != null) {
                ignoreAppItem.setUpdateDetailsVisible(true)
                ignoreAppItem.expandableTextView.addExpandListener(changelogExpandListener)
            }
        }
    }

    override fun convert(helper: BaseViewHolder, item: Item) {
        when (item.type) {
            Item.TYPE_UPDATE_FAIL_HINT -> {
                helper.getView<TextView>(R.id.text).text = (item as ItemText).text
            }
            Item.TYPE_APP -> {
                val appItem = helper.itemView as IgnoreAppItem
                val appInfo = (item as ItemLocalApp).localAppInfo
                val index = sortedApps.indexOf(appInfo)

                val refInfo = RefInfo(REF, index.toLong())
                val expandableTextView = appItem.expandableTextView
                // changelogExpandListener reads this tag, so it must point to the app now bound
                // rather than one the recycled view showed before.
                expandableTextView.tag = appInfo

                appItem.rebind(
                        appInfo, refInfo,
                        changelogExpandedItemSet.contains(appInfo))
            }
            Item.TYPE_EMPTY -> {
                DarkUtils.adaptDarkBackground(helper.itemView!!)
                helper.getView<TextView>(R.id.text).setText(R.string.no_ignore_apps)
                helper.getView<MarketImageView>(R.id.image)
                        .setImageResource(DarkUtils.adaptDarkRes(
                                R.drawable.no_ignore_apps, R.drawable.no_ignore_apps_dark))

                helper.setGone(R.id.empty_footer_view, true)
                val marginLayoutParams = helper.itemView!!.layoutParams as? ViewGroup.MarginLayoutParams
                if (marginLayoutParams != null) {
                    // The top margin is 18% of the second entry from getScreenSize, divided by
                    // 2.75 and passed to dp2Px. For 2400 this gives 432, then about 157.1.
                    // Building 0.18 from its string keeps the factor exact rather than the binary
                    // double's value.
                    val bigDecimal = BigDecimal(
                            ScreenUtils.getScreenSize(AppGlobals.getContext())[1]).multiply(
                            BigDecimal(0.18.toString()))
                    // toInt truncates, so a product below 1 falls back to the fixed margin.
                    if (bigDecimal.toInt() == 0) {
                        marginLayoutParams.topMargin = dp2Px(150.90909f)
                    } else {
                        marginLayoutParams.topMargin = dp2Px(bigDecimal.toInt() / 2.75f)
                    }
                }
            }
            Item.TYPE_HEADER -> {
                DarkUtils.adaptDarkBackground(helper.itemView!!)
                helper.getView<TextView>(R.id.header_title).text = (item as ItemText).text
            }
            Item.TYPE_FOOTER -> DarkUtils.adaptDarkBackground(helper.itemView!!)
            else -> {

            }
        }
    }

    /**
     * Rebuilds both ignore lists from data and refreshes the rows. The hint starts on for any
     * non-empty input and is turned off once any single app with found details passes the storage
     * check. Apps without details are skipped entirely.
     */
    fun updateData(data: ArrayList<LocalAppInfo>) {
        ignoreApps.clear()
        permanentIgnoreApps.clear()
        showLowSpaceHint = !data.isEmpty()
        val apps = ArrayList<AppInfo>()
        for (localAppInfo in data) {
            val appInfo = LocalAppManager.getManager().getDetailAppInfo(
                    localAppInfo.packageName)
            if (appInfo != null) {
                // Current-version ignore is checked first, so an app matching both goes only to
                // ignoreApps. Apps matching neither are still grouped and still count for the
                // storage check.
                if (IgnoreUpdateInfo.isIgnoreCurrentVersion(appInfo)) {
                    ignoreApps.add(localAppInfo)
                } else if (IgnoreUpdateInfo.isIgnorePermanently(appInfo)) {
                    permanentIgnoreApps.add(localAppInfo)
                }

                var key = appInfo.updateSource
                // A null or empty source is grouped under NORMAL_UPDATE_GROUP.
                if (TextUtils.isEmpty(key)) {
                    key = NORMAL_UPDATE_GROUP
                } else {
                    key = appInfo.updateSource
                }
                var updateApps: ArrayList<LocalAppInfo>? = groupedUpdateApps[key]
                if (updateApps == null) {
                    updateApps = ArrayList()
                    groupedUpdateApps[key] = updateApps
                }

                updateApps!!.add(localAppInfo)

                // The list is reused to hold just this app, so storage is judged one app at a
                // time.
                apps.clear()
                apps.add(appInfo)
                if (AutoUpdateManager.getManager().isStorageSpaceEnough(apps)) {
                    showLowSpaceHint = false
                }
            }
        }
        setDiffNewData(generateUpdateItem())
    }

    companion object {
        /**
         * Source name placed in each app row's RefInfo.
         */
        private const val REF = "ignore"
        /**
         * A single space, used as the group key for apps with no update source.
         */
        private const val NORMAL_UPDATE_GROUP = " "
        const val TAG = "IgnoresAppsAdapterPhone"
    }
}
