/*
 * Base for search fragments that take the market type and name from the fragment arguments in
 * onActivityCreated. search records each non-null query in mCurrQuery before handing it to the
 * subclass's onSearch, so subclasses can read the current query later.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.SearchQuery;

public abstract class CommonSearchFragment extends RestoreIgnorableFragment implements
        SearchFragmentInterface {
    protected static final String TAG = "SearchFragment";

    protected String mMarketType;
    protected String mMarketName;

    protected SearchQuery mCurrQuery;

    @Override
    public RefInfo getFragmentRefInfo() {
       return new RefInfo(getPageRef(), -1);
    }

    abstract void onSearch(SearchQuery query);

    @Override
    public void onSearchTextChanged(String text) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments both market fields stay null.
        if (bundle != null) {
            mMarketType = bundle.getString("searchMarketType");
            mMarketName = bundle.getString("searchMarketName");
        }
    }

    @Override
    public final void search(SearchQuery query) {
        // A null query is dropped, so mCurrQuery keeps the previous query and onSearch is not
        // called.
        if (query == null) {
            return;
        }
        mCurrQuery = query;
        onSearch(query);
    }

    @Override
    public BaseFragment getCurrentFragment() {
        return this;
    }
}
