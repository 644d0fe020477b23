/*
 * Connects the hint list to its data and to the search box. loadHistory shows a non-empty query at
 * once as one suggestion row, creates the fragment-scoped SearchHintViewModel on first use and
 * asks it to fetch. Each LiveData result reaches onChanged and replaces the adapter's rows.
 * Hint-row actions come back through mHintActionListener, which either updates stored history and
 * the adapter or forwards a selection to the search view controller.
 */
package com.xiaomi.appuniverse.ui;

import android.text.TextUtils;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.xiaomi.appuniverse.model.SearchHistoryRecord;
import com.xiaomi.appuniverse.model.SearchQuery;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.viewmodels.SearchHintResult;
import com.xiaomi.appuniverse.viewmodels.SearchHintViewModel;

import java.util.ArrayList;

public class SearchHintController implements Observer<SearchHintResult> {

    private static final String TAG = "SearchHintController";

    protected SearchHintViewModel mSearchHintViewModel;

    private final BaseActivity mActivity;
    private final SearchHintAdapterBase<?> mSearchHintAdapter;

    private SearchViewControllerBase mSearchViewController;

    public SearchHintController(BaseActivity activity) {
        mActivity = activity;
        // mHintActionListener is already set here because field initializers run before the
        // constructor body.
        mSearchHintAdapter = new SearchHintAdapter(mActivity);
        mSearchHintAdapter.setOnHintActionListener(mHintActionListener);
    }

    private SearchHintAdapterBase.OnHintActionListener mHintActionListener = new SearchHintAdapterBase.OnHintActionListener() {
        @Override
        public void onDelete(String hint) {
            // getHints excludes the clear row; rebuilding as a history result makes setData append
            // it again after the remaining hints.
            SearchHistoryRecord.removeRecord(hint);
            ArrayList<String> hints = mSearchHintAdapter.getHints();
            hints.remove(hint);

            SearchHintResult result = new SearchHintResult();
            result.setHints(hints);
            result.setHistory(true);
            mSearchHintAdapter.setData(result);
        }

        @Override
        public void onSelect(String hint, String type) {
            // Empty hints are ignored. setSearchViewController must have been called before any
            // hint can be selected.
            if (!TextUtils.isEmpty(hint)) {
                mSearchViewController.search(new SearchQuery(hint, type));
            }
        }

        @Override
        public void onDelete() {
            SearchHistoryRecord.clear();
            mSearchHintAdapter.clearSearchHistory();
        }
    };

    public static void updateSearchHistory(final String keyword) {
        // The record write is handed to ThreadUtils.runInAsyncTask and is not done on the caller's
        // thread.
        ThreadUtils.runInAsyncTask(() ->
                SearchHistoryRecord.addRecord(keyword));
    }

    protected void initViewModel() {
        // Needs a current fragment whose view exists, because getViewLifecycleOwner throws before
        // the view is created; observation ends when that view is destroyed.
        mSearchHintViewModel = ViewModelProviders.of(mActivity.getCurrentFragment())
                .get(SearchHintViewModel.class);
        mSearchHintViewModel.getLiveData().observe(
                mActivity.getCurrentFragment().getViewLifecycleOwner(),
                this);
    }

    public void loadHistory(String query) {
        Log.d(TAG, "loadHistory - " + query);

        // An empty query skips the placeholder row but is still passed to the view model below.
        if (!TextUtils.isEmpty(query)) {
            SearchHintResult result = new SearchHintResult();
            result.setHistory(false);
            result.setHints(CollectionUtils.newArrayList(query));
            mSearchHintAdapter.setData(result);
        }

        if (mSearchHintViewModel == null) {
            initViewModel();
        }

        mSearchHintViewModel.setQuery(query);
        mSearchHintViewModel.fetchData();
    }

    public void setSearchViewController(SearchViewControllerBase searchViewController) {
        mSearchViewController = searchViewController;
        searchViewController.setSearchHintAdapter(mSearchHintAdapter);
    }

    @Override
    public void onChanged(SearchHintResult result) {
        mSearchHintAdapter.setData(result);
    }
}
