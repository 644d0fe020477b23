/*
 * Builds the row list for the update history screen. setData turns the stored update records into
 * typed Items: date headers with icon dividers between records, or, when collapsed, only the first
 * record plus a collapse row. It then appends a header and rows for each non-empty recommendation
 * group. Each Item's ItemType ordinal is its view type; newView inflates a layout for that type
 * and bindView fills it. Clicking the collapse row calls setCollapsed(false), which rebuilds the
 * list expanded from the adapter's own copy of the records.
 */
package com.xiaomi.appuniverse.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RecommendAppInfo;
import com.xiaomi.appuniverse.model.RecommendGroupInfo;
import com.xiaomi.appuniverse.model.UpdateDownloadRecord;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.widget.ArrayAdapter;
import com.xiaomi.appuniverse.widget.CollapseUpdateView;
import com.xiaomi.appuniverse.widget.MarketImageView;

import java.util.ArrayList;
import java.util.List;

public class UpdateHistoryAdapterPhone extends ArrayAdapter<UpdateHistoryAdapterPhone.Item> {
    private static final String REF = "upgrade";
    /**
     * Holds the empty-result view most recently bound, replaced on each bind of an EMPTY_RESULT
     * row.
     */
    private AdaptiveEmptyResultView mEmptyResultView;
    private final int MAX_SHOWN_APP_SIZE_WHEN_COLLAPSE = 1;
    /**
     * How many hidden-app icons the collapse row shows: 3 in big-font mode, otherwise 4. It is
     * fixed when the adapter is created.
     */
    private final int MAX_SHOWN_COLLAPSE_APP_ICON_SIZE = MarketUtils.isBigFontMode() ? 3 : 4;
    protected List<RecommendGroupInfo> mRecommendGroups;
    private List<UpdateDownloadRecord> mUpdateRecords;
    /**
     * Collapsing applies only when this is true and mForceExpanded is false; mForceExpanded
     * changes only through setCollapsed.
     */
    private boolean mCollapseRequired;
    private boolean mForceExpanded;

    protected static class IconDivider extends Item {
        public IconDivider() {
            super(Item.ItemType.ICON_DIVIDER);
        }
    }

    protected static class Item {
        public ItemType mType;

        /**
         * Ordinals double as view type ids, so reordering these constants changes the ids, and
         * getViewTypeCount returns 9.
         */
        public enum ItemType {
            APP,
            RECOMMENDED_APP,
            UPDATE_COLLAPSE,
            EMPTY_RESULT,
            GROUP_HEADER,
            DIVIDER,
            SECONDARY_DIVIDER,
            GROUP_DIVIDER,
            ICON_DIVIDER
        }

        public Item(ItemType type) {
            this.mType = type;
        }
    }

    protected static class ItemApp extends Item {
        public UpdateDownloadRecord mUpdateRecord;

        public ItemApp(UpdateDownloadRecord record) {
            super(ItemType.APP);
            this.mUpdateRecord = record;
        }
    }

    protected static class ItemCollapse extends Item {
        public ItemCollapse() {
            super(ItemType.UPDATE_COLLAPSE);
        }
    }

    protected static class ItemDivider extends Item {
        public ItemDivider() {
            super(ItemType.DIVIDER);
        }
    }

    protected static class ItemEmptyResult extends Item {
        public ItemEmptyResult() {
            super(ItemType.EMPTY_RESULT);
        }
    }

    protected static class ItemGroupDivider extends Item {
        public ItemGroupDivider() {
            super(ItemType.GROUP_DIVIDER);
        }
    }

    protected static class ItemGroupHeader extends Item {
        public String mLabel;

        public ItemGroupHeader(String label) {
            super(ItemType.GROUP_HEADER);
            this.mLabel = label;
        }
    }

    /**
     * groupIndex and itemIndex are passed to the recommendation's tracking as position and index
     * in bindView.
     */
    protected static class ItemRecommendedApp extends Item {
        public int groupIndex = 0;
        public int itemIndex = 0;
        public RecommendAppInfo recommendAppInfo;

        public ItemRecommendedApp(RecommendAppInfo info, int gIndex, int index) {
            super(ItemType.RECOMMENDED_APP);
            this.recommendAppInfo = info;
            this.groupIndex = gIndex;
            this.itemIndex = index;
        }
    }

    protected static class ItemSecondaryDivider extends Item {
        public ItemSecondaryDivider() {
            super(ItemType.SECONDARY_DIVIDER);
        }
    }

    public UpdateHistoryAdapterPhone(UIContext context) {
        super(context);
        this.mUpdateRecords = new ArrayList();
        this.mRecommendGroups = new ArrayList();
        this.mCollapseRequired = false;
        this.mForceExpanded = false;
    }

    public int getItemViewType(int position) {
        return this.mData.get(position).mType.ordinal();
    }

    public int getViewTypeCount() {
        return Item.ItemType.values().length;
    }

    /**
     * Headers and three of the divider types cannot be clicked; ICON_DIVIDER, app rows, the
     * collapse row and the empty row all report enabled.
     */
    public boolean isEnabled(int position) {
        Item item = this.mData.get(position);
        Item.ItemType type = item.mType;
        return type != Item.ItemType.GROUP_HEADER && type != Item.ItemType.DIVIDER
                && type != Item.ItemType.GROUP_DIVIDER && type != Item.ItemType.SECONDARY_DIVIDER;
    }

    public void setCollapseRequired(boolean required) {
        this.mCollapseRequired = required;
    }

    /**
     * Does nothing when the requested state already holds, which avoids a rebuild; otherwise it
     * rebuilds the rows from the stored records.
     */
    public void setCollapsed(boolean collapsed) {
        if (this.mForceExpanded == (!collapsed)) {
            return;
        }
        this.mForceExpanded = !collapsed;
        setData(this.mUpdateRecords);
    }

    /**
     * The clear is skipped when data is the stored list itself, as in the calls from setCollapsed
     * and setListRecommends, because clearing it first would empty the source before addAll. Null
     * simply leaves the stored list empty.
     */
    public void setData(List<UpdateDownloadRecord> data) {
        List<UpdateDownloadRecord> list = this.mUpdateRecords;
        if (data != list) {
            list.clear();
            if (data != null) {
                this.mUpdateRecords.addAll(data);
            }
        }
        ArrayList items = new ArrayList();
        // With no records, only the empty row comes first; the loop below adds nothing and
        // recommendations still follow.
        if (this.mUpdateRecords.isEmpty()) {
            items.add(new ItemEmptyResult());
        }
        // For example, with collapse required and 5 records the rows are one header, the first
        // record and the collapse row. With a single record, or after forcing the list open, every
        // record is listed.
        if (this.mForceExpanded || !this.mCollapseRequired || this.mUpdateRecords.size() <= 1) {
            // Starting from "" makes the first record always get a header. After that a header is
            // added only when the date differs from the previous record's date, so records that
            // share a date share a header only when they are adjacent.
            String lastDate = "";
            for (int i = 0; i < this.mUpdateRecords.size(); i++) {
                UpdateDownloadRecord updateDownloadRecord = this.mUpdateRecords.get(i);
                String dateStringWithYear = TextUtils.getDateStringWithYear(updateDownloadRecord.updateTime);
                if (!TextUtils.equals(lastDate, String.valueOf(dateStringWithYear))) {
                    lastDate = dateStringWithYear;
                    items.add(new ItemGroupHeader(lastDate));
                }
                items.add(new ItemApp(updateDownloadRecord));
                // Dividers go between records, never after the last one.
                if (i != this.mUpdateRecords.size() - 1) {
                    items.add(new IconDivider());
                }
            }
        } else {
            // collapsed: only the latest record followed by the collapse item
            UpdateDownloadRecord latestRecord = this.mUpdateRecords.get(0);
            items.add(new ItemGroupHeader(TextUtils.getDateStringWithYear(latestRecord.updateTime)));
            items.add(new ItemApp(latestRecord));
            items.add(new ItemCollapse());
        }
        // Groups with empty lists are skipped, but groupIndex still counts them, so tracked
        // positions match indexes into mRecommendGroups.
        for (int groupIndex = 0; groupIndex < this.mRecommendGroups.size(); groupIndex++) {
            RecommendGroupInfo recommendGroupInfo = this.mRecommendGroups.get(groupIndex);
            if (recommendGroupInfo.recommendedApplist.size() > 0) {
                items.add(new ItemGroupHeader(recommendGroupInfo.title));
                for (int itemIndex = 0; itemIndex < recommendGroupInfo.recommendedApplist.size(); itemIndex++) {
                    items.add(new ItemRecommendedApp(recommendGroupInfo.recommendedApplist.get(itemIndex), groupIndex, itemIndex));
                }
            }
        }
        updateData(items);
    }

    public void setListRecommends(List<RecommendGroupInfo> appList) {
        this.mRecommendGroups = appList;
        setData(this.mUpdateRecords);
    }

    /**
     * Dispatches on the item type, and each branch casts the recycled view to the class inflated
     * for that type in newView.
     */
    public void bindView(View view, int position, Item item) {
        int ordinal = item.mType.ordinal();
        if (ordinal == Item.ItemType.GROUP_HEADER.ordinal()) {
            ((TextView) view.findViewById(R.id.header_title)).setText(((ItemGroupHeader) item).mLabel);
        } else if (ordinal == Item.ItemType.APP.ordinal()) {
            ((UpdateHistoryItem) view).rebind(((ItemApp) item).mUpdateRecord, true);
        } else if (ordinal == Item.ItemType.RECOMMENDED_APP.ordinal()) {
            ItemRecommendedApp itemRecommendedApp = (ItemRecommendedApp) item;
            // Tags the recommendation for tracking with ref "upgrade", the group index as position
            // and the item index, then binds it with exposure and click tracking on.
            itemRecommendedApp.recommendAppInfo.init(this.mContext).setRef(REF).setPos(String.valueOf(itemRecommendedApp.groupIndex)).setIndex(itemRecommendedApp.itemIndex);
            CommonAppItem commonAppItem = (CommonAppItem) view;
            commonAppItem.setTrackExposureAndClick(true);
            commonAppItem.rebind(itemRecommendedApp.recommendAppInfo);
        } else if (ordinal == Item.ItemType.UPDATE_COLLAPSE.ordinal()) {
            CollapseUpdateView collapseUpdateView = (CollapseUpdateView) view;
            ArrayList hiddenAppInfos = new ArrayList();
            // Walks the records after the first one, up to the icon limit. With a limit of 4 and
            // 10 records it reads indexes 1 to 4; with 3 records it reads 1 and 2. Records without
            // an AppInfo are skipped, so fewer icons may show.
            for (int index = 1; index < this.MAX_SHOWN_COLLAPSE_APP_ICON_SIZE + 1 && index < this.mUpdateRecords.size(); index++) {
                AppInfo appInfo = AppInfo.get(this.mUpdateRecords.get(index).appId);
                if (appInfo != null) {
                    hiddenAppInfos.add(appInfo);
                }
            }
            collapseUpdateView.updateData(hiddenAppInfos, this.mContext.getString(R.string.collapse_update_history_hint));
        } else if (ordinal == Item.ItemType.EMPTY_RESULT.ordinal()) {
            // Counts one per group plus one per recommended app. For example, two groups with 3
            // and 0 apps give 2 + 3 = 5, and that count goes to rebindSize.
            int size = this.mRecommendGroups.size();
            for (RecommendGroupInfo recommendGroupInfo : this.mRecommendGroups) {
                size += recommendGroupInfo.recommendedApplist.size();
            }
            this.mEmptyResultView = (AdaptiveEmptyResultView) view;
            this.mEmptyResultView.setMinRatio(0.8f);
            this.mEmptyResultView.rebindSize(size);
        }
    }

    /**
     * Returns null for a type with no branch here; every current ItemType has one.
     */
    public View newView(Item item, ViewGroup parent) {
        int ordinal = item.mType.ordinal();
        if (ordinal == Item.ItemType.GROUP_HEADER.ordinal()) {
            View headerView = this.mInflater.inflate(R.layout.list_common_header_card, parent, false);
            DarkUtils.adaptDarkBackground(headerView);
            return headerView;
        } else if (ordinal == Item.ItemType.APP.ordinal()) {
            return this.mInflater.inflate(R.layout.update_history_item, parent, false);
        } else {
            if (ordinal == Item.ItemType.RECOMMENDED_APP.ordinal()) {
                return this.mInflater.inflate(R.layout.common_app_item_card, parent, false);
            }
            if (ordinal == Item.ItemType.UPDATE_COLLAPSE.ordinal()) {
                View collapseView = this.mInflater.inflate(R.layout.collapse_update_apps_view, parent, false);
                // The listener is attached once at inflation; a recycled collapse view keeps it,
                // since it only calls back into this adapter.
                collapseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UpdateHistoryAdapterPhone.this.setCollapsed(false);
                    }
                });
                return collapseView;
            } else if (ordinal == Item.ItemType.EMPTY_RESULT.ordinal()) {
                AdaptiveEmptyResultView adaptiveEmptyResultView = (AdaptiveEmptyResultView) this.mInflater.inflate(R.layout.adaptive_empty_result_view, parent, false);
                ((TextView) adaptiveEmptyResultView.findViewById(R.id.text)).setText(R.string.no_update_records);
                ((MarketImageView) adaptiveEmptyResultView.findViewById(R.id.image)).setImageResource(R.drawable.no_update_history);
                adaptiveEmptyResultView.rebindAction(R.string.launch_home, null);
                DarkUtils.adaptDarkBackground(adaptiveEmptyResultView);
                return adaptiveEmptyResultView;
            } else if (ordinal == Item.ItemType.DIVIDER.ordinal()) {
                return this.mInflater.inflate(R.layout.divider_layout, parent, false);
            } else {
                if (ordinal == Item.ItemType.SECONDARY_DIVIDER.ordinal()) {
                    return this.mInflater.inflate(R.layout.card_secondary_divider, parent, false);
                }
                if (ordinal == Item.ItemType.GROUP_DIVIDER.ordinal()) {
                    return this.mInflater.inflate(R.layout.card_group_divider, parent, false);
                }
                if (ordinal != Item.ItemType.ICON_DIVIDER.ordinal()) {
                    return null;
                }
                View iconDividerView = this.mInflater.inflate(R.layout.divider_layout_icon, parent, false);
                DarkUtils.adaptDarkBackground(iconDividerView);
                return iconDividerView;
            }
        }
    }
}
