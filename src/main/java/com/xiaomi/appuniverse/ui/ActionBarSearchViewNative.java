/*
 * Provides a search bar that switches between a hint/history list and a results panel, using a
 * SearchViewControllerPhone for the edit text and a SearchHintController for suggestions. The
 * caller must supply the list and the panel through the two setters and then call initControllers;
 * query throws IllegalStateException until then. Typing shows the hint list, hides the panel and
 * loads history for the current text; a submit hides the list, shows the panel, records the
 * keyword in search history and notifies listeners. The constructor casts its context to
 * BaseActivity, so the view must be created inside one.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.SearchQuery;

public class ActionBarSearchViewNative extends ActionBarSearchView {

    private BaseActivity mActivity;
    private AbsListView mSearchHintList;
    private View mSearchListPanel;
    private SearchHintController mSearchHintController;
    private SearchViewControllerPhone mSearchViewController;
    /**
     * Holds a hint set before initControllers so that initControllers can apply it once the
     * controller exists.
     */
    private String mSearchHint;

    private SearchViewControllerBase.OnQueryTextListener mQueryTextListener = new SearchViewControllerBase.OnQueryTextListener() {
        @Override
        public boolean onQuerySubmit(SearchQuery searchQuery) {
            onSearchSubmit(searchQuery);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            loadHintOrHistory(s);
            // Unlike the H5 bar, the soft input is kept visible while the user types.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            notifySearchTextChanged(s);
            return true;
        }
    };

    public ActionBarSearchViewNative(Context context) {
        this(context, null);
    }

    public ActionBarSearchViewNative(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ActionBarSearchViewNative(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        // Throws ClassCastException when the context is not a BaseActivity.
        mActivity = (BaseActivity) context;
    }

    /**
     * INVISIBLE keeps the panel's space in the layout while the hint list covers it. Both views
     * must already be set, or this throws.
     */
    private void loadHintOrHistory(String s) {
        mSearchHintList.setVisibility(View.VISIBLE);
        mSearchListPanel.setVisibility(View.INVISIBLE);
        mSearchHintController.loadHistory(s);
    }

    public void initControllers() {
        // The action button closes the hosting activity with the appear/disappear transition.
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mActivity != null) {
                    mActivity.finish();
                    mActivity.overridePendingTransition(R.anim.appear, R.anim.disappear);
                }
            }
        });
        mSearchViewController = new SearchViewControllerPhone(mSearchEditText, mSearchHintList);
        mSearchViewController.setOnQueryTextListener(mQueryTextListener);
        mSearchHintController = new SearchHintController(mActivity);
        mSearchHintController.setSearchViewController(mSearchViewController);
        if (!TextUtils.isEmpty(mSearchHint)) {
            mSearchViewController.setDefaultKeyword(mSearchHint);
        }
        // Starts in the suggestion state with history for empty text.
        loadHintOrHistory("");
    }

    protected void onSearchSubmit(SearchQuery searchQuery) {
        mSearchHintList.setVisibility(View.GONE);
        mSearchListPanel.setVisibility(View.VISIBLE);
        // History is updated before listeners hear of the submit.
        SearchHintController.updateSearchHistory(searchQuery.getKeyword());
        notifySearchSubmit(searchQuery);
    }

    @Override
    public void query(SearchQuery searchQuery) {
        if (mSearchViewController == null) {
            throw new IllegalStateException("initControllers must be called before query");
        }
        mSearchViewController.search(searchQuery);
    }

    @Override
    public void reset() {
        // The text is cleared only when the edit text exists, but the hint list is shown with
        // empty-text history in either case.
        if (mSearchEditText != null) {
            showSoftInputMethod();
            mSearchEditText.setText("");
        }
        loadHintOrHistory("");
    }

    @Override
    public void setSearchHint(String hint) {
        mSearchHint = hint;
        // An empty hint is stored but not pushed to the controller.
        if (mSearchViewController != null && !TextUtils.isEmpty(mSearchHint)) {
            mSearchViewController.setDefaultKeyword(mSearchHint);
        }
    }

    public void setSearchHintListView(AbsListView searchHintList) {
        mSearchHintList = searchHintList;
    }

    public void setSearchListPannel(View searchListPanel) {
        mSearchListPanel = searchListPanel;
    }
}
