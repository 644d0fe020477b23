/*
 * Wires top tabs to a view pager of fragments, like the activity version, but for a wrapper hosted
 * by a ProxyActivity. onCreate sets the market_tab layout, finds the pager, keeps every page
 * loaded, creates the tab view list and builds the tabs, unless mShouldInitTabsManually is set.
 * Tabs live in a per-instance map under "tag-" plus their index. onRecreate removes those tabs and
 * their fragments before the superclass recreates the screen. The tab to select comes from
 * mRequestedTab, where -1 means none; in that case listeners get a page-0 selection event right
 * after the build.
 */
package com.xiaomi.appuniverse.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.main.BaseTabProxyActivityWrapper;
import com.xiaomi.appuniverse.ui.proxy.ProxyActivity;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.widget.TabViewWithIcon;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import miuix.viewpager.widget.ViewPager;

public abstract class BaseTopTabProxyActivityWrapper extends BaseTabProxyActivityWrapper {
    protected static final String FRAGMENT_TAG = "tag-";

    /**
     * Per instance rather than static; filled by initFragmentTabs and read by getTab and
     * onRecreate.
     */
    protected Map<String, ActionBar.Tab> mTabs = CollectionUtils.newHashMap();


    protected CommonViewPager mViewPager;
    /**
     * 子类如果需要单独初始化tab，header等等的，需要用此变量在onCreate中比initFragmentTabs提前。
     */
    protected boolean mShouldInitTabsManually = false;

    /** 传入的tabview 生成list */
    protected List<TabViewWithIcon> mtabViewWithIconList;
    protected TabViewWithIcon mUpdateTab;
    /**
     * Weakly held so listeners are not kept alive by the wrapper; cleared entries are skipped, not
     * removed.
     */
    private ArrayList<WeakReference<ViewPager.OnPageChangeListener>> mPageChangeListeners;
    /**
     * Forwards selection and scroll-state changes from the action bar to every reachable listener;
     * initFragmentTabs also calls it directly for page 0.
     */
    private miuix.appcompat.app.ActionBar.FragmentViewPagerChangeListener mFragmentViewPagerChangeListener = new miuix.appcompat.app.ActionBar.FragmentViewPagerChangeListener() {
        @Override
        public void onPageScrolled(
                int position, float positionOffset, boolean isPopupShown, boolean isDropdownShown) {
        }

        @Override
        public void onPageSelected(int position) {
            if (mPageChangeListeners != null)  {
                for (WeakReference<ViewPager.OnPageChangeListener> ref : mPageChangeListeners) {
                    ViewPager.OnPageChangeListener l = ref.get();
                    if (l != null) {
                        l.onPageSelected(position);
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mPageChangeListeners != null)  {
                for (WeakReference<ViewPager.OnPageChangeListener> ref : mPageChangeListeners) {
                    ViewPager.OnPageChangeListener l = ref.get();
                    if (l != null) {
                        l.onPageScrollStateChanged(state);
                    }
                }
            }
        }
    };

    public BaseTopTabProxyActivityWrapper(ProxyActivity proxyActivity) {
        super(proxyActivity);
    }

    /**
     * Null is ignored; a listener added twice is notified twice.
     */
    public synchronized void addViewPagerChangeListener(ViewPager.OnPageChangeListener listener) {
        if (listener == null) {
            return;
        }

        if (mPageChangeListeners == null) {
            mPageChangeListeners = new ArrayList<>();
        }

        mPageChangeListeners.add(new WeakReference<>(listener));
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected BaseFragment getCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Looks up the fragment added under the current page's tag; null when none is attached
        // under it.
        return (BaseFragment) fm.findFragmentByTag(FRAGMENT_TAG + mViewPager.getCurrentItem());
    }

    @SuppressLint("RestrictedApi")
    @Override
    public int getCurrentIndex() {
        // The pager's current page index.
        return mViewPager.getCurrentItem();
    }

    /**
     * 获取TAB
     * @param tabIndex tab index
     * @return ActionBar.Tab
     */
    public ActionBar.Tab getTab(int tabIndex){
        // Null before initFragmentTabs runs and for indices skipped because their FragmentInfo was
        // null.
        return mTabs.get(FRAGMENT_TAG + tabIndex);
    }

    protected void initFragmentTabs() {
        getSupportFragmentManager();
        // 2: tab navigation mode
        mActionBar.setNavigationMode(2);
        mActionBar.setFragmentViewPagerMode(mActivity);
        mActionBar.addOnFragmentViewPagerChangeListener(mFragmentViewPagerChangeListener);


        // Cleared so a repeated build holds only the names it adds itself.
        mTabs.clear();

        for (int i = 0; i < getTabCount(); ++i) {
            String name = FRAGMENT_TAG + i;

            ActionBar.Tab tab = mActionBar.newTab();

            tab.setText(getTabText(i));

            ITabActivity.FragmentInfo info = getFragmentInfo(i);
            if (info == null) {
                continue;
            }
            // 创建模式为TabViewWithIcon，设置文字
            TabViewWithIcon tabView = (TabViewWithIcon) LayoutInflater.from(mActivity).inflate(R.layout.tabview_with_icon, null, false);
            tabView.setText(getTabText(i));

            tab.setCustomView(tabView);
            // The list is created in onCreate, so a manual build must come after super.onCreate.
            mtabViewWithIconList.add(tabView);
            if (info.isMineFragment) {
                mUpdateTab = tabView;
            }
            mTabs.put(name, tab);

            mActionBar.addFragmentTab(name, tab, info.clazz, info.args, info.hasActionMenu);
        }
        // With no requested tab, no selection is made here, so onPageSelected(0) is sent by hand
        // to give the registered listeners the initial page.
        if (mRequestedTab != -1) {
            mActionBar.selectTab(mActionBar.getTabAt(mRequestedTab));
        } else {
            mFragmentViewPagerChangeListener.onPageSelected(0);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set here directly, so the view pager exists before findViewById runs.
        setContentView(R.layout.market_tab);
        mViewPager = (CommonViewPager) findViewById(R.id.view_pager);
        // Keeps all other pages alive, for example a limit of 2 for 3 tabs.
        mViewPager.setOffscreenPageLimit(getTabCount() - 1);

        mtabViewWithIconList = new ArrayList<TabViewWithIcon>();

        if (!mShouldInitTabsManually) {
            initFragmentTabs();
        }
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mRequestedTab != -1) {
            mActionBar.selectTab(mActionBar.getTabAt(mRequestedTab));
        }
    }

    @Override
    public void onRecreate() {
        // Removes each built tab and its fragment and runs the transaction immediately, so the
        // superclass recreates with no fragments left under the old "tag-i" names.
        if (mTabs != null && !mTabs.isEmpty()) {
            FragmentManager fm =  getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            for (String name : mTabs.keySet()) {
                mActionBar.removeFragmentTab(name);
                Fragment f = fm.findFragmentByTag(name);
                if (f != null) {
                    ft.remove(f);
                }
            }
            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
        super.onRecreate();
    }
}
