/*
 * Hosts the top-tabbed main page inside a proxy activity; the tab count, titles and fragments all
 * come from the shared PageConfig. The constructor loads that config and asks for manual tab
 * setup. As a result, onCreate runs initActivity, which colors the action bar, registers the
 * page-change listener, and then builds the title and the fragment tabs. While the page is
 * started, a local-app listener toggles an indicator on the update tab based on how many updates
 * exist. On each page change, primary-tab fragments learn whether they are selected, and a
 * notification-recall dialog may be offered.
 */
package com.xiaomi.appuniverse.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.NotificationRecallController;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.ui.proxy.ProxyActivity;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.UIUtils;

import androidx.viewpager.widget.OriginalViewPager;

@PageSettings(pageTag = "mainTop")
public class MainActivityWrapperWithTopTab extends BaseTopTabProxyActivityWrapper {
    private static final String TAG = "TabActivity";

    /**
     * Tab identities matched to positions by their ordinal.
     */
    public enum TabState {
        RECOMMENDATION,
        RANK,
        CATEGORY;

        /**
         * Returns the constant whose ordinal equals value, so 1 gives RANK; any other number, such
         * as 3 or -1, throws IllegalArgumentException.
         */
        public static TabState fromInt(int value) {
            if (RECOMMENDATION.ordinal() == value) {
                return RECOMMENDATION;
            }
            if (RANK.ordinal() == value) {
                return RANK;
            }
            if (CATEGORY.ordinal() == value) {
                return CATEGORY;
            }
            throw new IllegalArgumentException("Invalid value for tab state: " + value);
        }
    }

    /**
     * Both listener fields are set by their initializers after super() returns and before this
     * body runs, so they exist by the time onCreate registers them.
     */
    public MainActivityWrapperWithTopTab(ProxyActivity proxyActivity) {
        super(proxyActivity);
        this.mPageConfig = PageConfig.get();
        // With this set to true, initActivity goes on to tryInit; with false it would return after
        // adding the page listener.
        this.mShouldInitTabsManually = true;
    }

    private void initActivity() {
        this.mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_brand_color)));
        UIUtils.setStatusBarDarkMode(this.mActivity, true);
        addViewPagerChangeListener(this.mViewPagerChangeListener);
        if (!this.mShouldInitTabsManually) {
            return;
        }
        tryInit();
    }

    private void tryInit() {
        initTitle(false);
        initFragmentTabs();
    }

    /**
     * Only the tab at mRequestedTab receives the launching intent's extras; every other tab gets
     * null.
     */
    public ITabActivity.FragmentInfo getFragmentInfo(int index) {
        return this.mPageConfig.getFragmentInfo(index, this.mRequestedTab, 0, index == this.mRequestedTab ? ExtraParser.getExtrasFromIntent(getIntent()) : null);
    }

    public int getTabCount() {
        // Reports zero tabs when the config or its tab list is missing; getTabText has no such
        // guard and needs a valid index.
        if (this.mPageConfig == null || this.mPageConfig.tabs == null) {
            return 0;
        }
        return this.mPageConfig.tabs.size();
    }

    public String getTabText(int index) {
        return this.mPageConfig.getTabInfo(index).getTitle();
    }

    public void initTitle(boolean isCreate) {
        super.initTitle(isCreate);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initActivity();
    }

    public void onSearchViewClick() {
        MarketUtils.startSearchActivity(this.mActivity, MarketUtils.getSearchActivityIntent(), true);
    }

    public void onStart() {
        super.onStart();
        LocalAppController.getInstance().addUpdateListener(this.mUpdateListener);
    }

    /**
     * Removing the listener here pairs with adding it in onStart, so the update indicator only
     * reacts while the page is started.
     */
    public void onStop() {
        LocalAppController.getInstance().removeUpdateListener(this.mUpdateListener);
        super.onStop();
    }

    public boolean needOverrideCloseAnimation() {
        return false;
    }

    public boolean needSearchView() {
        return false;
    }

    public int getThemeResId() {
        return R.style.Phone_Theme_MainTab;
    }

    /**
     * Every callback except onLocalInstalledLoaded goes to onUpdateAppsChanged. That method shows
     * the indicator when at least one update app exists and hides it when the count is 0, and does
     * nothing while mUpdateTab is null.
     */
    private LocalAppManager.LocalAppInfoUpdateListener mUpdateListener = new LocalAppManager.LocalAppInfoUpdateListener() {
        private void onUpdateAppsChanged() {
            int size = LocalAppController.getInstance().getUpdateApps().size();
            if (MainActivityWrapperWithTopTab.this.mUpdateTab != null) {
                if (size > 0) {
                    MainActivityWrapperWithTopTab.this.mUpdateTab.showImage();
                } else {
                    MainActivityWrapperWithTopTab.this.mUpdateTab.hideImage();
                }
            }
        }

        public void onLocalInstalledLoaded() {
        }

        public void onContentChanged() {
            onUpdateAppsChanged();
        }

        public void onListChanged() {
            onUpdateAppsChanged();
        }

        public void onContentChanged(LocalAppInfo localAppInfo) {
            onUpdateAppsChanged();
        }

        public void onListChanged(LocalAppInfo localAppInfo) {
            onUpdateAppsChanged();
        }
    };
    private OriginalViewPager.OnPageChangeListener mViewPagerChangeListener = new OriginalViewPager.OnPageChangeListener() {
        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Each tab fragment implementing IFragmentInPrimaryTab receives true if it sits at the
        // selected position and false otherwise.
        public void onPageSelected(int position) {
            try {
                for (int i = 0; i < MainActivityWrapperWithTopTab.this.mActionBar.getTabCount(); i++) {
                    Fragment f = MainActivityWrapperWithTopTab.this.mActionBar.getFragmentAt(i);
                    if (f instanceof IFragmentInPrimaryTab) {
                        if (i == position) {
                            ((IFragmentInPrimaryTab) f).onSelect(true);
                        } else {
                            ((IFragmentInPrimaryTab) f).onSelect(false);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            // Errors while notifying fragments are swallowed, so this check still runs; the dialog
            // is tried only when the selected tab's info marks it as the Mine fragment.
            ITabActivity.FragmentInfo fragmentInfo = MainActivityWrapperWithTopTab.this.getFragmentInfo(position);
            if (fragmentInfo != null && fragmentInfo.isMineFragment) {
                NotificationRecallController.tryShowDialog(MainActivityWrapperWithTopTab.this.mActivity, 0);
            }
        }
    };
}
