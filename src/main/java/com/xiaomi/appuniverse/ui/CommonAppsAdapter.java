/*
 * Feeds app lists into GroupAppsAdapter: each AppInfo becomes an AppItem row, and rows are created
 * and bound by item type. App rows are bound with a RefInfo made from mRef and the row position,
 * so setRef has to be called before rows bind for that reference to be set. getAppList reads the
 * enabled app rows back out, and updateData(BaseAppListResult) unwraps a loaded result before
 * handing it on.
 */
package com.xiaomi.appuniverse.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.viewmodels.BaseAppListResult;

import java.util.ArrayList;
import java.util.List;

public class CommonAppsAdapter extends GroupAppsAdapter {

    public static final String TAG = "CommonAppsAdapter";

    /**
     * Reference string paired with each app row's position; null until setRef is called.
     */
    protected String mRef;

    public CommonAppsAdapter(UIContext uiContext) {
        super(uiContext);
    }

    /**
     * One AppItem per AppInfo, in input order; the list must be non-null, since the null case is
     * handled by updateData(BaseAppListResult).
     */
    protected ArrayList<Item> generateData(List<AppInfo> appList) {
        ArrayList<Item> dataList = new ArrayList<Item>();
        for (AppInfo appInfo: appList) {
            dataList.add(new AppItem(appInfo));
        }
        return dataList;
    }

    protected CommonAppItem getAppItemView(ViewGroup parent) {
        return (CommonAppItem) mInflater.inflate(
                R.layout.common_app_item, parent, false);
    }

    public ArrayList<AppInfo> getAppList() {
        ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
        if (mData != null) {
            for (int i = 0; i < mData.size(); i++) {
                Item item = mData.get(i);
                // Headers, footers and rows that isEnabled rejects are skipped, so the result can
                // be shorter than mData.
                if (item instanceof AppItem && isEnabled(i)) {
                    appList.add(((AppItem)item).mAppInfo);
                }
            }
        }
        return appList;
    }

    public void setRef(String ref) {
        mRef = ref;
    }

    public void updateData(List<AppInfo> appInfoList) {
        super.updateData(generateData(appInfoList));
    }

    @Override
    public void bindView(View view, int position, Item item) {
        switch (item.mType) {
            case APP_ITEM: {
                // A new RefInfo is built on every bind from the adapter position, so header rows
                // above count toward it; with one header, the first app is bound at position 1.
                RefInfo ref = new RefInfo(mRef, position);
                ((CommonAppItem)view).rebind(((AppItem)item).mAppInfo, ref);
                break;
            }
            case GROUP_HEADER:
                ((TextView)view.findViewById(R.id.header_title)).setText(
                        ((GroupHeader)item).mText);
                break;
            default:
                break;
        }
    }

    @Override
    public View newView(Item item, ViewGroup parent) {
        View newView = null;
        switch (item.mType) {
            case APP_ITEM:
                newView = getAppItemView(parent);
                // Each newly created view, whatever its type, is adapted for the dark background.
                DarkUtils.adaptDarkBackground(newView);
                break;
            case GROUP_HEADER:
                newView = mInflater.inflate(R.layout.list_common_header, parent, false);
                DarkUtils.adaptDarkBackground(newView);
                break;
            case SPACE_FOOTER:
                newView = mInflater.inflate(R.layout.space_footer, parent, false);
                DarkUtils.adaptDarkBackground(newView);
                break;
        }
        return newView;
    }

    public void updateData(BaseAppListResult baseAppListResult) {
        if (baseAppListResult != null && baseAppListResult.getAppList() != null) {
            // The raw List cast lets the result's list be passed to updateData(List<AppInfo>).
            updateData((List) baseAppListResult.getAppList());
        } else {
            // A null result, or a result with a null list, passes null to the base updateData.
            super.updateData(null);
        }
    }
}
