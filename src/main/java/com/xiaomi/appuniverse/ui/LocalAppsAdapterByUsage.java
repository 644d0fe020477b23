/*
 * Orders installed apps by recorded usage and wraps them as rows with a spacing footer; app rows
 * show the size and a highlighted last-use time. Each pass fetches every app's usage stat from
 * AppUsageManager again. Three stable partitions push apps to the back by rules that differ from
 * pass to pass, so the last rule dominates and the earlier ones only set order within its groups.
 */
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

public class LocalAppsAdapterByUsage extends BaseLocalAppsAdapter {
    private static final String TAG = "MarketLocalAppsAdapterByUsage";

    public LocalAppsAdapterByUsage(UIContext uIContext) {
        super(uIContext);
    }

    // Three successive stable partitions; the last one decides the final order.
    @Override
    protected ArrayList<Item> createSortedList(ArrayList<LocalAppInfo> apps) {
        ArrayList<Item> items = new ArrayList<>();
        if (!(apps == null || apps.isEmpty())) {
            ArrayList firstPass = new ArrayList();
            ArrayList firstPassBack = new ArrayList();
            for (LocalAppInfo localAppInfo : apps) {
                AppUsageStat usage = AppUsageManager.getUsageWithAdjust(localAppInfo.packageName);
                // First pass: apps with no stat, no interaction time, or an interaction today
                // together with a nonzero last-used time move behind the rest, keeping their
                // relative order.
                if (usage == null || usage.getLastInteractTime() == 0 || (TimeUtils.isInToday(usage.getLastInteractTime()) && usage.getLastUsedTime() != 0)) {
                    firstPassBack.add(localAppInfo);
                } else {
                    firstPass.add(localAppInfo);
                }
            }
            firstPass.addAll(firstPassBack);
            ArrayList secondPass = new ArrayList();
            ArrayList secondPassBack = new ArrayList();
            Iterator firstPassIterator = firstPass.iterator();
            while (firstPassIterator.hasNext()) {
                LocalAppInfo localAppInfo = (LocalAppInfo) firstPassIterator.next();
                AppUsageStat usage = AppUsageManager.getUsageWithAdjust(localAppInfo.packageName);
                // Second pass: apps without a stat or an interaction time go to the back. The
                // first pass already put them in its back group, so this pass only moves them
                // after every app that has one.
                if (usage == null || usage.getLastInteractTime() == 0) {
                    secondPassBack.add(localAppInfo);
                } else {
                    secondPass.add(localAppInfo);
                }
            }
            secondPass.addAll(secondPassBack);
            ArrayList thirdPass = new ArrayList();
            ArrayList thirdPassBack = new ArrayList();
            Iterator secondPassIterator = secondPass.iterator();
            while (secondPassIterator.hasNext()) {
                LocalAppInfo localAppInfo = (LocalAppInfo) secondPassIterator.next();
                AppUsageStat usage = AppUsageManager.getUsageWithAdjust(localAppInfo.packageName);
                // Third pass: apps without a launcher icon also go to the back. Example: input D
                // (no stat), C (interacted yesterday, no icon), B (interacted and used today,
                // icon), A (interacted yesterday, icon). The passes give C A D B, then C A B D,
                // and finally A B C D.
                if (usage == null || usage.getLastInteractTime() == 0 || !usage.hasLauncherIcon()) {
                    thirdPassBack.add(localAppInfo);
                } else {
                    thirdPass.add(localAppInfo);
                }
            }
            thirdPass.addAll(thirdPassBack);
            for (int i = 0; i < thirdPass.size(); i++) {
                items.add(new AppItem((LocalAppInfo) thirdPass.get(i)));
            }
            // Unlike the other app adapters here, a null or empty input yields an empty list with
            // no footer.
            items.add(new ItemSpaceFooter());
        }
        return items;
    }

    /**
     * App rows show the size and a highlighted last-use time.
     */
    public View newView(Item item, ViewGroup viewGroup) {
        View view = super.newView(item, viewGroup);
        if (item.mType == ItemType.APP_ITEM) {
            View sizeView = view.findViewById(R.id.size);
            if (sizeView != null) {
                sizeView.setVisibility(View.VISIBLE);
            }
            TextView textView = (TextView) view.findViewById(R.id.last_use_time);
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setTextColor(this.mContext.getResources().getColor(R.color.primary_text_light));
            }
        }
        return view;
    }
}
