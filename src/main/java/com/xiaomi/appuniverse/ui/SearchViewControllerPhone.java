/*
 * Phone variant that shows suggestions in a separate list view given at construction; when that
 * list view is null, setting an adapter does nothing.
 */
package com.xiaomi.appuniverse.ui;

import android.widget.AbsListView;

import com.xiaomi.appuniverse.widget.ClearableAutoCompleteTextView;

public class SearchViewControllerPhone extends SearchViewControllerBase {
    private AbsListView mSearchHintListView;

    public SearchViewControllerPhone(ClearableAutoCompleteTextView editText, AbsListView listView) {
        super(editText);
        mSearchHintListView = listView;
    }

    @Override
    protected void setSearchHintAdapter(SearchHintAdapterBase<?> adapter) {
        if (mSearchHintListView != null) {
            mSearchHintListView.setAdapter(adapter);
        }
    }
}
