/*
 * Turns a SearchHintResult into a flat list of typed rows and builds and binds a view for each
 * row. setData is the single entry point: it caches the result, picks history or suggestion mode
 * and hands the rows to updateData. getHints reads back from those rows, and clearSearchHistory
 * rebuilds from the cached result. In history mode the rows run popular header, popular block,
 * history header, one row per hint, then a trailing clear-history row. Suggestion mode yields hint
 * rows only.
 */
package com.xiaomi.appuniverse.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.viewmodels.SearchHintResult;

import java.util.ArrayList;

public class SearchHintAdapter extends SearchHintAdapterBase<SearchHintAdapter.Item> {

    /**
     * Last result given to setData, possibly null; clearSearchHistory rebuilds from it.
     */
    private SearchHintResult mLastResult;

    public SearchHintAdapter(UIContext context) {
        super(context);
    }

    @Override
    public void clearSearchHistory() {
        if (mLastResult == null) {
            return;
        }

        // Edits a shallow clone, not mLastResult itself. With an empty hint list, setData drops
        // the history header, every hint row and the clear row, and keeps any popular group the
        // clone still carries.
        SearchHintResult result = mLastResult.shallowClone();
        result.setHints(CollectionUtils.newArrayList());
        setData(result);
    }

    @Override
    public ArrayList<String> getHints() {
        ArrayList<String> hints = CollectionUtils.newArrayList();
        // Only ITEM_HINT rows are collected, so headers and the popular block are skipped; e.g.
        // rows [header, popular, header, a, b, clear] give [a, b, clear] before the trim below.
        for (Item item : mData) {
            if (item.mType == Item.ItemType.ITEM_HINT) {
                ItemHint itemHint = (ItemHint) item;
                hints.add(itemHint.mHint);
            }
        }
        // In history mode the last hint row is the clear-history row, not a hint.
        if (mIsHistory && !hints.isEmpty()) {
            hints.remove(hints.size() - 1);
        }
        return hints;
    }

    @Override
    public int getItemViewType(int position) {
        // View types are enum ordinals, 0 to 2, matching getViewTypeCount, so a recycled view is
        // only reused for a row of the same kind.
        return mData.get(position).mType.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return Item.ItemType.values().length;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only hint rows are list-clickable; popular chips handle their own clicks inside
        // SearchPopularHintsView.
        Item item = mData.get(position);
        return item.mType == Item.ItemType.ITEM_HINT;
    }

    @Override
    public void setData(SearchHintResult result) {
        mLastResult = result;

        // A null result empties the list and leaves mIsHistory as it was; since mLastResult is now
        // null, a later clearSearchHistory does nothing.
        if (result == null) {
            super.updateData(null);
            return;
        }

        mIsHistory = result.isHistory();
        ArrayList<Item> newData = CollectionUtils.newArrayList();
        ArrayList<String> hints = result.getHints();

        if (mIsHistory) {
            ArrayList<String> populars = result.getPopularHints();
            if (populars != null && !populars.isEmpty()) {
                newData.add(new ItemGroupHeader(AppGlobals.getContext().getString(R.string.search_popular_hint_title)));
                newData.add(new ItemPopular(populars));
            }

            if (hints != null && !hints.isEmpty()) {
                newData.add(new ItemGroupHeader(AppGlobals.getContext().getString(R.string.search_history_title)));
            }
        }

        if (hints != null && !hints.isEmpty()) {
            for (String hint : hints) {
                newData.add(new ItemHint(hint));
            }

            // The clear row is appended last; getHints trims it, and SearchHintItem.rebind
            // recognises it by its position being count - 1.
            if (mIsHistory) {
                newData.add(new ItemHint(AppGlobals.getContext().getString(R.string.menu_clear_search_history)));
            }
        }

        super.updateData(newData);
    }

    @Override
    public void bindView(View view, int position, Item item) {
        switch (item.mType) {
            case ITEM_GROUP_HEADER:
                TextView label = view.findViewById(R.id.header_title);
                label.setText(((ItemGroupHeader)item).mLabel);
                break;
            case ITEM_HINT:
                SearchHintItem hintItem = (SearchHintItem) view;
                // Passing position and getCount lets the row tell whether it is the trailing clear
                // row.
                hintItem.rebind(((ItemHint) item).mHint, mIsHistory, position, getCount());
                break;
            case ITEM_HINT_POPULAR:
                SearchPopularHintsView populars = (SearchPopularHintsView) view;
                populars.updateData(((ItemPopular)item).mPopulars);
                break;
        }
    }

    @Override
    public View newView(Item item, ViewGroup viewGroup) {
        View view = null;
        switch (item.mType) {
            case ITEM_GROUP_HEADER:
                view = mInflater.inflate(R.layout.list_common_header, viewGroup, false);
                break;
            case ITEM_HINT:
                SearchHintItem hintItem = (SearchHintItem) mInflater.inflate(R.layout.hint_item, viewGroup, false);
                // The listener is attached once at inflation; recycled rows keep it and only get
                // new text and tag in rebind.
                hintItem.bind(mListener);
                view = hintItem;
                break;
            case ITEM_HINT_POPULAR:
                SearchPopularHintsView populars = (SearchPopularHintsView) mInflater.inflate(R.layout.search_popular_hint_container, viewGroup, false);
                // The gap is the spacing the flow layout puts between chips, both across a row and
                // between rows.
                populars.setGap(mContext.getResources().getDimensionPixelSize(
                                R.dimen.popular_hint_item_horizontal_padding));
                populars.setHintActionListener(mListener);
                view = populars;
                break;
        }
        return view;
    }

    /**
     * Row model: mType fixes the view type and which subclass bindView casts the row to.
     */
    protected static class Item {
        public enum ItemType {
            ITEM_GROUP_HEADER,
            ITEM_HINT,
            ITEM_HINT_POPULAR
        }

        public Item(ItemType mType) {
            this.mType = mType;
        }

        public ItemType mType;
    }

    protected static class ItemGroupHeader extends Item {
        public ItemGroupHeader(String label) {
            super(ItemType.ITEM_GROUP_HEADER);
            mLabel = label;
        }

        public String mLabel;
    }

    protected static class ItemHint extends Item {
        public ItemHint(String hint) {
            super(ItemType.ITEM_HINT);
            mHint = hint;
        }

        public String mHint;
    }

    protected static class ItemPopular extends Item {
        public ItemPopular(ArrayList<String> hints) {
            super(ItemType.ITEM_HINT_POPULAR);
            mPopulars = hints;
        }

        public ArrayList<String> mPopulars;
    }
}
