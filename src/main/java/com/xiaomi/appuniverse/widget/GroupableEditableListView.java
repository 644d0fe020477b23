/*
 * Lets checking be vetoed per position: setItemChecked reaches the parent list only when
 * isItemCheckable agrees, using a filter set directly or taken from the adapter.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

public class GroupableEditableListView extends MarketEditableListView {
    private ItemCheckFilter mItemCheckFilter;

    public GroupableEditableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With no filter set, every position is checkable.
     */
    public boolean isItemCheckable(int position) {
        return mItemCheckFilter == null || mItemCheckFilter.isItemCheckable(position);
    }

    public void setItemCheckFilter(ItemCheckFilter itemCheckFilter) {
        mItemCheckFilter = itemCheckFilter;
    }

    public interface ItemCheckFilter {
        boolean isItemCheckable(int position);
    }

    @Override
    public void setItemChecked(int position, boolean value) {
        // A refused position is silently ignored, so its checked state stays as it was.
        if (isItemCheckable(position)) {
            super.setItemChecked(position, value);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // An adapter that implements ItemCheckFilter becomes the filter automatically; any other
        // adapter leaves an earlier filter in place.
        if (adapter instanceof ItemCheckFilter) {
            setItemCheckFilter((ItemCheckFilter) adapter);
        }
    }
}
