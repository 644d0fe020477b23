/*
 * Abstract fragment that shows apps in an AbsListView, such as a list or grid, through a
 * CommonAppsAdapter, with the view model supplied by subclasses. Setup runs in lifecycle order:
 * onCreate reads the category id, onCreateView inflates the layout and finds its views, and
 * onActivityCreated builds the adapter, wires the list's listeners, then calls loadData. The first
 * loadData creates and configures the view model and fetches; later calls re-attach the progress
 * notifier and ref and reload. Results arrive through onChanged and are handed to the adapter,
 * while paging runs through the LoaderPager scroll listener.
 */
package com.xiaomi.appuniverse.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import androidx.lifecycle.Observer;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.image.ImageLoaderOnScrollListenerWrapper;
import com.xiaomi.appuniverse.data.ProgressNotifiable;
import com.xiaomi.appuniverse.data.ShallowCloneable;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.viewmodels.BaseAppListResult;
import com.xiaomi.appuniverse.viewmodels.BaseAppListViewModel;
import com.xiaomi.appuniverse.viewmodels.BaseTaskViewModel;
import com.xiaomi.appuniverse.widget.BottomResultView;
import com.xiaomi.appuniverse.widget.Refreshable;

public abstract class CommonAppsListFragment extends BaseFragment
    implements Observer<ShallowCloneable>, Refreshable {

    public static final String TAG = "CommonAppsListFragment";

    protected View mRootView;
    protected AbsListView mAbsListView;
    protected CommonAppsAdapter mAdapter;
    protected EmptyLoadingView mLoadingView;
    protected BottomResultView mBottomResultView;

    protected BaseTaskViewModel mViewModel;
    protected String mCategoryId;

    /**
     * Scroll listener for the list; it wraps the image loader's scroll listener and gets its
     * loader in initViewModel.
     */
    private LoaderPager mPager = new LoaderPager(new ImageLoaderOnScrollListenerWrapper());

    /**
     * Uses mAdapter, so it runs from loadData only after onActivityCreated has created the
     * adapter. Only a BaseAppListViewModel receives the notifier, ref and pager loader; other view
     * models are just fetched.
     */
    private void initViewModel() {
        mViewModel = onCreateAppListViewModel();
        if (mViewModel instanceof BaseAppListViewModel) {
            ((BaseAppListViewModel)mViewModel).setProgressNotifiable(getProgressNotifiable());
            mAdapter.setRef(((BaseAppListViewModel)mViewModel).getRef());
            mPager.setLoader(((BaseAppListViewModel)mViewModel));
        }
    }

    protected CommonAppsAdapter getAdapter() {
        return new CommonAppsAdapter(this);
    }

    protected LoaderPager getLoaderPager() {
        return mPager;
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

    protected int getListResource() {
        return android.R.id.list;
    }

    protected int getLoaderId() {
        return 0;
    }

    protected int getViewResource() {
        return R.layout.common_list_view;
    }

    protected void loadData() {
        if (!shouldLoadData()) {
            return;
        }
        Log.i(TAG, TAG + " - initLoader");
        // On the first call the view model is configured before fetchData, so notifier and ref are
        // in place when data arrives; later calls re-attach them because getProgressNotifiable
        // reads the current views, then reload.
        if (mViewModel == null) {
            initViewModel();
            mViewModel.fetchData();
        } else {
            if (mViewModel instanceof BaseAppListViewModel) {
                ((BaseAppListViewModel)mViewModel).setProgressNotifiable(getProgressNotifiable());
                mAdapter.setRef(((BaseAppListViewModel)mViewModel).getRef());
            }
            refreshData();
        }
    }

    protected abstract BaseTaskViewModel onCreateAppListViewModel();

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
        mAbsListView.setAdapter(mAdapter);
        // The adapter also gets told when rows are recycled.
        mAbsListView.setRecyclerListener(mAdapter);
        mAbsListView.setOnScrollListener(mPager);
        // loadData runs last, once the adapter and listeners exist.
        loadData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mAbsListView instanceof GridView) {
            // The column count is re-read from resources, which can differ per configuration.
            int numColumns = getResources().getInteger(R.integer.num_grid_columns);
            ((GridView)mAbsListView).setNumColumns(numColumns);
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
        mRootView = inflater.inflate(getViewResource(), null);
        mAbsListView = (AbsListView)mRootView.findViewById(getListResource());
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
        if (mViewModel != null) {
            // Does nothing before loadData has created the view model.
            mViewModel.reload(false);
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
