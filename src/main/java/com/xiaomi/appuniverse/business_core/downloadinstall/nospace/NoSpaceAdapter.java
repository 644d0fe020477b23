/*
 * Lists local apps in the storage-tip item layout; it replaces the by-usage adapter's list
 * building with a plain pass that wraps each app as one item, keeping the input order.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.nospace;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.ui.BaseLocalAppsAdapter;
import com.xiaomi.appuniverse.ui.LocalAppsAdapterByUsage;
import com.xiaomi.appuniverse.ui.UIContext;

import java.util.ArrayList;

public class NoSpaceAdapter extends LocalAppsAdapterByUsage {
    public NoSpaceAdapter(UIContext uiContext) {
        super(uiContext);
    }

    @Override
    public ArrayList<BaseLocalAppsAdapter.Item> createSortedList(ArrayList<LocalAppInfo> apps) {
        // No sorting or grouping happens here despite the method name, and an empty input gives an
        // empty list.
        ArrayList<BaseLocalAppsAdapter.Item> resultList = new ArrayList<>();
        for (int i = 0; i < apps.size(); i++) {
            resultList.add(new BaseLocalAppsAdapter.AppItem(apps.get(i)));
        }
        return resultList;
    }

    @Override
    public int getLayoutId() {
        return R.layout.storage_tip_item_layout;
    }
}
