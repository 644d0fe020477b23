/*
 * Base list adapter that shows local apps as a flat list of rows: group headers, app rows and a
 * spacer footer. Subclasses turn the raw LocalAppInfo list into ordered rows in createSortedList,
 * and setData passes that result to updateData. Each row's ItemType ordinal is its view type, so
 * newView inflates one layout per type and bindView refills a recycled view of the same type.
 * Header rows are neither enabled nor checkable, so in the editable list they ignore taps and
 * checking.
 */
package com.xiaomi.appuniverse.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.widget.ArrayAdapter;
import com.xiaomi.appuniverse.widget.GroupableEditableListView;

import java.util.ArrayList;

public abstract class BaseLocalAppsAdapter extends ArrayAdapter<BaseLocalAppsAdapter.Item>
        implements AbsListView.RecyclerListener, GroupableEditableListView.ItemCheckFilter {

    public static final String TAG = "LocalAppsAdapterWithoutButton";
    protected static final int TEXT_HIGHLIGHT_COLOR = R.color.primary_text_light;

    public BaseLocalAppsAdapter(UIContext uc) {
        super(uc);
    }

    /**
     * Returns only the app rows, in list order, skipping headers and footers; with no data set,
     * the result is an empty list rather than null.
     */
    public ArrayList<LocalAppInfo> getAppItems() {
        ArrayList<LocalAppInfo> result = new ArrayList<>();
        if (mData != null) {
            for (Item item : mData) {
                if (item.mType == ItemType.APP_ITEM) {
                    result.add(((AppItem) item).mLocalAppInfo);
                }
            }
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // Ordinals run 0 to 2, matching the 3 returned by getViewTypeCount; adding an enum
        // constant changes both values together.
        return mData.get(position).mType.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ItemType.values().length;
    }

    @Override
    public boolean isEnabled(int position) {
        return mData.get(position).mType != ItemType.GROUP_HEADER;
    }

    @Override
    public boolean isItemCheckable(int position) {
        return mData.get(position).mType != ItemType.GROUP_HEADER;
    }

    public void setData(ArrayList<LocalAppInfo> data) {
        ArrayList<Item> sortedList = createSortedList(data);
        updateData(sortedList);
    }

    @Override
    public void bindView(View view, int position, Item item) {
        switch (item.mType) {
            case APP_ITEM:
                // The recycled view is a LocalAppItem because it has the same view type as the one
                // built in newView, so rebind is used instead of the bind call newView makes.
                LocalAppInfo app = ((AppItem) item).mLocalAppInfo;
                ((LocalAppItem) view).rebind(app);
                break;
            // The footer has no per-item content; its look is set once when it is inflated.
            case SPACE_FOOTER:
                break;
            case GROUP_HEADER:
                TextView title = view.findViewById(R.id.header_title);
                title.setText(((GroupHeader) item).mText);
                break;
        }
    }


    @Override
    public View newView(Item item, ViewGroup parent) {
        View view = null;
        switch (item.mType) {
            case APP_ITEM:
                // The cast needs the root of the layout from getLayoutId to be a LocalAppItem, so
                // a subclass that overrides getLayoutId must keep that root.
                LocalAppItem appItem = (LocalAppItem) mInflater.inflate(getLayoutId(), parent, false);
                LocalAppInfo app = ((AppItem) item).mLocalAppInfo;
                appItem.bind(app);
                view = appItem;
                break;
            case SPACE_FOOTER:
                view = mInflater.inflate(R.layout.space_footer, parent, false);
                DarkUtils.adaptDarkBackground(view);
                break;
            case GROUP_HEADER:
                view = mInflater.inflate(R.layout.list_common_header, parent, false);
                break;
        }
        return view;
    }

    /**
     * Subclasses return the full row list: headers, app rows and any footer, in display order.
     * This list becomes the adapter data unchanged.
     */
    protected abstract ArrayList<Item> createSortedList(ArrayList<LocalAppInfo> aps);

    public int getLayoutId() {
        return R.layout.local_app_item;
    }

    public static class Item {
        public ItemType mType;

        public Item(ItemType type) {
            mType = type;
        }
    }

    public static class AppItem extends Item {
        public LocalAppInfo mLocalAppInfo;

        public AppItem(LocalAppInfo appInfo) {
            super(ItemType.APP_ITEM);
            this.mLocalAppInfo = appInfo;
        }
    }

    protected static class ItemSpaceFooter extends Item {

        public ItemSpaceFooter() {
            super(ItemType.SPACE_FOOTER);
        }
    }

    public static class GroupHeader extends Item {
        public String mText;

        public GroupHeader(String text) {
            super(ItemType.GROUP_HEADER);
            this.mText = text;
        }
    }


    /**
     * Declaration order sets the ordinals used as view type ids, so reordering the constants
     * changes which id each row type gets.
     */
    public enum ItemType {
        GROUP_HEADER,
        APP_ITEM,
        SPACE_FOOTER
    }
}
