/*
 * Lists the apps from the same developer as a given app. The base class gets its view model from
 * onCreateAppListViewModel. loadSameDevelopersForNewApp clears the list and then either creates
 * the view model and fetches, or passes the new id and refreshes. Each load result sets the
 * activity title to the developer name it carries.
 */
package com.xiaomi.appuniverse.ui;

import androidx.lifecycle.ViewModelProviders;

import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.viewmodels.BaseAppListResult;
import com.xiaomi.appuniverse.viewmodels.BaseAppListViewModel;
import com.xiaomi.appuniverse.viewmodels.SameDeveloperViewModel;

import java.util.ArrayList;

public class SameDeveloperFragment extends CommonAppsListFragment {

    private String mAppId;

    private SameDeveloperViewModel initViewModel() {
        SameDeveloperViewModel refreshable = ViewModelProviders.of(this).get(SameDeveloperViewModel.class);
        // The fragment itself observes the results and passes them on to the base class's result
        // handling. The app id must be set before any fetch.
        refreshable.getLiveData().observe(this, this);
        refreshable.setAppId(this.mAppId);
        return refreshable;
    }

    public void loadSameDevelopersForNewApp(String newAppId) {
        this.mAppId = newAppId;
        // The old apps are cleared at once, so the previous app's list is never shown while the
        // new one loads.
        this.mAdapter.updateData(new ArrayList<AppInfo>());
        if (mViewModel == null) {
            mViewModel = initViewModel();
            mViewModel.fetchData();
            return;
        }
        ((SameDeveloperViewModel) mViewModel).setAppId(newAppId);
        refreshData();
    }

    @Override
    protected void onLoadFinished(BaseAppListResult result) {
        super.onLoadFinished(result);
        if (result != null) {
            if (result instanceof SameDeveloperViewModel.SameDeveloperResult && this.getActivity() != null) {
                // The title is set only for a same-developer result while the fragment is attached
                // to an activity.
                this.getActivity().setTitle(((SameDeveloperViewModel.SameDeveloperResult) result).getVirtualDeveloper());
            }
        }
    }

    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    @Override
    protected BaseAppListViewModel onCreateAppListViewModel() {
        return initViewModel();
    }

}
