/*
 * List adapter that flattens a RecommendGridListResult into app rows, optionally split by group
 * header rows. setData builds the row list and passes it to updateData. newView inflates one
 * layout per row type and bindView fills it in, with app rows getting a RefInfo from the ref
 * string and the row position. View types are the ItemType ordinals, and header rows are disabled.
 */
package com.xiaomi.appuniverse.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.viewmodels.RecommendGridListResult;
import com.xiaomi.appuniverse.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Map;

public class RecommendationGridListAdapterPhone extends ArrayAdapter<RecommendationGridListAdapterPhone.Item> implements AbsListView.RecyclerListener {
    public static final String TAG = "RecommendGridAdapter";
    protected boolean mIsActionable;
    protected String mRef;

    protected static class AppItem extends Item {
        public AppInfo mAppInfo;

        public AppItem(AppInfo appInfo) {
            super(ItemType.APP_ITEM);
            this.mAppInfo = appInfo;
        }
    }

    protected static class GroupHeader extends Item {
        public String mLabel;

        public GroupHeader(String label) {
            super(ItemType.GROUP_HEADER);
            this.mLabel = label;
        }
    }

    /**
     * Base row type; the mType tag drives view-type selection, inflation and binding.
     */
    protected static class Item {
        public ItemType mType;

        public enum ItemType {
            APP_ITEM,
            GROUP_HEADER
        }

        public Item(ItemType type) {
            this.mType = type;
        }
    }

    public RecommendationGridListAdapterPhone(UIContext context) {
        super(context);
    }

    public void bindView(View view, int position, Item item) {
        RefInfo refInfo;
        switch (item.mType) {
            case APP_ITEM:
                // The position counts header rows too, so the first app after one header gets
                // position 1.
                refInfo = new RefInfo(this.mRef, position);
                ((CommonAppItem) view).rebind(((AppItem) item).mAppInfo, refInfo);
                return;
            case GROUP_HEADER:
                ((TextView) view.findViewById(R.id.header_title)).setText(((GroupHeader) item).mLabel);
                return;
            default:
                return;
        }
    }

    public int getItemViewType(int position) {
        // APP_ITEM gives 0 and GROUP_HEADER gives 1, which stays below getViewTypeCount (2);
        // reordering the enum changes these values.
        return mData.get(position).mType.ordinal();
    }

    public int getViewTypeCount() {
        return Item.ItemType.values().length;
    }

    public boolean isEnabled(int position) {
        // Header rows report disabled, so only app rows are enabled.
        return mData.get(position).mType != Item.ItemType.GROUP_HEADER;
    }

    public View newView(Item item, ViewGroup parent) {
        switch (item.mType) {
            case APP_ITEM:
                return this.mInflater.inflate(R.layout.common_app_item, parent, false);
            case GROUP_HEADER:
                return this.mInflater.inflate(R.layout.list_common_header, parent, false);
            default:
                return null;
        }
    }

    public void setData(RecommendGridListResult data) {
        // A null result, a null app list or an empty app list all clear the adapter with null.
        if (data == null || data.getAppList() == null || data.getAppList().isEmpty()) {
            updateData(null);
            return;
        }
        ArrayList<Item> items = new ArrayList<>();
        String lastGroupId = "";
        for (AppInfo appInfo : data.getAppList()) {
            Map<String, String> appGroups = data.getAppGroups();
            // Without a group map or a group count, every app becomes a plain row with no headers.
            if (appGroups == null) {
                items.add(new AppItem(appInfo));
            } else {
                String groupId = (String) appGroups.get(appInfo.appId);
                Integer groupCount = data.getGroupCount();
                if (groupCount == null) {
                    items.add(new AppItem(appInfo));
                } else {
                    // Headers appear only when there is more than one group. A new header is added
                    // whenever an app's group differs from the last header's group, and its label
                    // is the group id itself. Example: groups A, A, B with count 2 give header A,
                    // app, app, header B, app. Apps of one group that are not adjacent get a
                    // repeated header.
                    if (groupCount.intValue() > 1 && !TextUtils.equals(lastGroupId, groupId)) {
                        items.add(new GroupHeader(groupId));
                        lastGroupId = groupId;
                    }
                    items.add(new AppItem(appInfo));
                }
            }
        }
        updateData(items);
    }

    public void setIsActionable(boolean newActionable) {
        this.mIsActionable = newActionable;
    }

    public void setRef(String ref) {
        this.mRef = ref;
    }
}
