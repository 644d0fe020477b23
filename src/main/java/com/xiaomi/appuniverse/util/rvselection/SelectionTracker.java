package com.xiaomi.appuniverse.util.rvselection;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Keeps which adapter positions of a list are selected. Each change redraws the item and is told
 * to the observers; a SelectionPredicate can limit what may be selected.
 */
public class SelectionTracker {
    private final String mId;
    private final RecyclerView.Adapter<?> mAdapter;
    private final TreeSet<Integer> mSelected = new TreeSet<>();
    private final List<ItemStateChangedObserver> mObservers = new ArrayList<>();
    private SelectionPredicate mPredicate;

    private SelectionTracker(String id, RecyclerView.Adapter<?> adapter) {
        mId = id;
        mAdapter = adapter;
    }

    public static class Builder {
        private final String mId;
        private final RecyclerView.Adapter<?> mAdapter;

        /**
         * id names the tracker in the log; the adapter is the one whose positions are tracked.
         */
        public Builder(String id, RecyclerView.Adapter<?> adapter) {
            mId = id;
            mAdapter = adapter;
        }

        public SelectionTracker build() {
            return new SelectionTracker(mId, mAdapter);
        }
    }

    public void setSelectionPredicate(SelectionPredicate predicate) {
        mPredicate = predicate;
    }

    /**
     * An observer added twice is told once.
     */
    public void addItemStateChangedObserver(ItemStateChangedObserver observer) {
        if (observer != null && !mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public boolean isSelected(int position) {
        return mSelected.contains(position);
    }

    public int getSelectionSize() {
        return mSelected.size();
    }

    /**
     * Selects the item unless the predicate refuses it or the limit is reached. Without multiple
     * selection the item selected before is deselected first. Returns whether it is selected now.
     */
    public boolean select(int position) {
        if (position < 0 || position >= mAdapter.getItemCount()) {
            return false;
        }
        if (mSelected.contains(position)) {
            return true;
        }
        if (mPredicate != null) {
            if (!mPredicate.canSetState(position, true)) {
                return false;
            }
            if (!mPredicate.canSelectMultiple()) {
                clearSelection();
            }
            int max = mPredicate.maxSelectCount();
            if (max >= 0 && mSelected.size() >= max) {
                return false;
            }
        }
        mSelected.add(position);
        onStateChanged(position, true);
        return true;
    }

    public boolean deselect(int position) {
        if (!mSelected.contains(position)) {
            return false;
        }
        if (mPredicate != null && !mPredicate.canSetState(position, false)) {
            return false;
        }
        mSelected.remove(position);
        onStateChanged(position, false);
        return true;
    }

    public void selectOrDeselect(int position) {
        if (isSelected(position)) {
            deselect(position);
        } else {
            select(position);
        }
    }

    /**
     * Selects every item the predicate allows, up to the limit.
     */
    public void selectAll() {
        for (int position = 0; position < mAdapter.getItemCount(); position++) {
            if (!isSelected(position) && isSelectable(position)) {
                select(position);
            }
        }
    }

    public void deselectAll() {
        for (Integer position : new ArrayList<>(mSelected)) {
            deselect(position);
        }
    }

    /**
     * Deselects everything, whatever the predicate says.
     */
    public void clearSelection() {
        for (Integer position : new ArrayList<>(mSelected)) {
            mSelected.remove(position);
            onStateChanged(position, false);
        }
    }

    /**
     * True when at least one item can be selected and every item that can be is.
     */
    public boolean isAllSelected() {
        boolean anySelectable = false;
        for (int position = 0; position < mAdapter.getItemCount(); position++) {
            if (isSelectable(position)) {
                anySelectable = true;
                if (!isSelected(position)) {
                    return false;
                }
            }
        }
        return anySelectable;
    }

    private boolean isSelectable(int position) {
        return mPredicate == null || mPredicate.canSetState(position, true);
    }

    private void onStateChanged(int position, boolean selected) {
        mAdapter.notifyItemChanged(position);
        for (ItemStateChangedObserver observer : new ArrayList<>(mObservers)) {
            observer.onItemStateChanged(position, selected);
        }
    }

    @Override
    public String toString() {
        return mId + mSelected;
    }
}
