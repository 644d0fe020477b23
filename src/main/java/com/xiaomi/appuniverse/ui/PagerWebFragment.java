/*
 * Hosts a tab strip above a swipeable pager whose pages are the sub-tabs described by a
 * PagerTabsInfo read from the fragment arguments under "tabConfig". handleOnCreate parses that
 * config and works out the starting sub-index. loadTabContent then builds the adapter, choosing
 * each page's fragment class, wires the tab container and selects the starting page. Each
 * selection change runs through setItemSelected, which tells the pages whether they are selected,
 * posts a TabSelectedEvent and keeps the second-floor helper in step. Sub-tab exposure analytics
 * run on idle, on show and after load, and flag each TabInfo so it reports once until hiding
 * clears the flags.
 */
package com.xiaomi.appuniverse.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.OriginalViewPager;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.base.NativeBasePagerFragment;
import com.xiaomi.appuniverse.business_ui.base.NativeInTabFragment;
import com.xiaomi.appuniverse.business_ui.base.NativeInTabFragmentInfo;
import com.xiaomi.appuniverse.business_ui.base.NativeInTabFragmentInfoManager;
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils;
import com.xiaomi.appuniverse.business_ui.main.rank.NativeRankSubPageFragment;
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentInTab;
import com.xiaomi.appuniverse.common.component.pager.BasePagerTabContainer;
import com.xiaomi.appuniverse.common.utils.SubScribeTabHelper;
import com.xiaomi.appuniverse.common.webview.CommonWebView;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.model.TabInfo;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.Position;
import com.xiaomi.appuniverse.util.TalkBackUtil;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.TypeSafeBundle;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.ViewUtils;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses customise it through getExtraPageParam, getWebUrl, getLayoutContentView,
 * notifyPagerInitItem, onSelectedSubFragment and onViewPagerInitComplete, which are empty or
 * pass-through here.
 */
public class PagerWebFragment extends SecondFloorSupportedFragment
        implements WebViewLazyLoadFragment.WebViewInitCallback {
    private static final String TAG = "PagerWebFragment";
    protected BasePagerTabContainer basePagerTabContainer;
    protected FragmentPagerAdapter adapter;
    /**
     * Filled lazily, either in handleOnCreate or by initPagerTabInfo when it is given null, so it
     * may already be set before handleOnCreate runs.
     */
    protected TypeSafeBundle args;
    public CommonViewPager pager;
    public PagerTabsInfo pagerTabsInfo;
    /**
     * Kept so refreshPageTabInfo can replay onActivityCreated with the same bundle.
     */
    private Bundle savedIntanceState;
    /**
     * Stays -1 until setItemSelected first runs; it is then passed to native pages as the previous
     * position.
     */
    private int lastSelectedPosition = -1;
    private String selectedTabTag;
    private String selectedSubTabTag;
    private SubScribeTabHelper subScribeTabHelper;

    private PagerFragmentAnalyticsController analyticsController;

    /**
     * The page currently selected, stored clamped by toValidIndex whenever it changes.
     */
    private int selectedSubIndex;
    /**
     * The index computed at init. Web pages receive it as "requestedPagerIndex", and swiping does
     * not update it.
     */
    private int requestedSubIndex;

    /**
     * The position prefix keeps keys distinct when two tabs share a tag; position 2 with tag "x"
     * gives "2_x".
     */
    private String getFragmentTag(int position) {
        return position + "_" + pagerTabsInfo.getTag(position);
    }

    /**
     * Searches the sub-tabs of the rank config parsed by WebResourceManager and returns the first
     * one whose tag matches. It returns null if that config is missing or no tag matches.
     */
    private TabInfo getTabInfoByTagV2(String tag) {
        TabInfo rankTabInfo = WebResourceManager.parseRankTabInfo();
        if (rankTabInfo == null) {
            return null;
        }
        List<TabInfo> subTabs = rankTabInfo.getSubTabs();
        for (int i = 0; i < subTabs.size(); i++) {
            TabInfo tabInfo = subTabs.get(i);
            if (TextUtils.equals(tag, tabInfo.getTag())) {
                return tabInfo;
            }
        }
        return null;
    }

    /**
     * Must run after pagerTabsInfo is set, because parseRequestSubIndex dereferences it. Each call
     * also replaces the analytics controller with one seeded with the new index.
     */
    private void initSelectedSubIndex() {
        selectedSubIndex = parseRequestSubIndex(args);
        requestedSubIndex = selectedSubIndex;

        analyticsController = new PagerFragmentAnalyticsController(this, selectedSubIndex);
    }

    /**
     * Missing keys become empty strings. If args is null, both fields keep their previous values.
     */
    private void initSelectedTabTag() {
        if (args != null) {
            selectedTabTag = args.getString("extra_tab_tag", "");
            selectedSubTabTag = args.getString("extra_sub_tab_tag", "");
        }
    }

    @SuppressLint("RestrictedApi")
    private void initViewPager() {
        // A limit equal to the tab count keeps every created page alive, so adapter.getFragment
        // can find any of them later.
        pager.setOffscreenPageLimit(pagerTabsInfo.tabCount());
        pager.setOnPageChangeListener(new OriginalViewPager.OnPageChangeListener() {


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swipes and programmatic setCurrentItem calls are both reported here as "scroll".
                // Tab clicks are reported separately in onTabPreChange before the change.
                analyticsController.reportPageSelected("scroll", position);
                // The old page is deselected before the new one is selected. After going from page
                // 0 to page 2, setItemSelected(0,false) leaves lastSelectedPosition at 0, so page
                // 2's native onSelect receives 0 as its previous position.
                if (selectedSubIndex != position && selectedSubIndex >= 0 &&
                        selectedSubIndex < pager.getAdapter().getCount()) {
                    setItemSelected(selectedSubIndex, false);
                }
                setItemSelected(position, true);
                // The index is updated only after both pages were notified, so the helper and
                // onSelectedSubFragment see the new page.
                setSelectedSubIndex(position);
                if (secondFloorHelper != null) {
                    secondFloorHelper.onSelectedPageUpdated(selectedSubIndex);
                }
                onSelectedSubFragment(getSelectedSubFragment());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        adapter = new FragmentPagerAdapter(getActivity(),
                getChildFragmentManager()) {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Every page the adapter hands out is first told it is not selected. Real
                // selection arrives later through setItemSelected.
                Object item = super.instantiateItem(container, position);
                if (item instanceof IFragmentInTab) {
                    ((IFragmentInTab) item).onSelect(false);
                }
                if (item instanceof WebViewLazyLoadFragment) {
                    WebViewLazyLoadFragment webViewLazyLoadFragment = (WebViewLazyLoadFragment) item;
                    // Passes pager and tab context to the web page: its own index and tag, the
                    // requested sub-index and tab index, and whether the second floor is on.
                    webViewLazyLoadFragment.setPageParam("isPagerPage", true).setPageParam("pagerIndex", position)
                            .setPageParam("pagerTag", pagerTabsInfo.getTag(position)).setPageParam("requestedPagerIndex", requestedSubIndex)
                            .setPageParam("tabIndex", tabIndex).setPageParam("tab_tag", getPageConfig()
                                    .getTabTagFromIndex(tabIndex)).setPageParam("requestedTabIndex", requestedTabIndex)
                            .setPageParam("secondFloorEnabled", secondFloorSupported);

                    // Subclass parameters are applied after the built-in ones, so a subclass value
                    // for the same key replaces the built-in one.
                    setExtraPageParam(webViewLazyLoadFragment, getExtraPageParam(pagerTabsInfo
                            .getTag(position)));
                    webViewLazyLoadFragment.setTouchInterceptor(pager);
                    // getWebUrl lets subclasses rewrite each tab's URL; the default returns it
                    // unchanged.
                    webViewLazyLoadFragment.setUrl(getWebUrl(pagerTabsInfo.getUrl(position)));
                    webViewLazyLoadFragment.addWebViewInitCallback(PagerWebFragment.this);
                } else if (item instanceof NativeInTabFragment) {
                    // Reads "bottomBlankHeight_<tag>" from the subclass params. With the default
                    // empty map the value is null, Integer.parseInt throws, and the exception is
                    // swallowed, so the height stays unset.
                    String bottomBlankHeight = getExtraPageParam(pagerTabsInfo.getTag(position)).get("bottomBlankHeight_" + pagerTabsInfo.getTag(position));
                    try {
                        ((NativeInTabFragment) item).setBottomBlankHeight(Integer.parseInt(bottomBlankHeight));
                    } catch (Exception unused) {
                    }
                }
                notifyPagerInitItem(item);
                return item;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return pagerTabsInfo.getTitle(position);
            }
        };
        // Each tab gets its page class in priority order: a registered native fragment, the
        // download history list, the game-subscribe page, and otherwise a lazily loaded web view.
        for (int i = 0; i < pagerTabsInfo.tabCount(); i++) {
            Bundle bundle = new Bundle();
            Class<? extends BaseFragment> cls;
            String tag = pagerTabsInfo.getTag(i);
            String url = pagerTabsInfo.getUrl(i);
            NativeInTabFragmentInfo nativeInTabFragmentInfo = NativeInTabFragmentInfoManager.getManager()
                    .getNativeInTabFragmentInfo(tag, url);
            if (nativeInTabFragmentInfo != null) {
                cls = nativeInTabFragmentInfo.getDefaultInTabFragmentClass();
                bundle.putString("tabTag", tag);
                bundle.putString("tag", tag);
                // A rank tab with no URL is given the literal string "null" as its URL.
                if (TextUtils.isEmpty(url) && PageConfig.isRankTabPage(tag)) {
                    url = "null";
                }
                bundle.putString("tabUrl", url);
                // For the two rank tags this also puts the rank sub-tab config in the bundle under
                // "tabConfig".
                addExtraParamsToSubFragment(tag, bundle);
            } else if (isDownloadHistory(i)) {
                cls = DownloadHistoryRvFragment.class;
                bundle.putString("pageTag", pagerTabsInfo.getTag(i));
            } else if ("home_subscribe_game".equals(tag)) {
                // Without subscribe info the tag falls back to a plain web page, and no
                // SubScribeTabHelper is created.
                if (pagerTabsInfo.getTabInfo().get(tag) == null || pagerTabsInfo.getTabInfo().get(tag).subscribeGameInfo == null) {
                    cls = WebViewLazyLoadFragment.class;
                } else {
                    cls = GameSubscribeWebFragment.class;
                    subScribeTabHelper = new SubScribeTabHelper();
                    String appId = pagerTabsInfo.getTabInfo().get(tag).subscribeGameInfo.appId;
                    subScribeTabHelper.setGameSubscribeAppId(appId);
                    bundle.putString("appId", appId);
                    bundle.putString("btnColor", pagerTabsInfo.getTabInfo().get(tag).subscribeGameInfo.btnColor);
                    bundle.putString("fontColor", pagerTabsInfo.getTabInfo().get(tag).subscribeGameInfo.fontColor);
                }
            } else {
                cls = WebViewLazyLoadFragment.class;
            }
            adapter.addFragment(getFragmentTag(i), cls, bundle);
            // Abnormal sub-tab info is recorded only when supportAbnormalSubTab allows it, which
            // by default means this fragment is in a primary tab.
            if (supportAbnormalSubTab()) {
                adapter.addSubTabNormalInfo(pagerTabsInfo, i);
            }
        }
        pager.setAdapter(adapter);
        // Calls the pager's private populate method through reflection right after setAdapter, so
        // the pager builds its items at once. If the lookup or call fails, the error is only
        // logged.
        try {
            Class[] parameterTypes = new Class[0];
            Method m = OriginalViewPager.class.
                    getDeclaredMethod("populate", parameterTypes);
            m.setAccessible(true);
            m.invoke(pager);
        } catch (Exception e) {
            Log.e(TAG, "invoke " + e.toString());
        }
        // Tab styling comes from the config and is applied before the container is bound to the
        // pager.
        basePagerTabContainer.setTabColor(pagerTabsInfo.getTabColor());
        basePagerTabContainer.setTitleColor(pagerTabsInfo.getTitleColor());
        basePagerTabContainer.setIndicatorColor(pagerTabsInfo.getIndicatorColor());
        basePagerTabContainer.setTabSpacing(pagerTabsInfo.getTabSpacing());
        basePagerTabContainer.setMaxTabSpacing(pagerTabsInfo.getMaxTabSpacing());
        basePagerTabContainer.setMinTabSpacing(pagerTabsInfo.getMinTabSpacing());
        basePagerTabContainer.addTabChangedListener(new BasePagerTabContainer.TabListener() {
            @Override
            public void onTabPreChange(int cur, int intoWhich) {
                analyticsController.reportPageSelected("clickTab", intoWhich);
                if (PagerWebFragment.this instanceof INativeFragmentContext) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("item_type", "tab_bar");
                    // intoWhich is clamped before the title lookup, so an out-of-range index still
                    // names a real tab.
                    params.put("item_name", pagerTabsInfo.getTitle(pagerTabsInfo.toValidIndex(intoWhich)));
                    DetailTrackUtils.trackOneTrackEvent((INativeFragmentContext) PagerWebFragment.this, "click", params);
                }
            }
        });
        basePagerTabContainer.setIdleListener(new BasePagerTabContainer.IdleListener() {
            @Override
            public void onIdle() {
                // When the tab strip settles, checks the subscribe tab and the sub-tabs for new
                // exposures.
                detectExposureGameSubscribeTab();
                trackTabsExposeEvent();
            }
        });
        // The strip is bound before setCurrentItem so it shows the starting page. loadTabContent
        // then selects that page itself instead of relying on the listener.
        basePagerTabContainer.setViewPager(pager);
        pager.setCurrentItem(selectedSubIndex);
        onViewPagerInitComplete();
    }

    private boolean isDownloadHistory(int position) {
        return PageConfig.isDownloadHistoryTab(pagerTabsInfo.getTag(position));
    }

    /**
     * Records the page's non-empty from_ref, but only on selection and only for
     * NativeBasePagerFragment subclasses other than NativeRankSubPageFragment.
     */
    private void resetFromRefForH5(boolean selected) {
        if (selected && (this instanceof NativeBasePagerFragment) &&
                !(this instanceof NativeRankSubPageFragment)) {
            String fromRef = ((NativeBasePagerFragment) this).getPageRefInfo().getLocalOneTrackParam("from_ref");
            if (!TextUtils.isEmpty(fromRef)) {
                FromDataManager.recordFromRef(fromRef);
            }
        }
    }

    private void setExtraPageParam(WebViewLazyLoadFragment webViewLazyLoadFragment, Map<String, String> params) {
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                webViewLazyLoadFragment.setPageParam(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Ignored before the adapter exists or when position is out of range. A page counts as
     * selected only if it was asked to be and this fragment is itself selected. With selected=true
     * while isSelected is false, the page gets onSelect(false).
     */
    private void setItemSelected(int position, boolean selected) {
        FragmentPagerAdapter fragmentPagerAdapter;
        if (!(adapter == null || position < 0 || position >= (fragmentPagerAdapter = adapter).getCount())) {
            Fragment fragment = fragmentPagerAdapter.getFragment(position, false);
            if (fragment instanceof IFragmentInTab) {
                resetFromRefForH5(selected);
                boolean pageSelected = false;
                if (selected && isSelected) {
                    pageSelected = true;
                }
                ((IFragmentInTab) fragment).onSelect(pageSelected);
                // Uses the web view of the pager's current item. The global shouldReloadBackPage
                // flag is cleared before the reload call, so a single request triggers at most one
                // reload.
                CommonWebView innerWebView = getCurrentWebView();
                if (pageSelected && innerWebView != null && PageConfig.shouldReloadBackPage) {
                    PageConfig.shouldReloadBackPage = false;
                    innerWebView.callJsFunc("reloadPage", "", null);
                }
                // The event is posted only when the config maps this tag to exactly a tab index
                // and a sub-index.
                int[] tabAndSubIndex = PageConfig.get().getTabIndexAndSubIndexFromTag(pagerTabsInfo.getTag(position));
                if (tabAndSubIndex.length == 2) {
                    EventBusWrapper.post(new TabSelectedEvent(getActivity().hashCode(), pageSelected, tabAndSubIndex[0], tabAndSubIndex[1]));
                }
            } else if (fragment instanceof INativeFragmentInTab) {
                boolean pageSelected = false;
                if (selected && isSelected) {
                    pageSelected = true;
                }
                ((INativeFragmentInTab) fragment).onSelect(pageSelected, lastSelectedPosition, position);
                int[] tabAndSubIndex = PageConfig.get().getTabIndexAndSubIndexFromTag(pagerTabsInfo.getTag(position));
                if (tabAndSubIndex.length == 2) {
                    EventBusWrapper.post(new TabSelectedEvent(getActivity().hashCode(), pageSelected, tabAndSubIndex[0], tabAndSubIndex[1]));
                }
            } else if (fragment != null) {
                Log.w(TAG, "cannot select fragment " + fragment.getClass());
            }
            // Updated even when the page is null or of an unsupported type.
            lastSelectedPosition = position;
        }
    }

    private void setSelectedSubIndex(int index) {
        selectedSubIndex = toValidIndex(index);
    }

    /**
     * Can run before handleOnCreate, so it parses the tab config from the arguments on demand.
     */
    private int toValidIndex(int index) {
        if (pagerTabsInfo == null) {
            pagerTabsInfo = initPagerTabInfo(args);
        }
        return pagerTabsInfo.toValidIndex(index);
    }

    /**
     * Reports each sub-tab that is not yet flagged as exposed and whose tab view is fully on
     * screen, then flags it so later idle callbacks skip it. For the two rank tabs the parent tag
     * is added as oneTrackSubRef.
     */
    private void trackSingleTabExposeEvent(HashMap<String, Object> eventMap, TabInfo currentTabInfo) {
        List<TabInfo> subTabs = currentTabInfo.getSubTabs();
        if (subTabs.isEmpty()) {
            return;
        }
        for (TabInfo subTab : subTabs) {
            if (!subTab.isExposed() && isTargetSubTabCompletelyVisible(subTab.getTag())) {
                if (currentTabInfo.getTag().equals("native_market_rank_game")
                        || currentTabInfo.getTag().equals("native_market_rank_software")) {
                    eventMap.put("oneTrackSubRef", currentTabInfo.getTag());
                }
                eventMap.put("item_name", subTab.getTitle());
                subTab.setExposed(true);
                OneTrackAnalyticUtils.trackEvent("expose", eventMap);
            }
        }
    }

    /**
     * Applies only to the two rank tags. If the tag matches the tab requested in the arguments,
     * the requested sub-tab becomes that config's default and this fragment is marked selected.
     * initSelectedTabTag must therefore have run earlier, which handleOnCreate ensures.
     */
    protected void addExtraParamsToSubFragment(String extraTag, Bundle bundle) {
        if ("native_market_rank_software".equals(extraTag)
                || "native_market_rank_game".equals(extraTag)) {
            TabInfo tabInfo = getTabInfoByTagV2(extraTag);
            if (tabInfo != null) {
                PagerTabsInfo fromTabInfo = PagerTabsInfo.fromTabInfo(tabInfo);
                if (TextUtils.equals(extraTag, selectedTabTag)) {
                    fromTabInfo.setDefaultSelectedTag(selectedSubTabTag);
                    isSelected = true;
                }
                if (bundle != null) {
                    bundle.putParcelable("tabConfig", fromTabInfo);
                }
            }
        }
    }

    /**
     * Resets the exposure flags so the sub-tabs are reported again the next time the fragment is
     * shown.
     */
    public void clearTabsExposeStatus(TabInfo tabInfo) {
        if (tabInfo == null) {
            return;
        }
        List<TabInfo> subTabs = tabInfo.getSubTabs();
        if (subTabs.isEmpty()) {
            return;
        }
        for (TabInfo subTab : subTabs) {
            subTab.setExposed(false);
        }
    }

    /**
     * Does nothing unless initViewPager created the helper, which happens only when subscribe-game
     * info was present.
     */
    protected void detectExposureGameSubscribeTab() {
        if (isTargetSubTabCompletelyVisible("home_subscribe_game")) {
            SubScribeTabHelper helper = subScribeTabHelper;
            if (helper != null) {
                helper.postGameSubscribeTabExposure();
            }
        }
    }

    public TabInfo getCurrentTabInfo() {
        return PageConfig.get().getTabInfoByTag(getTabTag());
    }

    /**
     * Returns null before initViewPager, or when the current page is not a lazily loaded web
     * fragment.
     */
    public CommonWebView getCurrentWebView() {
        if (adapter == null) {
            Log.w(TAG, "getCurrentWebView before init");
            return null;
        }
        CommonWebView commonWebView = null;
        int currentItem = pager.getCurrentItem();
        Fragment fragment;
        WebViewLazyLoadFragment webViewLazyLoadFragment = currentItem >= 0 &&
                currentItem < adapter.getCount() &&
                ((fragment = adapter.getFragment(currentItem, false)) instanceof WebViewLazyLoadFragment) ?
                (WebViewLazyLoadFragment) fragment : null;
        if (webViewLazyLoadFragment != null) {
            commonWebView = webViewLazyLoadFragment.getInnerWebView();
        }
        return commonWebView;
    }

    /**
     * Default hook returns an empty map. Subclasses supply per-tag page params, including the
     * "bottomBlankHeight_<tag>" entries.
     */
    protected Map<String, String> getExtraPageParam(String tag) {
        return new HashMap();
    }

    /**
     * Returning null makes onCreateView inflate getLayoutResId instead. Either layout must contain
     * web_pager and web_tab_container.
     */
    protected View getLayoutContentView(ViewGroup viewGroup) {
        return null;
    }

    protected int getLayoutResId() {
        return R.layout.pager_web_fragment;
    }

    /**
     * Returns null when there is no adapter or the stored index is outside the adapter's range.
     */
    public Fragment getSelectedSubFragment() {
        FragmentPagerAdapter fragmentPagerAdapter = adapter;
        if (fragmentPagerAdapter == null || selectedSubIndex < 0 ||
                selectedSubIndex >= fragmentPagerAdapter.getCount()) {
            return null;
        }
        return adapter.getFragment(selectedSubIndex, false);
    }

    public int getSelectedSubIndex() {
        return selectedSubIndex;
    }

    /**
     * Returns null for a tag not in the config, found by a negative index from findTagIndex.
     */
    protected View getTabViewByTag(String tag) {
        int tagIndex = pagerTabsInfo.findTagIndex(tag);
        if (tagIndex < 0) {
            return null;
        }
        return basePagerTabContainer.getTabViewAt(tagIndex);
    }

    protected String getWebUrl(String url) {
        return url;
    }

    /**
     * args may already be filled by an earlier toValidIndex call. The sub-index and the requested
     * tab tags are set up only when a tab config exists.
     */
    public void handleOnCreate(Bundle bundle) {
        super.handleOnCreate(bundle);
        if (args == null) {
            args = getTypeSafeArguments();
        }
        pagerTabsInfo = initPagerTabInfo(args);
        if (pagerTabsInfo != null) {
            initSelectedSubIndex();
            initSelectedTabTag();
        }
    }

    /**
     * -1 and the current index are ignored. Before the pager has child views, only the clamped
     * index is stored, and initViewPager applies it. Afterwards the pager scrolls smoothly, and
     * onPageSelected updates the index.
     */
    public void handleSelectedSubIndex(int index) {
        if (index != -1 && index != selectedSubIndex) {
            ViewGroup viewGroup = pager;
            if (viewGroup == null || viewGroup.getChildCount() <= 0) {
                setSelectedSubIndex(index);
                return;
            }
            pager.setCurrentItem(index, true);
        }
    }

    @Override
    public void initCompleted() {
    }

    /**
     * When given null, reads the arguments and caches them in args. The result is null if no
     * "tabConfig" parcelable is present.
     */
    protected PagerTabsInfo initPagerTabInfo(TypeSafeBundle typeSafeBundle) {
        if (typeSafeBundle == null) {
            typeSafeBundle = getTypeSafeArguments();
            args = typeSafeBundle;
        }
        return (PagerTabsInfo) typeSafeBundle.getParcelable("tabConfig");
    }


    /**
     * Enabled only when the superclass allows it and the config URL has secondFloorV2Enabled set
     * to true. It is false before the tab config is loaded.
     */
    @Override
    protected boolean isSecondFloorSupported() {
        PagerTabsInfo pagerTabsInfo = this.pagerTabsInfo;
        if (pagerTabsInfo == null) {
            return false;
        }
        return super.isSecondFloorSupported() && UriUtils.getBooleanParameter(pagerTabsInfo.getConfigUrl(), "secondFloorV2Enabled", false);
    }

    /**
     * Fully visible means the left edge is at least 0, the right edge does not pass the screen
     * width, and getLocalVisibleRect reports some visible part. On a 1080-wide screen, a tab at
     * x=1000 with width 120 ends at 1120 and is rejected.
     */
    protected boolean isTargetSubTabCompletelyVisible(String tag) {
        View tabViewByTag = getTabViewByTag(tag);
        boolean completelyVisible = false;
        if (tabViewByTag == null) {
            return false;
        }
        if (getActivity() != null) {
            Point point = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(point);
            int screenWidth = point.x;
            int screenHeight = point.y;
            Position positionInWindow = ViewUtils.getPositionInWindow(tabViewByTag);
            int tabLeft = positionInWindow.x;
            if (tabLeft >= 0 && tabLeft + positionInWindow.width <= screenWidth && tabViewByTag.getLocalVisibleRect(new Rect(0, 0, screenWidth, screenHeight))) {
                completelyVisible = true;
            }
        }
        return completelyVisible;
    }

    /**
     * Returns false without a tab config. Otherwise it builds the pager, selects the current page
     * explicitly, checks the subscribe tab on the next message loop pass and sub-tab exposures one
     * second later.
     */
    protected boolean loadTabContent(boolean isPreloadMode) {
        if (pagerTabsInfo == null) {
            return false;
        }
        initViewPager();
        setItemSelected(pager.getCurrentItem(), true);
        pager.post(this::detectExposureGameSubscribeTab);
        pager.postDelayed(this::trackTabsExposeEvent, 1000L);
        return true;
    }

    protected void notifyPagerInitItem(Object item) {
    }

    /**
     * Stores the bundle for refreshPageTabInfo. When there is a helper and a tab config, it
     * anchors the second-floor pull-down to the pager and hands it the tabs and the current index.
     */
    public void onActivityCreated(Bundle bundle) {
        savedIntanceState = bundle;
        super.onActivityCreated(bundle);
        if (secondFloorHelper != null && pagerTabsInfo != null) {
            secondFloorHelper.setPullDownAnchorView(pager);
            secondFloorHelper.onPagerInfoUpdated(pagerTabsInfo);
            secondFloorHelper.onSelectedPageUpdated(selectedSubIndex);
        }
    }

    /**
     * Makes the tab strip redraw its tabs for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        BasePagerTabContainer tabContainer = basePagerTabContainer;
        if (tabContainer != null) {
            tabContainer.notifyDataSetChanged();
        }
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = getLayoutContentView(viewGroup);
        if (rootView == null) {
            rootView = layoutInflater.inflate(getLayoutResId(), viewGroup, false);
        }
        DarkUtils.adaptDarkBackground(rootView);
        pager = rootView.findViewById(R.id.web_pager);
        basePagerTabContainer = rootView.findViewById(R.id.web_tab_container);
        // In elder mode or with TalkBack on, swiping is turned off, leaving tab clicks as the way
        // to change page.
        if (ElderChecker.INSTANCE.isElderMode() || TalkBackUtil.INSTANCE.isTalkBackEnable()) {
            pager.setSwipeEnabled(false);
        }
        return rootView;
    }

    /**
     * Releases the subscribe helper's subscription and the tab container's idle callback when the
     * view is torn down.
     */
    public void onDestroyView() {
        super.onDestroyView();
        SubScribeTabHelper helper = subScribeTabHelper;
        if (helper != null) {
            helper.releaseGameSubscribeTabDisposable();
            subScribeTabHelper = null;
        }
        BasePagerTabContainer tabContainer = basePagerTabContainer;
        if (tabContainer != null) {
            tabContainer.removeIdleCallBack();
        }
    }

    /**
     * After the base handling, asks the current web page to scroll to top through a JS call.
     * Native pages are not affected.
     */
    protected void onDoubleClickTab() {
        super.onDoubleClickTab();
        CommonWebView currentWebView = getCurrentWebView();
        if (currentWebView != null) {
            currentWebView.callJsFunc("scrollPageToTop", "", null);
        }
    }

    protected void onSelectedSubFragment(Fragment fragment) {
    }

    /**
     * Showing the fragment re-syncs the strip position and reports exposures. Hiding it clears the
     * flags, so the next show reports again.
     */
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && basePagerTabContainer != null) {
            basePagerTabContainer.ensureInitCurrentPosition();
        }
        if (!hidden) {
            trackTabsExposeEvent();
        } else {
            clearTabsExposeStatus(getCurrentTabInfo());
        }
    }

    /**
     * Skipped if the tab config has not been parsed yet; onActivityCreated performs the same sync
     * once it is.
     */
    protected void onSecondFloorCreated() {
        SecondFloorSupportedFragment.SecondFloorHelper helper = secondFloorHelper;
        if (helper != null && pagerTabsInfo != null) {
            helper.onPagerInfoUpdated(pagerTabsInfo);
            secondFloorHelper.onSelectedPageUpdated(selectedSubIndex);
        }
    }

    /**
     * Passes the parent's selection state on to the current sub-page, deselecting it when the
     * parent loses selection.
     */
    public void onSelect(boolean selected) {
        super.onSelect(selected);
        setItemSelected(selectedSubIndex, selected);
    }

    /**
     * The subscribe-tab check runs only after the content has been loaded.
     */
    protected void onStartAndSelect() {
        super.onStartAndSelect();
        if (isLoaded) {
            detectExposureGameSubscribeTab();
        }
    }

    protected void onViewPagerInitComplete() {
    }

    /**
     * Tries each source in turn: the explicit "extraSubTab" index, then the "subTag" tag, then
     * requestedSubTabIndex when the request targets this tab, then the global default page tag,
     * then the config's default tag. An index still at -1 is clamped at the end.
     */
    protected int parseRequestSubIndex(TypeSafeBundle typeSafeBundle) {
        int requestedIndex = -1;
        int subIndex = typeSafeBundle.getInt("extraSubTab", -1);
        if (subIndex == -1) {
            subIndex = pagerTabsInfo.findTagIndex(typeSafeBundle.getString("subTag"));
        }
        // The requested index is used only if requestedTabIndex or requestedSubTabIndex is
        // non-zero. Tab 2 with sub 0 yields 0, while tab 0 with sub 0 stays -1 and falls through
        // to the defaults.
        if (subIndex == -1 && typeSafeBundle.getInt("requestedTabIndex") == typeSafeBundle.getInt("tabIndex")) {
            int requestedSubTabIndex = typeSafeBundle.getInt("requestedSubTabIndex");
            if (typeSafeBundle.getInt("requestedTabIndex") != 0 || requestedSubTabIndex != 0) {
                requestedIndex = requestedSubTabIndex;
            }
            subIndex = requestedIndex;
        }
        if (subIndex == -1 && !TextUtils.isEmpty(PageConfig.defaultSelectedPageTag)) {
            int index = 0;
            for (String tag : pagerTabsInfo.getTags()) {
                if (PageConfig.defaultSelectedPageTag.equals(tag)) {
                    subIndex = index;
                    break;
                }
                index++;
            }
        }
        if (subIndex == -1 && !TextUtils.isEmpty(pagerTabsInfo.getDefaultSelectedTag())) {
            int index = 0;
            for (String tag : pagerTabsInfo.getTags()) {
                if (pagerTabsInfo.getDefaultSelectedTag().equals(tag)) {
                    return pagerTabsInfo.toValidIndex(index);
                }
                index++;
            }
        }
        return pagerTabsInfo.toValidIndex(subIndex);
    }

    /**
     * Swaps in new tabs and recomputes the sub-index, which also creates a new analytics
     * controller. It replays onActivityCreated to resync the second floor, then asks the base
     * class to load the tab content again.
     */
    public void refreshPageTabInfo(PagerTabsInfo newTabsInfo) {
        pagerTabsInfo = newTabsInfo;
        if (newTabsInfo != null) {
            initSelectedSubIndex();
        }
        onActivityCreated(savedIntanceState);
        dispatchLoadTabContent();
    }

    /**
     * Default: abnormal sub-tab info is used only when this fragment sits in a primary tab.
     */
    protected boolean supportAbnormalSubTab() {
        return isInPrimaryTab();
    }

    /**
     * Runs off the main thread. Page params come from the activity when it is attached, and every
     * event is tagged as a tab_bar item.
     */
    public void trackTabsExposeEvent() {
        ThreadUtils.runInAsyncTask(() -> {
            TabInfo currentTabInfo = getCurrentTabInfo();
            if (currentTabInfo == null) {
                return;
            }
            HashMap<String, Object> pageParams = new HashMap<>();
            if (getActivity() != null) {
                pageParams = OneTrackAnalyticUtils.getPageParams(getActivity());
            }
            pageParams.put("item_type", "tab_bar");
            trackSingleTabExposeEvent(pageParams, currentTabInfo);
        });
    }
}
