package com.xiaomi.appuniverse.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.data.AppUsageManager;
import com.xiaomi.appuniverse.model.AppUsageStat;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.util.TimeUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Adapter that orders apps by usage signals from AppUsageManager.
 */
public class LocalAppsAdapterByUsage extends BaseLocalAppsAdapter {
    private static final String TAG = "MarketLocalAppsAdapterByUsage";

    public LocalAppsAdapterByUsage(UIContext uIContext) {
        super(uIContext);
    }

    // Three successive stable partitions; the last one decides the final order.
    @Override
    protected ArrayList<Item> createSortedList(ArrayList<LocalAppInfo> arrayList) {
        ArrayList<Item> arrayList2 = new ArrayList<>();
        if (!(arrayList == null || arrayList.isEmpty())) {
            // Each pass moves the apps that fail its test to the back while keeping relative
            // order. The last pass is therefore the primary key and the earlier passes break ties.
            // Apps with an interaction time and a launcher icon come first.
            ArrayList arrayList3 = new ArrayList();
            ArrayList arrayList4 = new ArrayList();
            for (LocalAppInfo localAppInfo : arrayList) {
                AppUsageStat usageWithAdjust = AppUsageManager.getUsageWithAdjust(localAppInfo.packageName);
                // These go to the back: apps with no stat, apps with no interaction time, and apps
                // interacted with today that have a nonzero last-used time.
                if (usageWithAdjust == null || usageWithAdjust.getLastInteractTime() == 0 || (TimeUtils.isInToday(usageWithAdjust.getLastInteractTime()) && usageWithAdjust.getLastUsedTime() != 0)) {
                    arrayList4.add(localAppInfo);
                } else {
                    arrayList3.add(localAppInfo);
                }
            }
            arrayList3.addAll(arrayList4);
            ArrayList arrayList5 = new ArrayList();
            ArrayList arrayList6 = new ArrayList();
            Iterator it = arrayList3.iterator();
            while (it.hasNext()) {
                LocalAppInfo localAppInfo2 = (LocalAppInfo) it.next();
                AppUsageStat usageWithAdjust2 = AppUsageManager.getUsageWithAdjust(localAppInfo2.packageName);
                // Within each later group, apps with an interaction time come ahead of those
                // without one.
                if (usageWithAdjust2 == null || usageWithAdjust2.getLastInteractTime() == 0) {
                    arrayList6.add(localAppInfo2);
                } else {
                    arrayList5.add(localAppInfo2);
                }
            }
            arrayList5.addAll(arrayList6);
            ArrayList arrayList7 = new ArrayList();
            ArrayList arrayList8 = new ArrayList();
            Iterator it2 = arrayList5.iterator();
            while (it2.hasNext()) {
                LocalAppInfo localAppInfo3 = (LocalAppInfo) it2.next();
                AppUsageStat usageWithAdjust3 = AppUsageManager.getUsageWithAdjust(localAppInfo3.packageName);
                // Final split: apps with an interaction time and a launcher icon, then all the
                // rest.
                if (usageWithAdjust3 == null || usageWithAdjust3.getLastInteractTime() == 0 || !usageWithAdjust3.hasLauncherIcon()) {
                    arrayList8.add(localAppInfo3);
                } else {
                    arrayList7.add(localAppInfo3);
                }
            }
            arrayList7.addAll(arrayList8);
            for (int i = 0; i < arrayList7.size(); i++) {
                arrayList2.add(new AppItem((LocalAppInfo) arrayList7.get(i)));
            }
            // Unlike the other adapters, the footer is added only when there are apps, so empty
            // input gives an empty list.
            arrayList2.add(new ItemSpaceFooter());
        }
        return arrayList2;
    }

    /**
     * App rows in this view show the size and the last-use time in primary text color.
     */
    public View newView(Item item, ViewGroup viewGroup) {
        View newView = super.newView(item, viewGroup);
        if (item.mType == ItemType.APP_ITEM) {
            View findViewById = newView.findViewById(R.id.size);
            if (findViewById != null) {
                findViewById.setVisibility(0);
            }
            TextView textView = (TextView) newView.findViewById(R.id.last_use_time);
            if (textView != null) {
                textView.setVisibility(0);
                textView.setTextColor(this.mContext.getResources().getColor(R.color.primary_text_light));
            }
        }
        return newView;
    }
}
