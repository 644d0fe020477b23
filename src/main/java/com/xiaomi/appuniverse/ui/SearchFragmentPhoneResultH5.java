/*
 * Shows search results in a single web view from the search_result_h5 layout. onCreateView finds
 * the web view, and onActivityCreated loads the resolved local search page into it. Each onSearch
 * passes the query with the base class's market type and name to that page.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.model.SearchQuery;

public class SearchFragmentPhoneResultH5 extends SearchFragmentPhoneBase {
    protected SearchWebView mSearchWebView;

    /**
     * Resolved through WebResourceManager before loading in onActivityCreated.
     */
    private String mSearchResultUrl = "file://search.html";

    @Override
    protected int getLayoutId() {
        return R.layout.search_result_h5;
    }

    @Override
    public View getSearchResultPanel() {
        return mSearchWebView;
    }

    @Override
    public void handleOnDestroy() {
        // The web view is destroyed before the base class teardown runs.
        mSearchWebView.destroy();
        super.handleOnDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSearchWebView.loadUrl(WebResourceManager.getManager().getResolvedUrl(mSearchResultUrl));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mSearchWebView = (SearchWebView) view.findViewById(R.id.search_webview);
        return view;
    }

    @Override
    public void onSearch(SearchQuery query) {
        mSearchWebView.search(query, mMarketType, mMarketName);
    }
}
