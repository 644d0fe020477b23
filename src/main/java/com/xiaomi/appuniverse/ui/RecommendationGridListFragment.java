/*
 * Shows a list of recommended apps for one subject, with an optional header (description and
 * banner) and an optional footer button. onCreateView inflates the list and loading view.
 * onActivityCreated builds the header and footer the flags ask for, attaches the adapter, and then
 * calls initViewModel, which observes the view model and starts the fetch. Results come back
 * through onChanged to onLoadFinished, which stores the apps, fills the adapter and header, and
 * shows the header and footer. The setters must run before onActivityCreated, because the flags
 * and subject id are read there.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.data.ShallowCloneable;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.viewmodels.RecommendGridListResult;
import com.xiaomi.appuniverse.viewmodels.RecommendGridListViewModel;
import com.xiaomi.appuniverse.widget.ArrayAdapter;
import com.xiaomi.appuniverse.widget.Refreshable;

import java.util.ArrayList;

/**
 * Observer receives the view model's results. Refreshable lets the loading view ask for a reload
 * through refreshData.
 */
public class RecommendationGridListFragment extends BaseFragment implements Observer<ShallowCloneable>, Refreshable {

    public static final String TAG = "RecommendGridListFragment";

    /**
     * Set in onActivityCreated, and it is always a RecommendationGridListAdapterPhone there, which
     * the later casts rely on.
     */
    private ArrayAdapter<?> mAdapter;
    /**
     * The last loaded app list, with the extra app possibly appended. It stays null until the
     * first load, and installAll and isDataExist read it.
     */
    private ArrayList<AppInfo> mAppInfos;

    private int mBannerWidth;
    /**
     * Id of an app that onLoadFinished appends to a non-empty result when the result doesn't
     * already contain it.
     */
    private String mExtraId;
    protected View mFooterViewLayout;
    private ImageSwitcher mHeaderBannerSwitcher;
    private TextView mHeaderDescription;
    protected View mHeaderViewLayout;
    private AbsListView mList;
    private EmptyLoadingView mLoadingView;
    /**
     * Both flags default to true and are only read in onActivityCreated, so changing them
     * afterwards does not add or remove the header or footer.
     */
    private boolean mNeedDescription = true;
    private boolean mNeedMoreSubjectButton = true;
    private View mRootView;
    private String mSubjectId;
    private RecommendGridListViewModel mViewModel;

    /**
     * An empty or null URL hides the whole banner. Otherwise the banner is shown and loaded, with
     * the placeholder drawn until the image arrives.
     */
    private void setBanner(String ur) {
        if (TextUtils.isEmpty(ur)) {
            this.mHeaderBannerSwitcher.setVisibility(View.GONE);
            return;
        }
        this.mHeaderBannerSwitcher.setVisibility(View.VISIBLE);
        ImageUtils.loadBanner(this.mHeaderBannerSwitcher, ur, R.drawable.place_holder_recommend_list_banner);
    }

    /**
     * A layout is null when its flag was false in onActivityCreated, so it is skipped. Otherwise
     * it is visible only when both its flag and dataExist are true.
     */
    private void updateHeaderAndFooterView(boolean dataExist) {
        int footerVisibility;
        if (this.mFooterViewLayout != null) {
            View footerView = this.mFooterViewLayout;
            if (!this.mNeedMoreSubjectButton || !dataExist) {
                footerVisibility = View.GONE;
            } else {
                footerVisibility = View.VISIBLE;
            }
            footerView.setVisibility(footerVisibility);
        }
        if (this.mHeaderViewLayout != null) {
            int headerVisibility;
            View headerView = this.mHeaderViewLayout;
            if (!this.mNeedDescription || !dataExist) {
                headerVisibility = View.GONE;
            } else {
                headerVisibility = View.VISIBLE;
            }
            headerView.setVisibility(headerVisibility);
        }
    }

    /**
     * The live data is observed before fetchData, so the first result reaches onChanged. This
     * needs mLoadingView and mAdapter to be set already, which is why onActivityCreated calls it
     * last.
     */
    protected void initViewModel() {
        mViewModel = ViewModelProviders.of(this).get(RecommendGridListViewModel.class);
        mViewModel.getLiveData().observe(getViewLifecycleOwner(), this);
        mViewModel.setUIContext(this);
        mViewModel.setSubjectId(mSubjectId);
        mViewModel.setProgressNotifiable(mLoadingView.mNotifiable);
        RecommendationGridListAdapterPhone adapter = (RecommendationGridListAdapterPhone) mAdapter;
        adapter.setRef(mViewModel.getRef());
        mViewModel.fetchData();
    }

    /**
     * Does nothing when no apps are loaded. It installs only while attached to an activity, and it
     * asks for a security check through the control parameter.
     */
    public void installAll() {
        if (this.mAppInfos == null || this.mAppInfos.isEmpty()) {
            return;
        }
        Log.d(TAG, "install all recommend apps in list " + mSubjectId);
        RefInfo refInfo = new RefInfo(mViewModel.getRef(), -2L);
        Activity activity = getActivity();
        if (activity != null) {
            refInfo.addControlParam("marketClientControlParam_need_security_check", true);
            InstallChecker.checkAndInstallAll(this.mAppInfos, refInfo, this, false);
        }
    }

    public boolean isDataExist() {
        return this.mAppInfos != null && !this.mAppInfos.isEmpty();
    }

    /**
     * Inflates the header and footer against the list for its layout params, without attaching
     * them. They are then added as non-selectable views before setAdapter, an order older ListView
     * versions require.
     */
    public void onActivityCreated(Bundle bundle) {
        ArrayAdapter arrayAdapter;
        super.onActivityCreated(bundle);
        mLoadingView.getArgs().setRefreshable(this);
        Context context = context();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        if (mNeedDescription) {
            mHeaderViewLayout = layoutInflater.inflate(R.layout.recommend_grid_list_header, this.mList, false);
            mHeaderDescription = (TextView) mHeaderViewLayout.findViewById(R.id.header_description);
            mHeaderBannerSwitcher = (ImageSwitcher) mHeaderViewLayout.findViewById(R.id.header_image);
        }
        if (mNeedMoreSubjectButton) {
            mFooterViewLayout = layoutInflater.inflate(R.layout.recommend_grid_list_footer, this.mList, false);
            ((Button) mFooterViewLayout.findViewById(R.id.more_subject_button)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((RecommendationGridListActivity) RecommendationGridListFragment.this.context()).startHotCollectionActivity();
                }
            });
        }
        ListView list = (ListView) this.mList;
        if (mHeaderViewLayout != null) {
            list.addHeaderView(mHeaderViewLayout, null, false);
        }
        if (mFooterViewLayout != null) {
            list.addFooterView(mFooterViewLayout, null, false);
        }
        RecommendationGridListAdapterPhone gridAdapter = new RecommendationGridListAdapterPhone(this);
        arrayAdapter = gridAdapter;
        list.setAdapter(gridAdapter);
        // The adapter also serves as the recycler listener, so it is told each time the list
        // recycles one of its row views.
        list.setRecyclerListener(gridAdapter);
        mAdapter = arrayAdapter;
        ImageLoader.getImageLoader().bindImagePlaceHolder(this.mHeaderBannerSwitcher, R.drawable.place_holder_recommend_list_banner);
        initViewModel();
    }

    /**
     * Resources reflect the new configuration, so the banner height is read again and applied
     * before the superclass call.
     */
    public void onConfigurationChanged(Configuration config) {
        if (this.mHeaderBannerSwitcher != null) {
            int height = getResources().getDimensionPixelSize(R.dimen.banner_height);
            ViewGroup.LayoutParams lp = this.mHeaderBannerSwitcher.getLayoutParams();
            if (lp != null) {
                lp.height = height;
                this.mHeaderBannerSwitcher.setLayoutParams(lp);
            }
        }
        super.onConfigurationChanged(config);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, because the returned view is attached by the fragment
        // machinery.
        mRootView = inflater.inflate(R.layout.common_list_view, null);
        this.mList = (ListView) mRootView.findViewById(android.R.id.list);
        this.mLoadingView = (EmptyLoadingView) mRootView.findViewById(R.id.loading_view);
        this.mBannerWidth = getResources().getDisplayMetrics().widthPixels;
        return mRootView;
    }

    /**
     * If mExtraId is non-empty and the list has items, the matching AppInfo is appended unless it
     * is already present. For example, [A, B] with an extra id for C becomes [A, B, C], while [A,
     * C] stays unchanged. An empty list never gets the extra app.
     */
    public void onLoadFinished(RecommendGridListResult ll) {
        ArrayList<AppInfo> list = ll.getAppList();
        if (!(TextUtils.isEmpty(this.mExtraId) || list == null || list.size() <= 0)) {
            AppInfo ai = AppInfo.get(this.mExtraId);
            if (!(ai == null || list.contains(ai))) {
                list.add(ai);
            }
        }
        mAppInfos = list;
        ((RecommendationGridListAdapterPhone) this.mAdapter).setData(ll);
        if (mHeaderDescription != null) {
            mHeaderDescription.setText(ll.getDescription());
        }
        if (this.mHeaderBannerSwitcher != null) {
            setBanner(ll.getBanner());
        }
        updateHeaderAndFooterView(true);
    }

    /**
     * Called by the loading view through Refreshable. It reloads with the current view model
     * state.
     */
    public void refreshData() {
        mViewModel.reload(false);
    }

    /**
     * Clears the adapter and hides the header and footer. It then drops the view model's cached
     * result and passes the subject id again, which picks up any setSubjectId call made since the
     * last load, before reloading.
     */
    public void restartLoader() {
        ((RecommendationGridListAdapterPhone) mAdapter).setData(null);
        updateHeaderAndFooterView(false);
        mViewModel.setMResult(null);
        mViewModel.setSubjectId(mSubjectId);
        mViewModel.reload(false);
    }

    public void setExtraId(String id) {
        this.mExtraId = id;
    }

    public void setNeedDesc(boolean enabled) {
        this.mNeedDescription = enabled;
    }

    public void setNeedMoreSubjectButton(boolean enabled) {
        this.mNeedMoreSubjectButton = enabled;
    }

    public void setSubjectId(String id) {
        this.mSubjectId = id;
    }

    /**
     * Null results and results of any other type are ignored.
     */
    public void onChanged(ShallowCloneable result) {
        if (result == null) {
            return;
        }
        if (result instanceof RecommendGridListResult) {
            onLoadFinished((RecommendGridListResult) result);
        }
    }
}
