/*
 * Shows the user's favorited apps, seeding a local list once from the view model's first non-null
 * result and then keeping it current through the static AppInfo favorite listener. The listener is
 * registered in onActivityCreated and removed in onDestroy. Adding puts an app at the top if it is
 * absent, cancelling removes it, and each change pushes the whole list to the adapter and updates
 * the loading view. Load results that arrive after the first seeding are ignored, so later loads
 * do not overwrite edits made through the listener.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.viewmodels.BaseAppListResult;
import com.xiaomi.appuniverse.viewmodels.BaseAppListViewModel;
import com.xiaomi.appuniverse.viewmodels.FavoriteViewModel;

import java.util.List;

public class FavoriteFragment extends CommonLoginNeededAppListFragment {
    /**
     * Set once the first list arrives. After that onLoadFinished drops every result.
     */
    private boolean mIsInited = false;

    private final List<AppInfo> mFavoritedApps = CollectionUtils.newArrayList();

    public AppInfo.FavoriteChangeListener mFavoriteChangeListener = new AppInfo.FavoriteChangeListener() {
        @Override
        public void onAddFavorite(AppInfo app) {
            if (!mFavoritedApps.contains(app)) {
                // Index 0 puts the most recently favorited app first. The contains check, which
                // relies on AppInfo equality, keeps a second add of the same app from duplicating
                // the row.
                mFavoritedApps.add(0, app);
                mAdapter.updateData(mFavoritedApps);
                // The list is non-empty at this point, so the loading view is stopped with the
                // first flag true, the counterpart of the false that onCancelFavorite passes once
                // the list empties.
                mLoadingView.mNotifiable.stopLoading(true, false, 0);
            }
        }

        @Override
        public void onCancelFavorite(AppInfo app) {
            mFavoritedApps.remove(app);
            mAdapter.updateData(mFavoritedApps);
            if (mFavoritedApps.isEmpty()) {
                mLoadingView.mNotifiable.stopLoading(false, false, 0);
            }
        }
    };

    @Override
    protected BaseAppListViewModel getAppListViewModel() {
        final FavoriteViewModel vm = ViewModelProviders.of(this).get(FavoriteViewModel.class);
        // The fragment is both lifecycle owner and observer, so updates stop when the fragment's
        // lifecycle ends.
        vm.getLiveData().observe(this, this);
        return vm;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppInfo.addFavoriteListener(mFavoriteChangeListener);
        mLoadingView.getArgs().setSuccessText(getString(R.string.no_favorites));
    }

    @Override
    public void onDestroy() {
        // Unregisters from the static listener set so favorite changes no longer call into this
        // fragment once it is destroyed.
        AppInfo.removeFavoriteListener(mFavoriteChangeListener);
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(BaseAppListResult result) {
        if (result == null) {
            return;
        }
        // A result with a null list leaves mIsInited false, so a later result can still seed the
        // list.
        if (result.getAppList() != null && !mIsInited) {
            mFavoritedApps.clear();
            mFavoritedApps.addAll(result.getAppList());
            mAdapter.updateData(mFavoritedApps);
            mIsInited = true;
        }
    }

    @Override
    protected int getViewResource() {
        return R.layout.favorite_list_view;
    }

    @Override
    protected int getListResource() {
        return android.R.id.list;
    }

    @Override
    protected int getContentViewResource() {
        return R.id.favorites;
    }

    @Override
    protected int getLoginHintResource() {
        return R.string.favorite_login_hint;
    }
}
