/*
 * Shows a paged app list. onCreateView inflates the layout and finds the list and loading views;
 * onActivityCreated creates the adapter, wires it and the scroll pager to the list, then calls
 * loadData. The first loadData gets the view model from the subclass, gives it the loading view's
 * notifiable and the adapter's ref, makes it the pager's loader and fetches. Results come through
 * onChanged, which passes only BaseAppListResult data to the adapter. Later loadData calls and the
 * loading view's retry go through refreshData to reload.
 */
package com.xiaomi.appuniverse.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.lifecycle.Observer;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.image.ImageLoaderOnScrollListenerWrapper;
import com.xiaomi.appuniverse.data.ShallowCloneable;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.ui.CommonAppsAdapter;
import com.xiaomi.appuniverse.ui.EmptyLoadingView;
import com.xiaomi.appuniverse.ui.LoaderPager;
import com.xiaomi.appuniverse.viewmodels.BaseAppListResult;
import com.xiaomi.appuniverse.viewmodels.BaseAppListViewModel;

/**
 * App list in an AbsListView, paged by its view model as the list scrolls. The subclass gives the
 * view model and observes its live data with this fragment; results arrive through onChanged.
 */
public abstract class CommonPagerAppListFragment extends BaseFragment
        implements Observer<ShallowCloneable>, Refreshable {
    public static final String TAG = "CommonPagerAppListFragment";

    protected View mRootView;
    protected AbsListView mAbsListView;
    protected CommonAppsAdapter mAdapter;
    protected EmptyLoadingView mLoadingView;
    protected BaseAppListViewModel mViewModel;

    /**
     * It becomes the list's scroll listener in onActivityCreated but has no loader until the first
     * loadData sets the view model.
     */
    private final LoaderPager mPager = new LoaderPager(new ImageLoaderOnScrollListenerWrapper());

    protected abstract BaseAppListViewModel getAppListViewModel();

    protected int getViewResource() {
        return R.layout.common_list_view;
    }

    protected int getListResource() {
        return android.R.id.list;
    }

    /**
     * Returning false makes loadData return at once, so no view model is made and refreshData does
     * nothing.
     */
    protected boolean shouldLoadData() {
        return true;
    }

    /**
     * The first call creates the view model and fetches; later calls refresh it.
     */
    protected void loadData() {
        if (!shouldLoadData()) {
            return;
        }
        if (mViewModel == null) {
            mViewModel = getAppListViewModel();
            // This path needs both mLoadingView and mAdapter, so loadData must not run before
            // onActivityCreated has created the adapter.
            mViewModel.setProgressNotifiable(mLoadingView.mNotifiable);
            mAdapter.setRef(mViewModel.getRef());
            // The pager gets its loader only here; later calls keep the same view model.
            mPager.setLoader(mViewModel);
            mViewModel.fetchData();
        } else {
            // On later calls the notifiable and ref are applied again before the reload.
            mViewModel.setProgressNotifiable(mLoadingView.mNotifiable);
            mAdapter.setRef(mViewModel.getRef());
            refreshData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(getViewResource(), container, false);
        mAbsListView = mRootView.findViewById(getListResource());
        mLoadingView = mRootView.findViewById(R.id.loading);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new CommonAppsAdapter(this);
        // The loading view's retry calls back into refreshData on this fragment.
        mLoadingView.getArgs().setRefreshable(this);
        mAbsListView.setAdapter(mAdapter);
        // The adapter also hears when the list recycles row views.
        mAbsListView.setRecyclerListener(mAdapter);
        mAbsListView.setOnScrollListener(mPager);
        loadData();
    }

    public void onLoadFinished(BaseAppListResult result) {
        // A null result is ignored and the adapter keeps its current rows.
        if (result == null) {
            return;
        }
        mAdapter.updateData(result);
    }

    @Override
    public void refreshData() {
        // Before the first loadData there is no view model, so a refresh does nothing.
        if (mViewModel != null) {
            mViewModel.reload(false);
        }
    }

    @Override
    public void onChanged(ShallowCloneable data) {
        // Other ShallowCloneable values are dropped.
        if (data instanceof BaseAppListResult) {
            onLoadFinished((BaseAppListResult) data);
        }
    }
}
