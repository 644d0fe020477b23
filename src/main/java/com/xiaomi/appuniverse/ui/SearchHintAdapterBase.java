/*
 * Common base for search-hint adapters. It holds the action listener handed to row views and the
 * history flag that subclasses set in setData and read when binding. Each getFilter call returns a
 * new filter whose filtering yields null and publishes nothing, so rows change only through
 * setData.
 */
package com.xiaomi.appuniverse.ui;

import android.widget.Filter;
import android.widget.Filterable;

import com.xiaomi.appuniverse.viewmodels.SearchHintResult;
import com.xiaomi.appuniverse.widget.ArrayAdapter;

import java.util.ArrayList;

public abstract class SearchHintAdapterBase<T> extends ArrayAdapter<T> implements Filterable {

    /**
     * Row callbacks: onDelete with a hint removes one record, onSelect passes a hint and its
     * source type, and onDelete without arguments clears all history.
     */
    public interface OnHintActionListener {
        void onDelete(String hint);
        void onSelect(String hint, String type);
        void onDelete();
    }

    static class SearchHintFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            return null;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        }
    }

    protected OnHintActionListener mListener;

    protected boolean mIsHistory = false;

    public SearchHintAdapterBase(UIContext context) {
        super(context);
    }

    @Override
    public Filter getFilter() {
        return new SearchHintFilter();
    }

    public abstract void clearSearchHistory();

    public abstract ArrayList<String> getHints();

    public void setOnHintActionListener(OnHintActionListener listener) {
        mListener = listener;
    }

    public abstract void setData(SearchHintResult result);

}
