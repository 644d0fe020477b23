/*
 * Shows search results as a native list fed by SearchViewModel's LiveData, with this fragment as
 * the observer. onCreateView finds the list, the loading view and the no-result view, and
 * onActivityCreated attaches the adapter and the footer pager. The first onSearch creates the view
 * model, which fetches at once. Later searches reset the query and reload. onChanged switches
 * between the list and the no-result view and keeps a tip header above the list.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.SearchQuery;
import com.xiaomi.appuniverse.viewmodels.SearchResult;
import com.xiaomi.appuniverse.viewmodels.SearchViewModel;
import com.xiaomi.appuniverse.widget.Refreshable;
import com.xiaomi.appuniverse.widget.SearchTipView;

import java.util.ArrayList;

public class SearchFragmentPhoneNative extends SearchFragmentPhoneBase implements Observer<SearchResult>, Refreshable {
    private View mSearchListPanel;
    protected ListView mSearchListView;

    private SearchAppsAdapter mAdapter;
    protected boolean mIsReachedBottom = false;


    private SearchTipView mSearchResultTipView;

    private EmptyLoadingView mLoadingView;
    private NoSearchResultView mNoSearchResultView;

    private SearchViewModel mSearchViewModel;
    /**
     * Footer paging helper: it is attached to the list in onActivityCreated and given the view
     * model as its loader in initViewModel.
     */
    private final FooterLoaderPager mPager = new FooterLoaderPager();

    /**
     * Latest non-null result, cleared at the start of each search; addSearchResultTipHeader reads
     * its tip.
     */
    private SearchResult mSearchResult; // cache

    @Override
    protected int getLayoutId() {
        return R.layout.search_native;
    }

    @Override
    public View getSearchResultPanel() {
        return mSearchListPanel;
    }

    @Override
    public void handleOnDestroy() {
        super.handleOnDestroy();
    }

    /**
     * Must run after onCreateView because it uses mLoadingView. Observing with the view lifecycle
     * owner stops delivery once the view is destroyed. fetchData comes last so the query, market
     * type and progress notifier are set before the first fetch.
     */
    protected void initViewModel() {
        mSearchViewModel = ViewModelProviders
                .of(this)
                .get(SearchViewModel.class);
        mSearchViewModel.getLiveData().observe(getViewLifecycleOwner(), this);
        mSearchViewModel.setUIContext(this);
        mSearchViewModel.setQuery(mCurrQuery);
        mSearchViewModel.setMarketType(mMarketType);
        mSearchViewModel.setProgressNotifiable(mLoadingView.mNotifiable);
        mPager.setLoader(mSearchViewModel);
        mSearchViewModel.fetchData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The empty-state text is the generic no-app string for the main market, or the
        // third-market message naming mMarketName otherwise.
        mLoadingView.getArgs()
                .setRefreshable(this)
                .setSuccessText(TextUtils.isEmpty(mMarketType) ? getString(R.string.no_app)
                        : getString(R.string.no_search_result_for_third_market, mMarketName));

        mAdapter = new SearchAppsAdapter(context(), mMarketType);

        mSearchListView.setAdapter(mAdapter);
        // The adapter also receives the list's recycled views.
        mSearchListView.setRecyclerListener(mAdapter);
        mPager.attachToListView(mSearchListView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base class may return no view, and then there is nothing to look up.
        if(view == null){
            return null;
        }

        mSearchListPanel = view.findViewById(R.id.search_list_panel);
        mSearchListView = (ListView) view.findViewById(R.id.search_list);
        mLoadingView = view.findViewById(R.id.search_loading_view);
        mNoSearchResultView = (NoSearchResultView) view.findViewById(R.id.no_search_result_view);

        return view;
    }

    /**
     * Needs the adapter from onActivityCreated. The view model gets mCurrQuery from the base
     * class, while the passed query only supplies the ref for the adapter. Old data, the no-result
     * view and the tip header are cleared before any new result arrives.
     */
    @Override
    public void onSearch(SearchQuery query) {
        mAdapter.setData(null);
        mAdapter.setSearchFrom(query.getRef());
        mNoSearchResultView.setVisibility(View.GONE);
        removeSearchResultTipHeader();
        mSearchResult = null;

        if (mSearchViewModel == null) {
            initViewModel();
        } else {
            mSearchViewModel.setQuery(mCurrQuery);
            // The previous keyword's result is not this one's: without a match, the page stays empty.
            mSearchViewModel.setMResult(null);
            mSearchViewModel.reload(false);
        }
    }

    /**
     * Retry callback set on the loading view in onActivityCreated; it refetches with the current
     * query.
     */
    @Override
    public void refreshData() {
        mIsReachedBottom = false;
        mSearchViewModel.fetchData();
    }

    /**
     * A null result only clears the list. An empty or missing app list shows the no-result view
     * with the supported markets. The result's own tip is used there only for the main market; any
     * other case gets the fixed no-result text.
     */
    @Override
    public void onChanged(SearchResult data) {
        if (data == null) {
            mAdapter.setData(null);
            return;
        }
        mSearchResult = data;
        ArrayList<AppInfo> appList = mSearchResult.getAppList();
        if (appList == null || appList.isEmpty()) {
            mNoSearchResultView.setVisibility(View.VISIBLE);
            mNoSearchResultView.updateData(mSearchResult.getSupportMarketList());
            String tip = mSearchResult.getSearchResultTip();
            if(!TextUtils.isEmpty(tip) && TextUtils.isEmpty(mMarketType)){
                mNoSearchResultView.setTip(tip);
            }
            else {
                String noResultTip = TextUtils.isEmpty(mMarketType) ? getString(R.string.no_app)
                        : getString(R.string.no_search_result_for_third_market, mMarketName);
                mNoSearchResultView.setTip(noResultTip);
            }
        }
        else {
            mNoSearchResultView.setVisibility(View.GONE);
        }
        // The list is visible only when there is at least one app, so it and the no-result view
        // are never both shown.
        mSearchListView.setVisibility(appList != null && !appList.isEmpty() ? View.VISIBLE : View.GONE);
        addSearchResultTipHeader();
        mAdapter.setData(mSearchResult);
    }

    /**
     * The header is created once per search, and later results only update its text. Its image is
     * tip_face for the main market and warn for a third market.
     */
    private void addSearchResultTipHeader() {
        if (mSearchResult == null) {
            return;
        }
        if (!TextUtils.isEmpty(mSearchResult.getSearchResultTip())) {
            if (mSearchResultTipView == null) {
                mSearchResultTipView = new SearchTipView(getActivity());
                // ListView wraps its adapter to include header rows, so the adapter is cleared
                // before adding the header and set again after it.
                mSearchListView.setAdapter(null);
                mSearchResultTipView.setImageRes(TextUtils.isEmpty(mMarketType) ? R.drawable.tip_face : R.drawable.warn);
                mSearchListView.addHeaderView(mSearchResultTipView, null, false);
                mSearchListView.setAdapter(mAdapter);
            }
            mSearchResultTipView.setTip(mSearchResult.getSearchResultTip());

        }
    }

    /**
     * Runs on each new search, so a tip from the previous keyword never stays above new results.
     */
    private void removeSearchResultTipHeader() {
        if (mSearchResultTipView != null) {
            mSearchListView.removeHeaderView(mSearchResultTipView);
            mSearchResultTipView = null;
        }
    }

}
