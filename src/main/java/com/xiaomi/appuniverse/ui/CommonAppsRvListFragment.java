/*
 * Abstract fragment that shows apps in a RecyclerView through a CommonAppsRvAdapter, with a
 * BaseAppListViewModel supplied by subclasses. Setup follows the lifecycle: onCreate reads the
 * category id, onCreateView inflates the layout and finds its views, and onActivityCreated sets
 * the adapter and layout manager, then calls loadData. The first loadData creates the view model,
 * configures it and fetches; later calls re-attach notifier, ref and pager loader and reload the
 * current page. Paging is handed to the adapter through setPagerLoader, and loaded results arrive
 * in onChanged, which passes them to the adapter.
 */
package com.xiaomi.appuniverse.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment;
import com.xiaomi.appuniverse.data.ProgressNotifiable;
import com.xiaomi.appuniverse.data.ShallowCloneable;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.viewmodels.BaseAppListResult;
import com.xiaomi.appuniverse.viewmodels.BaseAppListViewModel;
import com.xiaomi.appuniverse.widget.BottomResultView;
import com.xiaomi.appuniverse.widget.Refreshable;

public abstract class CommonAppsRvListFragment extends NativeBaseFragment
    implements Observer<ShallowCloneable>, Refreshable {

    public static final String TAG = "CommonAppsListFragment";

    protected View mRootView;
    protected RecyclerView mRecyclerView;
    protected CommonAppsRvAdapter mAdapter;
    protected EmptyLoadingView mLoadingView;
    protected BottomResultView mBottomResultView;

    protected BaseAppListViewModel mAppListViewModel;
    protected String mCategoryId;

    /**
     * Uses mAdapter, so it runs from loadData only after onActivityCreated; a null view model
     * skips the configuration.
     */
    private void initViewModel() {
        mAppListViewModel = onCreateAppListViewModel();
        if (mAppListViewModel != null) {
            mAppListViewModel.setProgressNotifiable(getProgressNotifiable());
            mAdapter.setRef(mAppListViewModel.getRef());
            // Paging goes through the adapter instead of a scroll listener.
            mAdapter.setPagerLoader(mAppListViewModel);
        }
    }

    protected CommonAppsRvAdapter getAdapter() {
        return new CommonAppsRvAdapter();
    }

    protected ProgressNotifiable getProgressNotifiable() {
        // Prefers the bottom result view's notifier; layouts without a bottom_result view fall
        // back to the loading view.
        if (mBottomResultView != null) {
            return mBottomResultView.mNotifiable;
        } else {
            return mLoadingView.mNotifiable;
        }
    }

    /**
     * Linear by default; a subclass returning a GridLayoutManager gets its span count updated in
     * onConfigurationChanged.
     */
    protected RecyclerView.LayoutManager getLayoutManger() {
        return new LinearLayoutManager(context());
    }

    protected int getListResource() {
        return android.R.id.list;
    }

    protected int getLoaderId() {
        return 0;
    }

    protected int getViewResource() {
        return R.layout.common_recycler_view;
    }

    protected void loadData() {
        if (!shouldLoadData()) {
            return;
        }
        Log.i(TAG, TAG + " - initLoader");
        // On the first call the view model is configured before fetchData; later calls re-attach
        // notifier, ref and pager loader, since getProgressNotifiable reads the current views,
        // then refresh.
        if (mAppListViewModel == null) {
            initViewModel();
            mAppListViewModel.fetchData();
        } else {
            mAppListViewModel.setProgressNotifiable(getProgressNotifiable());
            mAdapter.setRef(mAppListViewModel.getRef());
            mAdapter.setPagerLoader(mAppListViewModel);
            refreshData();
        }
    }

    protected abstract BaseAppListViewModel onCreateAppListViewModel();

    /**
     * Subclasses return false to make loadData do nothing.
     */
    protected boolean shouldLoadData() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = getAdapter();
        // Lets the loading view call back into refreshData.
        mLoadingView.getArgs().setRefreshable(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(getLayoutManger());
        // loadData runs last, once adapter and layout manager are set.
        loadData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only a grid layout has a span count to update; the value is re-read from resources for
        // the new configuration.
        if (mRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
            int numColumns = getResources().getInteger(R.integer.num_grid_columns);
            ((GridLayoutManager)mRecyclerView.getLayoutManager()).setSpanCount(numColumns);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null){
            // Stays null when the fragment has no arguments or the key is missing.
            mCategoryId = bundle.getString("args_category_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        initParamsByNewIntent(savedInstanceState);
        mRootView = inflater.inflate(getViewResource(), null);
        mRecyclerView = (RecyclerView)mRootView.findViewById(getListResource());
        mLoadingView = (EmptyLoadingView)mRootView.findViewById(R.id.loading);
        mBottomResultView = (BottomResultView) mRootView.findViewById(R.id.bottom_result);
        if (mBottomResultView != null) {
            mBottomResultView.bind(mLoadingView);
        }
        return mRootView;
    }

    protected void onLoadFinished(BaseAppListResult result) {
        // A null result is ignored and the list keeps its current data.
        if (result == null) {
            return;
        }
        mAdapter.updateData(result);
    }

    @Override
    public void refreshData() {
        // Does nothing before loadData has created the view model.
        if (mAppListViewModel != null) {
            mAppListViewModel.reloadCurrentPage();
        }
    }

    @Override
    public void onChanged(ShallowCloneable data) {
        // Other ShallowCloneable types are ignored.
        if (data instanceof BaseAppListResult) {
            onLoadFinished((BaseAppListResult)data);
        }
    }
}
