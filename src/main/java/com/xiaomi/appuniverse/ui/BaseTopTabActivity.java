/*
 * Builds a top-tab screen in which action bar tabs drive a view pager of fragments, each added
 * under the tag "tag-" plus its loop index. onCreate finds the pager, keeps every page loaded,
 * creates the tab view list and then calls initFragmentTabs, unless a subclass set
 * mShouldInitTabsManually. initFragmentTabs switches the action bar to tab mode and can first
 * remove tabs left over from an earlier build, which are recorded in the static sTabs map. It then
 * asks the subclass for the count, text and FragmentInfo of each tab. Page events from the action
 * bar fan out to weakly held listeners, and the "extra_tab" intent extra picks the tab to select.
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
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.widget.TabViewWithIcon;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import miuix.viewpager.widget.ViewPager;

public abstract class BaseTopTabActivity extends BaseActivity implements ITabActivity {
    /**
     * Tab i's fragment tag and its sTabs key are both this prefix plus i, which is how
     * getCurrentFragment and getTab find them.
     */
    protected static final String FRAGMENT_TAG = "tag-";

    /**
     * Static, so every instance of every subclass shares it; it is cleared at the start of
     * initFragmentTabs and in onDestroy unless sNeedRemoveOldTabs is set.
     */
    protected static final Map<String, ActionBar.Tab> sTabs = CollectionUtils.newHashMap();
    /**
     * When true, the next initFragmentTabs first removes the tabs and fragments named in sTabs,
     * and onDestroy keeps the map so those names are still there to remove; it is reset to false
     * after the removal.
     */
    protected static boolean sNeedRemoveOldTabs = false;

    protected CommonViewPager mViewPager;
    /**
     * 子类如果需要单独初始化tab，header等等的，需要用此变量在onCreate中比initFragmentTabs提前。
     */
    protected boolean mShouldInitTabsManually = false;
    /**
     * Requested tab index, -1 for none; a non-negative value is selected after the tabs are built
     * and again on every new intent.
     */
    protected int mExtraTab;
    /** 传入的tabview 生成list */
    protected List<TabViewWithIcon> mtabViewWithIconList;
    /**
     * The last built tab whose FragmentInfo has isMineFragment set; it stays null if there is
     * none.
     */
    protected TabViewWithIcon mUpdateTab;
    /**
     * Weak references keep listeners from being held alive by this activity; cleared entries are
     * skipped but never pruned.
     */
    private ArrayList<WeakReference<ViewPager.OnPageChangeListener>> mPageChangeListeners;
    /**
     * Registered with the action bar in initFragmentTabs; forwards selection and scroll-state
     * changes to each still-reachable listener and ignores scroll offsets.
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

    /**
     * Null is ignored, and adding the same listener twice makes two entries, so it is notified
     * twice.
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
    public BaseFragment getCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Returns null when no fragment has the tag for the current page, for example an index
        // skipped because its FragmentInfo was null.
        return (BaseFragment) fm.findFragmentByTag(FRAGMENT_TAG + mViewPager.getCurrentItem());
    }

    /**
     * 获取TAB
     * @param tabIndex tab index
     * @return ActionBar.Tab
     */
    public ActionBar.Tab getTab(int tabIndex){
        // Reads the shared static map, so it is null before initFragmentTabs runs and for skipped
        // indices.
        ActionBar.Tab tab = sTabs.get(FRAGMENT_TAG + tabIndex);
        return tab;
    }

    @Override
    protected boolean handleIntent(boolean isFirstLaunch) {
        Intent intent = getIntent();
        int extraTab = intent.getIntExtra("extra_tab", -1);
        // On first launch the value is taken even when it is -1; later, only a real index replaces
        // it, so an intent without the extra keeps the earlier choice (launch with 2, then no
        // extra: mExtraTab stays 2).
        if (isFirstLaunch || extraTab >= 0) {
            mExtraTab = extraTab;
        }
        return super.handleIntent(isFirstLaunch);
    }

    protected void initFragmentTabs() {
        FragmentManager fm =  getSupportFragmentManager();
        // 2: tab navigation mode
        mActionBar.setNavigationMode(2);
        mActionBar.setFragmentViewPagerMode(this);
        mActionBar.addOnFragmentViewPagerChangeListener(mFragmentViewPagerChangeListener);

        // Removing the stale fragments by tag lets the tabs re-added under the same "tag-i" names
        // start from new fragments.
        if (sNeedRemoveOldTabs) {
            if (!sTabs.isEmpty()) {
                FragmentTransaction ft = fm.beginTransaction();
                for (String name : sTabs.keySet()) {
                    mActionBar.removeFragmentTab(name);
                    Fragment f = fm.findFragmentByTag(name);
                    if (f != null) {
                        ft.remove(f);
                    }
                }
                ft.commitAllowingStateLoss();
                // Runs the removals now, before tabs with the same tags are added; without this
                // the commit would only run later.
                fm.executePendingTransactions();
            }
            sNeedRemoveOldTabs = false;
        }

        // Cleared in every case so the map names only the tabs built by this call.
        sTabs.clear();

        for (int i = 0; i < getTabCount(); ++i) {
            String name = FRAGMENT_TAG + i;

            ActionBar.Tab tab = mActionBar.newTab();

            tab.setText(getTabText(i));

            ITabActivity.FragmentInfo info = getFragmentInfo(i);
            // A skipped index adds no tab, no map entry and no tab view, but the later names still
            // use the loop index: with 3 tabs and index 1 skipped, the action bar holds tag-0 and
            // tag-2.
            if (info == null) {
                continue;
            }
            // 创建模式为TabViewWithIcon，设置文字
            TabViewWithIcon tabView = (TabViewWithIcon) LayoutInflater.from(BaseTopTabActivity.this).inflate(R.layout.tabview_with_icon, null, false);
            tabView.setText(getTabText(i));

            tab.setCustomView(tabView);
            // The list is created in onCreate, so a subclass that builds the tabs manually must
            // call this after super.onCreate.
            mtabViewWithIconList.add(tabView);
            if (info.isMineFragment) {
                mUpdateTab = tabView;
            }
            sTabs.put(name, tab);

            mActionBar.addFragmentTab(name, tab, info.clazz, info.args, info.hasActionMenu);
        }

        if (mExtraTab >= 0) {
            mActionBar.selectTab(mActionBar.getTabAt(mExtraTab));
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewPager = (CommonViewPager) findViewById(R.id.view_pager);
        // A limit of tabCount minus 1 keeps every other page alive; with 4 tabs the limit is 3.
        mViewPager.setOffscreenPageLimit(getTabCount() - 1);

        mtabViewWithIconList = new ArrayList<TabViewWithIcon>();

        // The flag is read here, so a subclass has to set it before calling super.onCreate.
        if (!mShouldInitTabsManually) {
            initFragmentTabs();
        }
    }

    @Override
    public String onCreateActivityReferer() {
        // Prefers the current fragment's page tag and falls back to the superclass when there is
        // no fragment or the tag is empty.
        String refer = null;
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            refer =  fragment.getPageTag();
        }
        if (TextUtils.isEmpty(refer)) {
            refer =  super.onCreateActivityReferer();
        }
        return refer;
    }

    @Override
    protected void onDestroy() {
        // While a removal is pending the names are kept, so the next initFragmentTabs can find and
        // remove those fragments.
        if (!sNeedRemoveOldTabs) {
            sTabs.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reselects the remembered tab on each new intent whenever mExtraTab is non-negative.
        if (mExtraTab >= 0) {
            mActionBar.selectTab(mActionBar.getTabAt(mExtraTab));
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.market_tab;
    }
}
