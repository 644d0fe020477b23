/*
 * Hosts a single DownloadHistoryFragment for the download history page. onCreate applies the theme
 * before super.onCreate, then reuses the fragment the FragmentManager finds under TAG after
 * recreation, or else creates it with the page's tab config and the intent extras. On launch from
 * the auto-install notification it reports a push click. refreshData is passed on to the fragment
 * only while it is attached.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.onetrack.UpdateTrackUtil;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.util.DarkUtils;

import java.util.HashMap;

/**
 * 下载管理页
 */
@PageSettings(needShowAppInstallNotification = true, pageTag = "downloadHistory", titleRes=R.string.tab_download_history)
public class DownloadHistoryActivity extends BaseActivity {
    private static final String TAG = "DownloadHistoryActivity";
    protected DelayInitableFragment mFragment;

    /**
     * putAll runs last, so any intent extra named tabConfig or subTag replaces the value put
     * earlier.
     */
    private DownloadHistoryFragment createPagerFragment(PagerTabsInfo pagerConfig) {
        DownloadHistoryFragment fragment = new DownloadHistoryFragment();
        Bundle args = new Bundle();
        args.putParcelable("tabConfig", pagerConfig);
        args.putString("subTag", getIntent().getStringExtra("subTag"));
        if (getIntent().getExtras() != null) {
            args.putAll(getIntent().getExtras());
        }
        fragment.setArguments(args);
        return fragment;
    }

    private void trackExposure(){
        // Example: packageList a,b,c gives item_name set to the page ref followed by _3. Without a
        // package list, item_name is the page ref alone.
        if(isFromAutoInstallNotification()) {
            if(getIntent()==null){
                return;
            }
            String packageList = getIntent().getStringExtra("autoDownloadPackageList");
            HashMap<String, Object> params = new HashMap<>();
            params.put("oneTrackRef", getPageRef());
            params.put("launch_ref", getPageRef());
            if (packageList!=null) {
                params.put("item_list", packageList);
                params.put("item_name", getPageRef() + "_" + packageList.split(",").length);
            }else{
                params.put("item_name", getPageRef());
            }
            UpdateTrackUtil.trackPush("click",params);
        }
    }

    public boolean isFromAutoInstallNotification(){
        String pageRef = getPageRef();
        if(pageRef == null){
            return false;
        }
        return pageRef.equals("notification_autoInstallAppointGameComplete");
    }

    @Override
    protected int getContentViewId() {
        return R.layout.download_history_activity;
    }

    @Override
    protected boolean supportTranslucentNavigation() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate because Android needs the theme in place before
        // views are inflated.
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme_Split, R.style.Phone_Theme_Dark_Split);
        super.onCreate(savedInstanceState);
        PagerTabsInfo pagerConfig = PageConfig.getDownloadHistoryPageConfig();

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored the fragment under TAG.
        // Looking it up avoids adding a second copy.
        mFragment = (DelayInitableFragment) fm.findFragmentByTag(TAG);
        View containerView = findViewById(R.id.downloadHistoryContainer);
        if (mFragment == null) {
            mFragment = createPagerFragment(pagerConfig);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(containerView.getId(), mFragment, TAG);
            ft.commit();
        }
        trackExposure();
    }


    @Override
    public void refreshData() {
        super.refreshData();
        // The isAdded check skips refreshing while the fragment is not attached, for example
        // before its add transaction has run.
        if (mFragment != null && mFragment.isAdded()) {
            mFragment.refreshData();
        }
    }
}
