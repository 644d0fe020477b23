/*
 * Lists installed apps as plain rows in the order given, with no headers, followed by a spacing
 * footer; app rows show a highlighted size and the last-use time. getSizeText turns a byte count
 * into a size-range label using thresholds of 10, 20, 50 and 100 MiB.
 */
package com.xiaomi.appuniverse.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.LocalAppInfo;

import java.util.ArrayList;

public class LocalAppsAdapterBySize extends BaseLocalAppsAdapter {
    private static long SIZE_FIFTY = 50;
    /**
     * Bytes per MiB (1024 × 1024); raw sizes are divided by it before they are compared with the
     * thresholds.
     */
    private static long SIZE_M = 1048576;
    private static long SIZE_ONE_HUNDRED = 100;
    private static long SIZE_TEN = 10;
    private static long SIZE_TWENTY = 20;
    private static long SIZE_ZERO = 0;
    public static final String TAG = "LocalAppsAdapterBySize";

    public LocalAppsAdapterBySize(UIContext uIContext) {
        super(uIContext);
    }

    /**
     * Thresholds are checked from the largest down, and each lower bound is inclusive. For
     * example, 31457280 bytes is 30 MiB: it fails 100 and 50, passes 20, and gets the interval
     * text formatted with 20 and 50. Anything under 10 MiB, including 0, gets the 0 to 10
     * interval.
     */
    private String getSizeText(long size) {
        double sizeInMb = ((double) size) / ((double) SIZE_M);
        if (sizeInMb >= ((double) SIZE_ONE_HUNDRED)) {
            return this.mContext.getString(R.string.size_more_than_one_hundred);
        }
        if (sizeInMb >= ((double) SIZE_FIFTY)) {
            return this.mContext.getString(R.string.size_interval, new Object[]{Long.valueOf(SIZE_FIFTY), Long.valueOf(SIZE_ONE_HUNDRED)});
        }
        if (sizeInMb >= ((double) SIZE_TWENTY)) {
            return this.mContext.getString(R.string.size_interval, new Object[]{Long.valueOf(SIZE_TWENTY), Long.valueOf(SIZE_FIFTY)});
        }
        if (sizeInMb >= ((double) SIZE_TEN)) {
            return this.mContext.getString(R.string.size_interval, new Object[]{Long.valueOf(SIZE_TEN), Long.valueOf(SIZE_TWENTY)});
        }
        return this.mContext.getString(R.string.size_interval, new Object[]{Long.valueOf(SIZE_ZERO), Long.valueOf(SIZE_TEN)});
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
     * App rows show a highlighted size and make the last-use time visible.
     */
    public View newView(Item item, ViewGroup viewGroup) {
        View view = super.newView(item, viewGroup);
        if (item.mType == ItemType.APP_ITEM) {
            TextView textView = (TextView) view.findViewById(R.id.size);
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setTextColor(this.mContext.getResources().getColor(R.color.primary_text_light));
            }
            View lastUseTimeView = view.findViewById(R.id.last_use_time);
            if (lastUseTimeView != null) {
                lastUseTimeView.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }
}
