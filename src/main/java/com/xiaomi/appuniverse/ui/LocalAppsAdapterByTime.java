package com.xiaomi.appuniverse.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.LocalAppInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Adapter that lists apps in the order given, with a footer; app rows show size and install time.
 */
public class LocalAppsAdapterByTime extends BaseLocalAppsAdapter {
    public static final String TAG = "LocalAppsAdapterByTime";

    public LocalAppsAdapterByTime(UIContext uIContext) {
        super(uIContext);
    }

    // Buckets the given time into today, this week, this month or earlier.
    private String getTimeAsString(long j) {
        // Calendar fields 6, 2 and 1 are DAY_OF_YEAR, MONTH and YEAR. The current values are read
        // before setTime replaces them with the app's time.
        Calendar instance = Calendar.getInstance();
        int i = instance.get(6);
        int i2 = instance.get(2);
        int i3 = instance.get(1);
        instance.setTime(new Date(j));
        // The day count is taken for the year of the given time, not for the current year.
        int actualMaximum = instance.getActualMaximum(6);
        int i4 = instance.get(1);
        int i5 = instance.get(2);
        int i6 = instance.get(6);
        return (i3 != i4 || i != i6) ? ((i4 != i3 || i - i6 >= 7) && (i4 != i3 - 1 || (i6 + 7) / actualMaximum <= i)) ? (i4 == i3 && i5 == i2) ? this.mContext.getString(R.string.install_this_month) : this.mContext.getString(R.string.install_earlier) : this.mContext.getString(R.string.install_this_week) : this.mContext.getString(R.string.install_today);
    }

    @Override
    protected ArrayList<Item> createSortedList(ArrayList<LocalAppInfo> arrayList) {
        ArrayList<Item> arrayList2 = new ArrayList<>();
        if (!(arrayList == null || arrayList.isEmpty())) {
            for (int i = 0; i < arrayList.size(); i++) {
                arrayList2.add(new AppItem((LocalAppInfo) arrayList.get(i)));
            }
        }
        arrayList2.add(new ItemSpaceFooter());
        return arrayList2;
    }

    /**
     * App rows in this view show the size and the install time in primary text color.
     */
    public View newView(Item item, ViewGroup viewGroup) {
        View newView = super.newView(item, viewGroup);
        if (item.mType == ItemType.APP_ITEM) {
            View findViewById = newView.findViewById(R.id.size);
            if (findViewById != null) {
                findViewById.setVisibility(0);
            }
            TextView textView = (TextView) newView.findViewById(R.id.install_time);
            if (textView != null) {
                textView.setVisibility(0);
                textView.setTextColor(this.mContext.getResources().getColor(R.color.primary_text_light));
            }
        }
        return newView;
    }
}
