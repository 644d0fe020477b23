/*
 * Lists ignored apps in a RecyclerView. onCreateView inflates the layout and finds the list, and
 * onActivityCreated installs the layout manager and adapter and loads the data. loadData refills
 * ignoreAppInfos from LocalAppController and hands the list to the adapter. onUpdateAppsChanged
 * repeats the load, and getAdapter returns null because the list uses a RecyclerView adapter
 * instead.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.AdjustableLayoutManager;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;

import java.util.ArrayList;
import java.util.List;

import miuix.recyclerview.widget.RecyclerView;

public class IgnoreAppsFragment extends CommonUpdateFragment {
    private static final String TAG = "IgnoreAppsFragmentPhone";

    private EmptyLoadingView mLoadingView;

    /**
     * A single list that each load clears and refills, rather than replacing it with a new one.
     */
    protected ArrayList<LocalAppInfo> ignoreAppInfos = new ArrayList<LocalAppInfo>();

    private IgnoresAppsRvAdapterPhone mAdapter;

    private RecyclerView mListView;

    @Override
    protected void reloadOnNetworkAvailable() {

    }

    @Override
    protected ListAdapter getAdapter() {
        // No ListAdapter is used; items go through mAdapter on the RecyclerView.
        return null;
    }

    @Override
    protected RefInfo createRefInfoOfPage() {
        // Page ref tag "ignoreApps", the same name the activity uses in its analytics event.
        return new RefInfo("ignoreApps", 0L);
    }

    /**
     * Needs mAdapter, so it must not run before onActivityCreated has created it.
     */
    private void loadData() {
        List<LocalAppInfo> list = LocalAppController.getInstance().getIgnoreApps();
        ignoreAppInfos.clear();
        ignoreAppInfos.addAll(list);
        mAdapter.updateData(ignoreAppInfos);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AdjustableLayoutManager layoutManager = new AdjustableLayoutManager(context());
        layoutManager.setAdjustViewType(-103);
        layoutManager.setAdjustMinHeightRatio(1.0F);
        mListView.setLayoutManager(layoutManager);
        mAdapter = new IgnoresAppsRvAdapterPhone();
        mListView.setAdapter(mAdapter);
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.ignore_apps_fragment, container, false);

        mListView = (RecyclerView) mRootView.findViewById(android.R.id.list);
        mLoadingView = (EmptyLoadingView) mRootView.findViewById(R.id.loading);

        return mRootView;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUpdateAppsChanged() {
        super.onUpdateAppsChanged();
        // Reloads after the set of update apps changes, so the list matches the controller's
        // current ignore list.
        loadData();
    }

}
