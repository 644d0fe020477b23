package com.xiaomi.appuniverse.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.util.CollectionUtils;

import java.util.ArrayList;

/**
 * A simple adapter to display the items of an ArrayList. Subclasses create and bind
 * the item views through newView and bindView.
 */
public abstract class ArrayAdapter<T> extends BaseAdapter implements AbsListView.RecyclerListener {

    protected LayoutInflater mInflater;
    protected ArrayList<T> mData;
    protected boolean mDataValid;
    protected UIContext mContext;

    public ArrayAdapter(UIContext context) {
        mContext = context;
        mDataValid = false;
        mInflater = LayoutInflater.from(mContext.context());
    }

    public int getCount() {
        // With no valid data the list reports no items, even if an old list is still held.
        if (mDataValid && mData != null) {
            return mData.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns a copy, so changing it does not affect the adapter. The result is empty, not null,
     * when no data is held.
     */
    public ArrayList<T> getData() {
        ArrayList<T> copy = CollectionUtils.newArrayList();
        if (mData != null) {
            copy.addAll(mData);
        }
        return copy;
    }

    public Object getItem(int position) {
        if (mDataValid && mData != null) {
            return mData.get(position);
        } else {
            return null;
        }
    }

    public long getItemId(int position) {
        if (mDataValid && mData != null) {
            // IDs are positions, so an item's ID changes whenever the list changes.
            return position;
        } else {
            return 0;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The list view should only ask for views while getCount is above 0. Reaching this point
        // without valid data is a caller error.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the data is valid");
        }
        if (position >= 0 && position < mData.size()) {
            T item = mData.get(position);
            View v;
            if (convertView == null) {
                v = newView(item, parent);
            } else {
                // Reused views are bound without a type check, so subclasses are expected to use
                // one view layout.
                v = convertView;
            }
            bindView(v, position, item);
            return v;
        } else {
            throw new IllegalStateException("couldn't get view at this position " + position);
        }
    }

    /**
     * Create new view of item if convertView is null.
     * @param item Item to create view.
     * @param parent The parent that this view will eventually be attached to
     * @return Return new view to display item.
     */
    public abstract View newView(T item, ViewGroup parent);


    /**
     * Bind the position'th's item to the passed in view.
     *
     * @param view View to bind the item to.
     * @param position The position of the item in the data set.
     * @param item The item to bind to the view.
     */
    public abstract void bindView(View view, int position, T item);

    /**
     * Forward the scrap heap notification to the view if it listens for it.
     * @param v The view moved into the scrap heap.
     */
    public void onMovedToScrapHeap(View v) {
        if (v instanceof AbsListView.RecyclerListener) {
            ((AbsListView.RecyclerListener) v).onMovedToScrapHeap(v);
        }
    }

    /**
     * Update adapter data with new data.
     * @param data New updated data.
     */
    public void updateData(ArrayList<T> data) {
        if (data != null) {
            mDataValid = true;
            // The list is kept by reference, not copied. Later changes to it show up only after
            // another notify.
            mData = data;
            notifyDataSetChanged();
        } else {
            // A null list empties the adapter and tells observers the data set is gone, rather
            // than changed.
            mDataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetInvalidated();
        }
    }
}
