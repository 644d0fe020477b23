/*
 * Builds the bottom-tab main screen for a DoubleTabActivity and keeps the bars' colours in step
 * with the selected tab. onCreate restores the requested tab and sub-tab, reuses a cached content
 * view or inflates the layout, wires the views, adds one fragment tab per configured tab, and
 * selects the requested tab at once and again after 100 ms. Tab-selection events from the event
 * bus, and new intents, go through onTabSelected, which stores the result of the tag check in
 * isNewHome and repaints the bottom bar, navigation bar and status bar. The back listener
 * registered in the constructor can turn a back press into a tab switch, using the activity's
 * BackConfig url, the remembered lastPageTag, or the configured default back tag.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Trace;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.main.BaseTabProxyActivityWrapper;
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity;
import com.xiaomi.appuniverse.business_ui.main.homeV2.NativeHomePagePagerFragmentV2;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.model.TabInfo;
import com.xiaomi.appuniverse.ui.guide.HomeGuideInfo;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ExternalLaunchUtil;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.NavigationBarUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UIUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;
import com.xiaomi.appuniverse.util.launch.MainPageQuickLaunchHelper;
import com.xiaomi.appuniverse.widget.BottomTabLayout;
import com.xiaomi.appuniverse.widget.BottomTabLayoutDelegateView;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class DoubleTabProxyActivityWrapper extends BaseTabProxyActivityWrapper {
    private static final String TAG = "DoubleTabProxy";
    public static final String EXTRA_SELECTED_TAB_INDEX = "selected_tab_index";
    private static final String EXTRA_SELECTED_SUB_TAB_INDEX = "selected_sub_tab_index";

    protected FrameLayout rootView;
    protected FrameLayout mContainer;
    protected BottomTabLayout bottomTabLayout;
    public BottomTabLayoutDelegateView bottomTabLayoutDelegateView;
    private UIContext uiContext;

    /**
     * Field initializers run right after super() returns, so backListener is already assigned when
     * it is registered below.
     */
    public DoubleTabProxyActivityWrapper(DoubleTabActivity uiContext) {
        super(uiContext);
        this.uiContext = uiContext;
        mPageConfig = uiContext.getPageConfig();
        uiContext.addLastOnBackPressedListener(backListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Trace.beginSection("DoubleTabProxyActivityWrapper.onCreate");
        // These keys are written in onSaveInstanceState, where the sub-tab is saved as -1 if the
        // current fragment is not a PagerWebFragment.
        if (savedInstanceState != null) {
            mRequestedTab = savedInstanceState.getInt(EXTRA_SELECTED_TAB_INDEX);
            mRequestedSubTab = savedInstanceState.getInt(EXTRA_SELECTED_SUB_TAB_INDEX);
        }

        // The quick-launch helper's prebuilt view is used only for MarketTabActivity. setupView
        // then looks up the same view ids in either view, so both must contain them.
        final View cacheContentView = getCacheContentView();
        if(cacheContentView != null) {
            setContentView(cacheContentView);
        }else{
            setContentView(R.layout.market_tab_with_bottom_tab);
        }

        // setupView must run before initTab and the bar updates, because those methods use
        // bottomTabLayout and the delegate view, which it assigns.
        setupView();

        initTab(bottomTabLayout);
        updateStatusBarDarkMode();
        updateNavigationBarDarkMode();
        // This registration lets onTabSelectStateUpdated receive events. It is undone in
        // onDestroy.
        EventBusWrapper.register(this);
        Trace.endSection();
    }

    @Override
    public int getThemeResId() {
        return DarkUtils.adaptDarkRes(R.style.Phone_Theme_NoTitle, R.style.Phone_Theme_NoTitle_Dark);
    }

    @Override
    protected BaseFragment getCurrentFragment() {
        return ((BottomTabLayout) bottomTabLayout).getCurrentFragment();
    }

    /**
     * Returns -1 when the current fragment has no sub-tabs, meaning it is not a PagerWebFragment.
     */
    public int getSelectedSubTabIndex() {
        BaseFragment fragmentInTab = getCurrentFragment();
        if (fragmentInTab instanceof PagerWebFragment) {
            return ((PagerWebFragment) fragmentInTab).getSelectedSubIndex();
        }
        return -1;
    }

    @Override
    public boolean needSearchView() {
        return false;
    }

    /**
     * Returns null unless the activity is a MarketTabActivity with a quick-launch helper, so the
     * caller falls back to inflating the layout.
     */
    private View getCacheContentView(){
        if (mActivity instanceof com.xiaomi.appuniverse.business_ui.main.MarketTabActivity) {
            MainPageQuickLaunchHelper quickLaunchHelper = ((com.xiaomi.appuniverse.business_ui.main.MarketTabActivity) mActivity).getQuickLaunchHelper();
            if(quickLaunchHelper != null) {
                return quickLaunchHelper.getMainContentView();
            }
        }
        return null;
    }

    private void setupView() {
        rootView = this.findViewById(R.id.fragment_root_view);
        mContainer = this.findViewById(R.id.fragment_container);
        bottomTabLayout = this.findViewById(R.id.tab_container);
        bottomTabLayoutDelegateView = findViewById(R.id.bottom_delegate_view);
        // Interception starts enabled. Later tab switches set it from the type of the current
        // fragment.
        bottomTabLayoutDelegateView.setRealView(bottomTabLayout);
        delegateViewNeedInterceptTouchEvent(true);
        bottomTabLayout.setLeftRightPadding();
        bottomTabLayout.setContainerId(R.id.fragment_container);
        bottomTabLayout.setTabViewClickListener(new BottomTabLayout.OnBottomTabViewClickListener() {
            @Override
            public void onTabViewClick(boolean isSelected) {
                BaseFragment currentTab = getCurrentFragment();
                if (isSelected) {
                    ///无论是否和原来一致, 当前已将tab，都要处理二次点击的逻辑
                    if (currentTab instanceof FragmentInTab) {
                        ((FragmentInTab)currentTab).onClickSelectTab();
                    }
                } else {
                    // When a different tab is clicked, touch interception stays on only if the
                    // current fragment is NativeHomePagePagerFragmentV2.
                    delegateViewNeedInterceptTouchEvent(currentTab instanceof NativeHomePagePagerFragmentV2);
                }
            }

            @Override
            public void onTabViewDoubleClick() {
                BaseFragment currentTab = getCurrentFragment();
                if (currentTab instanceof FragmentInTab) {
                    ((FragmentInTab)currentTab).onDoubleClickTab();
                }
            }
        });

        // The container keeps a bottom margin only when there is more than one tab. With a single
        // tab the margin is 0 and the content reaches the bottom edge.
        int bottomMargin = 0;
        if (getTabCount() > 1) {
            bottomMargin = getResources().getDimensionPixelSize(R.dimen.main_bottom_margin_bottom);
        }
        ((FrameLayout.LayoutParams)mContainer.getLayoutParams()).bottomMargin = bottomMargin;
        DarkUtils.adaptDarkBackground(bottomTabLayout, R.drawable.bg_bottom_layout);
    }

    private void delegateViewNeedInterceptTouchEvent(boolean needInterceptTouchEvent) {
        if(bottomTabLayoutDelegateView!=null) {
            bottomTabLayoutDelegateView.setIfNeedInterceptTouchEvent(needInterceptTouchEvent);
        }
    }

    public BottomTabLayout getTabView() {
        return bottomTabLayout;
    }

    private void initTab(BottomTabLayout tabContainer) {
        int size = getTabCount();
        // If no tab was requested (-1), the configured default bottom tab is selected.
        int selectedTab = mRequestedTab != -1 ? mRequestedTab : PageConfig.defaultSelectedBottomTabIndex;

        for (int i = 0; i < size; ++i) {
            FragmentInfo fragmentInfo = getFragmentInfo(i);
            // Indices whose FragmentInfo is null are skipped, so the layout can hold fewer tabs
            // than the config has.
            if (fragmentInfo != null) {
                TabInfo tabInfo = getTabInfo(i);
                tabContainer.addFragmentTab(tabInfo, fragmentInfo);
                // The abnormal flag sticks once set. For tabs with abNormal false, true, false,
                // the layout ends up with true.
                if (!tabContainer.getHasAbnormal()) {
                    tabContainer.setHasAbnormal(tabInfo.abNormal);
                }
            }
        }
        tabContainer.initInterveneTab();

        // This call only recolours the bars for the chosen tab. The tab itself is shown again by
        // the delayed showTab.
        onTabSelected(selectedTab, mRequestedSubTab, false);
        final int finalSelectedTab = selectedTab;

        ///延时再次选中 tab
        tabContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // finalSelectedTab is fixed when the runnable is posted, but mRequestedSubTab is
                // read when it runs, so a change within those 100 ms is picked up.
                showTab(finalSelectedTab, mRequestedSubTab);
            }
        }, 100);
     }

    @Override
    public int getCurrentIndex() {
        return bottomTabLayout.getSelectedIndex();
    }

    @Override
    public int getTabCount() {
        return mPageConfig.tabs.size();
    }

    public TabInfo getTabInfo(int index) {
        return mPageConfig.getTabInfo(index);
    }

    @Override
    public FragmentInfo getFragmentInfo(int index) {
        Bundle arguments = null;
        // Intent extras go only to the requested tab's fragment. If no tab was requested (-1), no
        // index matches and no tab gets them.
        if(index == mRequestedTab){
            arguments = ExtraParser.getExtrasFromIntent(getIntent());
        }
        int selectedTab = mRequestedTab != -1 ? mRequestedTab : PageConfig.defaultSelectedBottomTabIndex;
        // The sub-tab falls back to the selected tab's own default sub-tab when none was
        // requested.
        int selectedSubIndex = mRequestedSubTab != -1 ? mRequestedSubTab
                : getTabInfo(selectedTab).getDefaultSelectedSubTabIndex();
        return mPageConfig.getFragmentInfo(index,selectedTab, selectedSubIndex,arguments);
    }

    @Override
    public String getTabText(int index) {
        return mPageConfig.getTabInfo(index).getTitle();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A web-triggered tab change records the tag of the tab being left in lastPageTag. The
        // flag makes the next selection event keep that tag, so back can return to it.
        if (intent != null && intent.getBooleanExtra("tabChangeFromWeb",false)) {
            isByLoadPageIntent = true;
            TabInfo oldTabInfo = getCurrentTabInfo();
            lastPageTag = (oldTabInfo != null) ? oldTabInfo.getTag() : "";
        }

        updateStatusBarDarkMode();

        showTab(mRequestedTab, mRequestedSubTab);

        // fromNewIntent is true here, which is the only case where the native home tag counts as a
        // dark bottom tab.
        onTabSelected(mRequestedTab, mRequestedSubTab, true);
    }

    private TabSelectedEvent lastData;

    @Override
    public void onStop() {
        super.onStop();

        // Clearing the tag on stop stops a later back press from returning to a tab remembered
        // before the screen was left.
        lastPageTag = "";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final int selectedTab = getCurrentIndex();
        final int selectedSubTab = getSelectedSubTabIndex();
        outState.putInt(EXTRA_SELECTED_TAB_INDEX, selectedTab);
        outState.putInt(EXTRA_SELECTED_SUB_TAB_INDEX, selectedSubTab);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onTabSelectStateUpdated(TabSelectedEvent data) {
        // Events are filtered in order. Events from other activity instances, an event equal to
        // the last one handled, and index -1 are all dropped.
        if (data == null || data.getActivityHashCode() != mActivity.hashCode()) {
            return;
        }
        if (data.equals(lastData)) {
            return;
        }
        int index = data.getIndex();
        if (index == -1) {
            return;
        }
        boolean isSelect = data.getSelected();
        int subIndex = data.getSubIndex();
        // lastData is updated for deselect events too, but only select events change state or
        // colours.
        lastData = data;
        if (isSelect) {
            // The first selection after a web-triggered intent consumes the flag and keeps
            // lastPageTag. Any other selection clears it.
            if (isByLoadPageIntent) {
                isByLoadPageIntent = false;
            } else {
                lastPageTag = "";
            }
            ///刷新状态栏
            onTabSelected(index, subIndex, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBusWrapper.unregister(this);
        if (bottomTabLayout != null) {
            bottomTabLayout.onRelease();
        }
    }

    private void updateStatusBarDarkMode() {
        UIUtils.setStatusBarDarkMode(mActivity, false);
    }

    private void updateNavigationBarDarkMode() {
        ///三键导航栏不需要修改颜色
        if (NavigationBarUtils.isThreeButtonNavBar(mActivity)) {
            return;
        }
        if(Client.isEnableDarkMode()) {
            UIUtils.setNavigationBarColor(mActivity, AppGlobals.getResources().getColor(R.color.bottom_tab_bg_color));
        }
    }

    /**
     * 根据选中的 tab 刷新底部栏和状态栏颜色
     */
    private void onTabSelected(final int index, int subIndex, boolean fromNewIntent){
        // If the tag is null, isNewHome keeps its previous value. The bottom bar is still
        // repainted from that value.
        String tag = PageConfig.get().getTabTagFromIndexAndSubIndex(index, subIndex);
        if(tag!=null) {
            isNewHome = showDarkColorBottomTab(tag, fromNewIntent);
        }
        adapterDarkColorBottomTab();

        if(!HomeGuideInfo.INSTANCE.isHomeGuidePageShow()) {
            /**
             * HomeGuideInfo#isHomeGuidePageShow 来判断引导页是否正在展示，如果正在展示这里就不修改状态栏
             */
            AppGlobals.getMainHandler().post(() -> {
                // isNewHome is read when the posted runnable runs, not when it is posted. Example:
                // tag native_market_feature makes isNewHome true, so the status bar gets dark mode
                // even with the client's dark mode off.
                UIUtils.setStatusBarDarkMode(mActivity, Client.isEnableDarkMode() || isNewHome);
            });
        }
    }

    /**
     * && binds tighter than ||, so only native_market_home also needs fromNewIntent. The other
     * three tags are dark in every case.
     */
    private boolean showDarkColorBottomTab(String tag, Boolean fromNewIntent) {
        return TextUtils.equals(tag, "native_market_feature")
                || TextUtils.equals(tag, "native_market_playlet")
                || TextUtils.equals(tag, "native_market_sub_live")
                || TextUtils.equals(tag, "native_market_home") && fromNewIntent;
    }

    private void adapterDarkColorBottomTab() {
        ThreadUtils.runOnMainThread(()->{
            // When isNewHome is true, the bottom bar uses the new background and the navigation
            // bar uses color_ff1a1a1a. Otherwise both get the standard bottom-tab colours.
            if(isNewHome) {
                bottomTabLayout.setBackgroundDrawable(AppGlobals.getResources().getDrawable(R.drawable.bg_bottom_layout_new));
                UIUtils.setNavigationBarColor(mActivity, AppGlobals.getResources().getColor(R.color.color_ff1a1a1a));
            }else{
                bottomTabLayout.setBackgroundDrawable(AppGlobals.getResources().getDrawable(R.drawable.bg_bottom_layout));
                UIUtils.setNavigationBarColor(mActivity, AppGlobals.getResources().getColor(R.color.bottom_tab_bg_color));
            }
        });
    }

    private void showTab(int selectedTab, int selectedSubTab) {
        // Requests are ignored before the tab layout exists and when no tab index was given (-1).
        if (bottomTabLayout != null && selectedTab != -1) {
            bottomTabLayout.show(selectedTab, selectedSubTab);
        }
    }

    public FrameLayout getContainer() {
        return mContainer;
    }

    public FrameLayout getRootView() {
        return rootView;
    }

    /**
     * 二级 Tab 的 immersive 状态上报
     */
    public static class SelectedImmersiveTabEvent {
        public final String immersiveColor;
        public final String parentTag;
        public final int indicatorColor;
        public final ColorStateList titleColor;

        /**
         * Carries the colours of a selected immersive sub-tab together with the tag of its parent
         * tab.
         */
        public SelectedImmersiveTabEvent(String immersiveColor, String parentTag, int indicatorColor, ColorStateList titleColor) {
            this.immersiveColor = immersiveColor;
            this.parentTag = parentTag;
            this.indicatorColor = indicatorColor;
            this.titleColor = titleColor;
        }
    }

    /**
     * Returns null when nothing is selected or the index is invalid. It returns the sub-tab's
     * TabInfo when the current fragment is a PagerWebFragment with a valid sub index, and the
     * parent tab's TabInfo otherwise. Example: index 2 with sub index 1 valid returns
     * subTabs.get(1).
     */
    private TabInfo getCurrentTabInfo() {
        int curIndex = getCurrentIndex();
        if (curIndex == -1) {
            return null;
        }

        TabInfo curTabInfo = null;
        int curSubIndex = -1;

        BaseFragment fragmentInTab = getCurrentFragment();
        if (fragmentInTab instanceof PagerWebFragment) {
            curSubIndex = ((PagerWebFragment) fragmentInTab).getSelectedSubIndex();
        }

        if (mPageConfig.isTabValid(curIndex)) {
            curTabInfo = mPageConfig.getTabInfo(curIndex);
            List<TabInfo> subTabs = curTabInfo.getSubTabs();
            if (mPageConfig.isTabValid(curSubIndex, subTabs)) {
                curTabInfo = subTabs.get(curSubIndex);
            }
        }

        return curTabInfo;
    }

    /**
     * Writes lastPageTag into the TabInfo object held by the page config, so the value stays on
     * that tab.
     */
    private void refreshBackPageTag(TabInfo back) {
        if (back != null) {
            back.backPageTag = lastPageTag;
        }
    }

    /**
     * Set by a web-triggered onNewIntent and consumed by the next select event.
     */
    private boolean isByLoadPageIntent = false;
    /**
     * The result of the last dark-bottom-tab tag check, read by the runnables posted from
     * onTabSelected.
     */
    private boolean isNewHome = false;
    /**
     * Tag of the tab left by a web-driven switch. An empty string means there is none to return
     * to.
     */
    private String lastPageTag = "";

    /**
     * 处理 BackConfig 中配置的首页 Tab 跳转
     */
    private boolean handleBackConfig() {
        // Returns true only when the url has a valid scheme, its target page is home, and its tag
        // maps to a tab index (not -1).
        BaseActivity.BackConfig backConfig = mActivity.getBackConfig();
        if (backConfig == null || TextUtils.isEmpty(backConfig.url)) {
            return false;
        }

        Uri uri = Uri.parse(backConfig.url);
        if (uri == null || !UriUtils.isValidScheme(uri.getScheme())) {
            return false;
        }

        String pageName = UriUtils.getTargetPage(uri);
        if (!"home".equals(pageName)) {
            return false;
        }

        String tag = UriUtils.getStringParameter(backConfig.url, "tag");
        String subTag = UriUtils.getStringParameter(backConfig.url, "subTag");
        int parentTabIndex = getIndexFromTag(tag);
        if (parentTabIndex != -1) {
            int subTabIndex = getIndexFromSubTag(parentTabIndex,subTag);
            showTab(parentTabIndex, subTabIndex);
            // The back config is replaced with an empty one, so the next back press does not jump
            // to the same tab again.
            mActivity.setBackConfig(new BaseActivity.BackConfig());
            // The external launch tags are cleared and then hold exactly this tag and subTag.
            ExternalLaunchUtil.Companion.getExternalLaunchTags().clear();
            ExternalLaunchUtil.Companion.getExternalLaunchTags().add(tag);
            ExternalLaunchUtil.Companion.getExternalLaunchTags().add(subTag);
            return true;
        }

        return false;
    }

    /**
     * 监听 Back 事件，处理点击 BackConfig 以及 BackPageTag Tab 跳转的功能。
     */
    private BaseActivity.OnBackListener backListener = () -> {
        // Returns true when the back press was turned into a tab switch. It acts only when the
        // client config allows it and the activity is a MarketTabActivity.
        if (ClientConfig.get().isBackToConfigTabAllowedV2 && mActivity instanceof MarketTabActivity) {
            if (handleBackConfig()) {
                return true;
            }
            TabInfo curTabInfo = getCurrentTabInfo();
            // The current tab's backPageTag is refreshed from lastPageTag before it is compared.
            refreshBackPageTag(curTabInfo);
            if (curTabInfo != null) {
                String defaultBackToPageTag = PageConfig.get().getDefaultBackToPageTag();
                String curTag = curTabInfo.getTag();
                // The remembered page wins over the configured default. Example: backPageTag a on
                // current tag b shows a without reload. If the target equals the current tag, the
                // press falls through to false and normal back handling runs.
                if (!TextUtils.isEmpty(curTabInfo.backPageTag) && !curTabInfo.backPageTag.equals(curTag)) {
                    PageConfig.shouldReloadBackPage = false;
                    showTab(curTabInfo.backPageTag);
                    return true;
                } else if (!TextUtils.isEmpty(defaultBackToPageTag) && !defaultBackToPageTag.equals(curTag)) {
                    PageConfig.shouldReloadBackPage = true;
                    showTab(defaultBackToPageTag);
                    return true;
                }
            }
        }
        return false;
    };

    private void showTab(String pageTag) {
        // A lookup result that does not have exactly two entries (tab index and sub index) is
        // ignored.
        int[] tabIndexAndSubIndex = mPageConfig.getTabIndexAndSubIndexFromTag(pageTag);
        if (tabIndexAndSubIndex.length != 2) {
            return;
        }
        showTab(tabIndexAndSubIndex[0], tabIndexAndSubIndex[1]);
    }
}
