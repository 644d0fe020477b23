/*
 * Defines the item model for a grouped app list: group headers, app rows and a spacer footer. Each
 * item carries an ItemType that the adapter maps to a view type and to whether the row can be
 * clicked.
 */
package com.xiaomi.appuniverse.ui;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.widget.ArrayAdapter;

/**
 * <h1> 分组应用列表 </h1>
 */
public class GroupAppsAdapter extends ArrayAdapter<GroupAppsAdapter.Item> {

    public GroupAppsAdapter(UIContext uiContext) {
        super(uiContext);
    }

    @Override
    public View newView(Item item, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, int position, Item entry) {

    }

    public static class Item {
        ItemType mType;

        public Item(ItemType type) {
            mType = type;
        }
    }

    public enum ItemType {
        GROUP_HEADER,
        APP_ITEM,
        SPACE_FOOTER,
    }

    public static class GroupHeader extends Item {
        String mText;

        public GroupHeader(String title) {
            super(ItemType.GROUP_HEADER);
            mText = title;
        }
    }

    public static class AppItem extends Item {
        AppInfo mAppInfo;

        public AppItem(AppInfo appInfo) {
            super(ItemType.APP_ITEM);
            mAppInfo = appInfo;
        }
    }

    public static class ItemSpaceFooter extends Item {
        public ItemSpaceFooter() {
            super(ItemType.SPACE_FOOTER);
        }
    }

    @Override
    public int getViewTypeCount() {
        // One view type per ItemType. getItemViewType uses the constant's ordinal, giving values
        // from 0 to count-1, so reordering the enum renumbers the view types.
        return ItemType.values().length;
    }

    @Override
    public int getItemViewType(int i) {
        return mData.get(i).mType.ordinal();
    }

    @Override
    public boolean isEnabled(int position) {
        ItemType type = mData.get(position).mType;
        // Headers and the spacer footer are disabled, which leaves app rows as the only clickable
        // items.
        return type != ItemType.GROUP_HEADER && type != ItemType.SPACE_FOOTER;
    }
}
