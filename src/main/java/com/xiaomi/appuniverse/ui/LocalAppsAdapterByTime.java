/*
 * Lists installed apps as plain rows in the order given, with no headers, followed by a spacing
 * footer; app rows show the size and a highlighted install time. getTimeAsString labels a
 * timestamp by comparing the calendar fields of now with those of the timestamp.
 */
package com.xiaomi.appuniverse.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.LocalAppInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LocalAppsAdapterByTime extends BaseLocalAppsAdapter {
    public static final String TAG = "LocalAppsAdapterByTime";

    public LocalAppsAdapterByTime(UIContext uIContext) {
        super(uIContext);
    }

    // Buckets the given time into today, this week, this month or earlier.
    private String getTimeAsString(long time) {
        // The current values are read before setTime replaces them with the app's time.
        Calendar calendar = Calendar.getInstance();
        int todayDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int thisMonth = calendar.get(Calendar.MONTH);
        int thisYear = calendar.get(Calendar.YEAR);
        calendar.setTime(new Date(time));
        int daysInYear = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        // Read from the outside in: the same year and day give today; otherwise the same year and
        // fewer than 7 days apart give this week; otherwise the same year and month give this
        // month; anything else is earlier. With today as day 100 (10 April in a non-leap year),
        // day 97 is this week, day 92 is this month, and day 85 is earlier.
        return (thisYear != year || todayDayOfYear != dayOfYear) ? ((year != thisYear || todayDayOfYear - dayOfYear >= 7) && (year != thisYear - 1 || (dayOfYear + 7) / daysInYear <= todayDayOfYear)) ? (year == thisYear && month == thisMonth) ? this.mContext.getString(R.string.install_this_month) : this.mContext.getString(R.string.install_earlier) : this.mContext.getString(R.string.install_this_week) : this.mContext.getString(R.string.install_today);
    }

    @Override
    protected ArrayList<Item> createSortedList(ArrayList<LocalAppInfo> apps) {
        // No sorting happens here, so rows follow the input order; the footer is added even when
        // apps is null or empty.
        ArrayList<Item> items = new ArrayList<>();
        if (!(apps == null || apps.isEmpty())) {
            for (int i = 0; i < apps.size(); i++) {
                items.add(new AppItem(apps.get(i)));
            }
        }
        items.add(new ItemSpaceFooter());
        return items;
    }

    /**
     * App rows show the size and a highlighted install time.
     */
    public View newView(Item item, ViewGroup viewGroup) {
        View view = super.newView(item, viewGroup);
        if (item.mType == ItemType.APP_ITEM) {
            View sizeView = view.findViewById(R.id.size);
            if (sizeView != null) {
                sizeView.setVisibility(View.VISIBLE);
            }
            TextView textView = (TextView) view.findViewById(R.id.install_time);
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setTextColor(this.mContext.getResources().getColor(R.color.primary_text_light));
            }
        }
        return view;
    }
}
