/*
 * Orders local apps by usage data and lists them one row each, ending with a footer.
 * createSortedList runs three stable two-way splits, each keeping input order inside its halves,
 * so the last split counts most. Apps with an interaction time and a launcher icon come first,
 * then other apps with an interaction time, then the rest; the first split breaks ties within
 * these groups. onBindAppItem colors the last-use text by the row view's appDeltaDay.
 */
package com.xiaomi.appuniverse.ui

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.data.AppUsageManager
import com.xiaomi.appuniverse.model.Item
import com.xiaomi.appuniverse.model.ItemLocalApp
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.util.TimeUtils
import java.util.ArrayList

class LocalAppsRvAdapterByUsage : BaseLocalAppsRvAdapter() {

    override fun createSortedList(apps: List<LocalAppInfo>?): List<Item>? {
        val sorted = ArrayList<Item>()
        if (apps.isNullOrEmpty()) {
            return sorted
        }

        val nonLaunchers = ArrayList<LocalAppInfo>()
        val launchers = ArrayList<LocalAppInfo>()

        for (info in apps) {
            // An app goes to launchers when it has an interaction time that is not today, or a
            // zero last-used time.
            val stat = AppUsageManager.getUsageWithAdjust(info.packageName)
            // 有交互记录，且交互不在当日或没有使用时间的，放在前半部
            if (stat != null && stat.lastInteractTime != 0L &&
                    (!TimeUtils.isInToday(stat.lastInteractTime) || stat.lastUsedTime == 0L)) {
                launchers.add(info)
            } else {
                nonLaunchers.add(info)
            }
        }

        // launchers now holds every app, with the first group ahead.
        launchers.addAll(nonLaunchers)

        // 如果有最近交互时间，放在前半部
        val hasStartTimeApps = ArrayList<LocalAppInfo>()
        val noStartTimeApps = ArrayList<LocalAppInfo>()

        for (info in launchers) {
            val stat = AppUsageManager.getUsageWithAdjust(info.packageName)
            // Apps with no stat or a zero interaction time sink behind the rest.
            if (stat == null || stat.lastInteractTime == 0L) {
                noStartTimeApps.add(info)
            } else {
                hasStartTimeApps.add(info)
            }
        }
        hasStartTimeApps.addAll(noStartTimeApps)

        // 有交互时间且有桌面图标的，放在最前部
        val allConditionApps = ArrayList<LocalAppInfo>()
        val fewerPriorityApps = ArrayList<LocalAppInfo>()

        for (info in hasStartTimeApps) {
            val stat = AppUsageManager.getUsageWithAdjust(info.packageName)
            // Example: A interacted today and was used, B interacted yesterday, C has no stat, and
            // A and B have icons. Pass one gives B, A, C, and the later passes keep that order.
            if (stat != null && stat.lastInteractTime != 0L && stat.hasLauncherIcon()) {
                allConditionApps.add(info)
            } else {
                fewerPriorityApps.add(info)
            }
        }

        // No app is dropped; only the order changes.
        allConditionApps.addAll(fewerPriorityApps)

        val size = allConditionApps.size
        for (i in 0 until size) {
            sorted.add(ItemLocalApp(localAppInfo = allConditionApps[i]))
        }
        sorted.add(Item(Item.TYPE_FOOTER))
        return sorted
    }

    override fun onBindAppItem(viewHolder: BaseViewHolder, item: Item) {
        viewHolder.getView<View>(R.id.size).visibility = View.VISIBLE
        val usageDayView = viewHolder.getView<TextView>(R.id.last_use_time)
        usageDayView.visibility = View.VISIBLE
        val itemView = viewHolder.getView<LocalAppItem>(R.id.local_app_item)
        // 21 or more switches the text to color_FA6400; anything lower uses the dimmed color.
        if (itemView.appDeltaDay >= 21) {
            usageDayView.setTextColor(
                    ContextCompat.getColor(context, R.color.color_FA6400))
        } else {
            usageDayView.setTextColor(
                    ContextCompat.getColor(context, R.color.color_80_transparent))
        }
    }
}
