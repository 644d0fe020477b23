/*
 * Hosts a bottom bar of tabs and swaps one fragment per tab inside a container chosen by the host.
 * Tabs are appended with addFragmentTab, which adds a divider and a tab view and stores matching
 * fragment info. Fragments are created lazily by getFragment and cached by index. A selection,
 * from a click, a touch on an abnormal tab, or show(), runs through selectTab: it hides the old
 * fragment, shows the new one, restyles the bar and notifies listeners. An optional intervene
 * layer can decorate one tab with an icon or a floating tip until the user taps it.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.update.self.SelfUpdateManager;
import com.xiaomi.appuniverse.business_ui.base.NativeBasePagerFragment;
import com.xiaomi.appuniverse.business_ui.main.game.NativeGamePageFragment;
import com.xiaomi.appuniverse.business_ui.main.tab.BottomInterveneTabHelper;
import com.xiaomi.appuniverse.business_ui.main.tab.InterveneTabBean;
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.model.TabInfo;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.ui.CheckInViewKt;
import com.xiaomi.appuniverse.ui.IFragmentInPrimaryTab;
import com.xiaomi.appuniverse.ui.IFragmentInTab;
import com.xiaomi.appuniverse.ui.ITabActivity;
import com.xiaomi.appuniverse.ui.MainBottomTabFragmentWithSearch;
import com.xiaomi.appuniverse.ui.OnDoubleClickListener;
import com.xiaomi.appuniverse.ui.PagerWebFragment;
import com.xiaomi.appuniverse.ui.TabIndicatorController;
import com.xiaomi.appuniverse.ui.bubble.BubbleQueuePresenter;
import com.xiaomi.appuniverse.util.ColorUtils;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;

public class BottomTabLayout extends FrameLayout {
    private static final String TAG = "BottomTabLayout";
    /**
     * The constructor casts the context, so the view must be inflated inside a BaseActivity, and
     * all fragment work goes through that activity's support manager.
     */
    private BaseActivity mActivity;
    private FragmentManager mFragmentManager;
    private LinearLayout tabViewsLayout;
    /**
     * Container view id that tab fragments are added to; while it is 0, selectTab does nothing and
     * tabs are not queued for idle preloading.
     */
    private int contanerId = 0;
    /**
     * Parallel to mFragmentInfoList and mTabViews by tab index; a null entry means the fragment is
     * not yet created.
     */
    private List<BaseFragment> mFragmentList = new ArrayList<>();
    private List<ITabActivity.FragmentInfo> mFragmentInfoList = new ArrayList<>();
    private List<TabView> mTabViews = new ArrayList<>();
    private List<TabIndicatorController> tabControllerList = new ArrayList<>();
    /**
     * Index into the tab lists, not into the child views; -1 means no tab has been selected yet.
     */
    private int mCurrentTabIndex = -1;
    private OnBottomTabSelectListener onBottomTabSelectListener;
    private OnBottomTabViewClickListener onBottomTabViewClickListener;
    private boolean hasAbnormal = false;
    /**
     * Tab indices marked needPreload while a container id was set; preInitFragment adds them
     * hidden once the main looper goes idle.
     */
    private List<Integer> mNeedPreloadPosition = new ArrayList<>();
    private TabView pointsMallTabView;
    private BottomInterveneTabHelper bottomTabHelper = null;
    /**
     * Intervene data currently shown on the bar; it is non-null only between a valid response and
     * the click that clears it.
     */
    private InterveneTabBean mInterveneTabBean;
    private View floatTipView;

    private static MessageQueue.IdleHandler mIdleHandler;

    public BottomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = (BaseActivity) context;
        mFragmentManager = mActivity.getSupportFragmentManager();
        addTabViewsLayout(context);
    }

    /**
     * Abnormal tabs select on the touch release instead of the click. The touch listener returns
     * false so the click still fires, but the click branch skips them, so they are never selected
     * twice.
     */
    private void addAction4TabView(final TabView tabView, final int position) {
        if (tabView.isAbnormal()) {
            tabView.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    selectTab(position, -1);
                }
                return false;
            });
        }
        tabView.setOnClickListener(new OnDoubleClickListener(new OnDoubleClickListener.ClickCallback() {
            @Override
            public void onClick(View view) {
                boolean isSelected = false;
                if (!tabView.isAbnormal()) {
                    // The previous index is kept so the listener can learn whether the click
                    // changed the tab.
                    int tmpCurrentTabIndex = mCurrentTabIndex;
                    // This is read before clearInterveneTab, because clearing drops the bean and
                    // the sub-tab index would then always be -1.
                    int subTabIndex = getInterveneSubTabIndex(position);
                    // This runs before selectTab, so the from-ref is recorded for the outgoing
                    // tab.
                    recordFromRef();
                    selectTab(position, subTabIndex);
                    // Tracking runs after selection, so the launch fields in the event come from
                    // the newly shown fragment, and the tab type still reflects the intervene
                    // state.
                    trackTabClickEvent(tabView);
                    if (subTabIndex != -1) {
                        clearInterveneTab();
                    }
                    // True when the index did not change, for example when the already selected
                    // tab is tapped again.
                    isSelected = mCurrentTabIndex == tmpCurrentTabIndex;
                }
                if (null != onBottomTabViewClickListener) {
                    onBottomTabViewClickListener.onTabViewClick(isSelected);
                }
            }

            @Override
            public void onDoubleClick(View view) {
                if (null != onBottomTabViewClickListener) {
                    onBottomTabViewClickListener.onTabViewDoubleClick();
                }
            }
        }));
    }

    /**
     * A zero-size view with weight 1. A divider sits before the first tab and after each tab, so
     * spare width is shared equally around the tabs.
     */
    private void addDividerView() {
        View divider = new View(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        params.weight = 1.0f;
        tabViewsLayout.addView(divider, params);
    }

    private void addInterveneTabObserve() {
        Log.d(TAG, "addInterveneTabObserve");
        // The callback returns Unit so it fits the Kotlin function type;
        // handleInterveneTabResponse returns null for that reason.
        bottomTabHelper.addInterveneTabObserve(b -> handleInterveneTabResponse(b));
    }

    private void addTabViewsLayout(Context context) {
        tabViewsLayout = new LinearLayout(context);
        tabViewsLayout.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tabViewsLayout.setLayoutParams(layoutParams);
        addView(tabViewsLayout);
    }

    /**
     * The param has the form "tab_bar_<tag>_<appId>_<subTag>". With no intervene info, a tab
     * tagged home yields "tab_bar_home_xx_xx".
     */
    private void amendOneTrackParamFromPos(NativeBasePagerFragment fragment, TabView tabView) {
        String tag = tabView.mTab.getTag();
        InterveneTabBean interveneTabInfo = tabView.getInterveneTabInfo();
        String appId = interveneTabInfo != null ? interveneTabInfo.getAppId() : "xx";
        String targetSubTabTag = interveneTabInfo != null ? interveneTabInfo.getTargetSubTabTag() : "xx";
        fragment.getPageRefInfo().addLocalOneTrackParams("from_pos", "tab_bar_" + tag + "_" + appId + "_" + targetSubTabTag);
    }

    /**
     * Runs after a tap that used an intervene sub-tab. It removes the floating tip, saves the
     * intervene info through the helper, removes the tab icon and drops the bean, so later clicks
     * report the "default" tab type.
     */
    private void clearInterveneTab() {
        Log.d(TAG, "clearInterveneTab");
        if (floatTipView != null) {
            BottomTabLayout.this.removeView(floatTipView);
        }
        if (mInterveneTabBean != null) {
            BottomInterveneTabHelper.Companion.saveInterveneInfo();
            if (mInterveneTabBean.getBottomTabIndex() != null) {
                mTabViews.get(mInterveneTabBean.getBottomTabIndex()).removeInterveneIcon();
            }
            mInterveneTabBean = null;
        }
    }

    /**
     * Builds a RelativeLayout-style tab with the icon centred above the title and the title pinned
     * to the bottom. Clipping is off so decorations may draw outside the tab bounds. The title
     * starts with the unselected, non-home text colours.
     */
    private TabView createTabView() {
        TabView tabView = new TabView(mActivity);
        tabView.setId(R.id.tab_view_root);
        tabView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tabView.setClipChildren(false);
        tabView.setClipToPadding(false);
        tabView.setMinimumWidth(ResourceUtils.dp2px(58f));
        ImageView imageView = new ImageView(mActivity);
        imageView.setId(R.id.tab_view_icon);
        TextView textView = new TextView(mActivity);
        textView.setId(R.id.tab_view_title);
        int imageWidth = (int) getResources().getDimension(R.dimen.main_bottom_tab_icon_width);
        int imageHeight = (int) getResources().getDimension(R.dimen.main_bottom_tab_icon_height);

        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);

        imageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        imageViewParams.addRule(RelativeLayout.ABOVE, R.id.tab_view_title);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        tabView.addView(imageView, imageViewParams);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        textParams.topMargin = ResourceUtils.dp2px(2.9f);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.main_bottom_tab_text_size));
        textView.setTextColor(getBottomTextColor(false));
        tabView.addView(textView, textParams);
        return tabView;
    }

    /**
     * 判断是否是跳转到应用内的游戏Tab，然后给它打标记
     */
    private void jumpGameAddInterveneTabIndex(int nextTabIndex, Fragment nextFragment) {
        // Only the game page takes an intervene sub-index. The bounds check guards against an
        // index past the tab list.
        if (nextFragment instanceof NativeGamePageFragment) {
            if (mTabViews.size() <= 0 || nextTabIndex >= mTabViews.size()
                    || mTabViews.get(nextTabIndex) == null) {
                return;
            }
            setGameInterveneTabIndex((NativeGamePageFragment) nextFragment, mTabViews.get(nextTabIndex));
        }
    }

    private void setGameInterveneTabIndex(NativeGamePageFragment fragment, TabView tabView) {
        InterveneTabBean interveneTabInfo = tabView.getInterveneTabInfo();
        // Only a positive target sub index is forwarded; 0 or a missing value sends -1, so the
        // game page keeps its own default.
        if (interveneTabInfo != null && interveneTabInfo.getTargetSubTabIndex() != null
                && interveneTabInfo.getTargetSubTabIndex() > 0) {
            fragment.setInterveneSelectedSubIndex(interveneTabInfo.getTargetSubTabIndex());
        } else {
            fragment.setInterveneSelectedSubIndex(-1);
        }
    }

    /**
     * Adds the from_pos tracking param to pager fragments just shown; other fragment types get
     * nothing.
     */
    private void jumpPageAddParam(int nextTabIndex, Fragment nextFragment) {
        if (nextFragment instanceof NativeBasePagerFragment) {
            if (mTabViews.size() <= 0 || nextTabIndex >= mTabViews.size()
                    || mTabViews.get(nextTabIndex) == null) {
                return;
            }
            amendOneTrackParamFromPos((NativeBasePagerFragment) nextFragment, mTabViews.get(nextTabIndex));
        }
    }

    /**
     * Returns -1 when no intervene is active; otherwise the bean maps the clicked bottom position
     * to a sub-tab index.
     */
    private int getInterveneSubTabIndex(int position) {
        return (mInterveneTabBean != null) ?
                mInterveneTabBean.getInterveneSubTabIndex(position, mTabViews) : -1;
    }

    private String getTabType() {
        if (mInterveneTabBean == null) {
            return "default";
        }
        // The tab type is "float_icon" when both icon and float are valid, "icon" for the icon
        // only, "float" for the float only, and "default" when neither is valid.
        return mInterveneTabBean.isValidIcon() ?
                (mInterveneTabBean.isValidFloatIcon() ? "float_icon" : "icon") :
                (mInterveneTabBean.isValidFloatIcon() ? "float" : "default");
    }

    /**
     * When page config gives a pressed colour string, a two-state list is built from a normal
     * colour resource and the parsed pressed colour, with pColor passed as the third argument.
     * Otherwise a resource colour state list is used. On the home tab the normal colour is forced
     * to the translucent white or to the dark variant, whatever the theme.
     */
    private ColorStateList getBottomTextColor(final boolean isNewHomeTab) {
        String btmTextPressedColor = PageConfig.get().getBtmTextPressedColor();
        ColorStateList textColors;
        if (!TextUtils.isEmpty(btmTextPressedColor)) {
            int nColor = DarkUtils.adaptDarkRes(R.color.main_bottom_tab_text_color_n, R.color
                    .white_45_transparent);
            if (isNewHomeTab) {
                nColor = R.color.white_45_transparent;
            }
            int pColor = AppGlobals.getResources().getColor(DarkUtils.adaptDarkRes(R.color
                    .main_bottom_tab_text_color_p, R.color.main_bottom_tab_text_color_p_dark));
            textColors = ColorUtils.createColorStateList(AppGlobals.getResources().getColor(nColor),
                    ColorUtils.stringToColorInt(btmTextPressedColor, null, pColor));
        } else {
            int normalColor = DarkUtils.adaptDarkRes(R.color.main_bottom_tab_text_color, R.color
                    .main_bottom_tab_text_color_dark);
            if (isNewHomeTab) {
                normalColor = R.color.main_bottom_tab_text_color_dark;
            }
            textColors = AppGlobals.getResources().getColorStateList(normalColor);
        }
        return textColors;
    }

    /**
     * 这个方法调用后，mFragmentList和mFragmentInfoList一定要对应好，否则取出来的是错误的Fragment
     */
    private synchronized BaseFragment getFragment(int index) {
        // Out-of-range indices, including -1 before any selection, return null, so callers such as
        // getCurrentFragment must handle null.
        if (index < 0 || index >= mFragmentList.size()) {
            return null;
        }
        BaseFragment fragment = mFragmentList.get(index);
        if (fragment != null) {
            return fragment;
        }
        try {
            // The "tag-<index>" tag lets a fragment the manager restored after recreation be
            // reused instead of creating a duplicate.
            Fragment tabFragment = mFragmentManager.findFragmentByTag(getFragmentTag(index));
            if (tabFragment == null) {
                ITabActivity.FragmentInfo fragmentInfo = mFragmentInfoList.get(index);
                // A new instance needs a no-arg constructor. The cast requires every tab fragment
                // to implement IFragmentInPrimaryTab. Any failure is logged and the method returns
                // null, leaving the slot empty so a later call retries.
                tabFragment = fragmentInfo.clazz.newInstance();
                ((IFragmentInPrimaryTab) tabFragment).setTabView(mTabViews.get(index));
                tabFragment.setArguments(fragmentInfo.args);
                tabFragment.setHasOptionsMenu(fragmentInfo.hasActionMenu);
            }
            fragment = (BaseFragment) tabFragment;
            // Cached so later calls return the same instance without another manager lookup.
            mFragmentList.set(index, fragment);
        } catch (Exception e) {
            Log.e("MarketBottomTabLayout getFragment", e.getMessage(), e);
        }

        return fragment;
    }

    private static String getFragmentTag(int index) {
        return "tag-" + index;
    }

    private Unit handleInterveneTabResponse(InterveneTabBean b) {
        // Only applies when the data is valid, names an existing tab, and no intervene has
        // happened today. A later response replaces any earlier floating tip rather than stacking
        // a second one.
        if (isValidIntervene(b)) {
            if (b.getBottomTabIndex() != null) {
                mInterveneTabBean = b;
                int tabIndex = b.getBottomTabIndex();
                TabView tabView = mTabViews.get(tabIndex);
                if (b.isValidIcon()) {
                    tabView.setInterveneIcon(b);
                }
                if (b.isValidFloatIcon()) {
                    if (floatTipView != null) {
                        BottomTabLayout.this.removeView(floatTipView);
                    }
                    floatTipView = bottomTabHelper.createFloatTipView(tabView, mInterveneTabBean);
                    if (floatTipView != null) {
                        this.addView(floatTipView);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Takes a child index of tabViewsLayout, not a tab index, because dividers are interleaved.
     * The home tab is the one tagged "native_market_home".
     */
    private boolean isNewHomeTab(int cur) {
        final View curTabView = tabViewsLayout.getChildAt(cur);
        if (curTabView instanceof TabView) {
            TabView tabView = (TabView) curTabView;
            TabInfo tabInfo = tabView.mTab;
            if (null == tabInfo) {
                return false;
            }
            return TextUtils.equals(tabInfo.getTag(), "native_market_home");
        }
        return false;
    }

    private boolean isValidIntervene(InterveneTabBean b) {
        if (b == null || mTabViews.size() <= 0) {
            return false;
        }
        return b.isValidData() && b.isExistTargetTabTag(mTabViews) &&
                !BottomInterveneTabHelper.Companion.isIntervenedToday();
    }

    private void preInitFragment() {
        if (mNeedPreloadPosition == null || mNeedPreloadPosition.isEmpty()) {
            return;
        }
        // Each fragment is added and hidden in its own transaction, executed at once, so it is
        // attached but invisible before any later selection shows it.
        for (int position : mNeedPreloadPosition) {
            Fragment fragment = getFragment(position);
            if (fragment != null && !fragment.isAdded()) {
                androidx.fragment.app.FragmentTransaction transaction = mFragmentManager.beginTransaction();
                transaction.add(contanerId, fragment, getFragmentTag(position));
                transaction.hide(fragment);
                transaction.commitAllowingStateLoss();
                mFragmentManager.executePendingTransactions();
            }
        }
    }

    private void recordFromRef() {
        BaseFragment fragment = getFragment(mCurrentTabIndex);
        if (fragment instanceof NativeBasePagerFragment) {
            ((NativeBasePagerFragment) fragment).tryRecordFromRef();
        } else if (fragment instanceof MainBottomTabFragmentWithSearch) {
            String tabTag = ((MainBottomTabFragmentWithSearch) fragment).getTabTag();
            if (tabTag != null) {
                FromDataManager.recordFromData(tabTag, tabTag);
            }
        }
    }

    private void selectTab(int index, int subIndex) {
        // The upper bound is the child count, which includes dividers. A missing container id
        // makes every selection a no-op.
        if (index < 0 || index >= tabViewsLayout.getChildCount() || contanerId == 0) {
            return;
        }
        // Runs even for the current tab, so a reselect can still pass a new sub index to a web
        // pager.
        updateFragmentVisibility(index, subIndex);
        if (index != mCurrentTabIndex) {
            // Tab i sits at child 2*i+1 after the leading divider. For example, tab 2 maps to
            // child 5.
            updateTabViewState(index * 2 + 1);
            mCurrentTabIndex = index;
            if (onBottomTabSelectListener != null) {
                onBottomTabSelectListener.onBottomSelect(index);
            }
            // The update manager receives both the new index and the total tab count.
            SelfUpdateManager.getInstance().onTabChange(index, mTabViews.size());
        }
    }

    private void trackTabClickEvent(TabView tabView) {
        String type = getTabType();
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("item_type", "tab_bar");
        // The tab tag is read through mTab, so a tab must have had setTab called, as
        // addFragmentTab does.
        paramsMap.put("item_name", tabView.mTab.getTag());
        if (mInterveneTabBean != null) {
            paramsMap.put("item_id", mInterveneTabBean.getAppId());
            paramsMap.put("target_tab", mInterveneTabBean.getTargetSubTabTag());
        }
        paramsMap.put("tab_type", type);

        BaseFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            paramsMap.put("launch_ref", currentFragment.getPageRef());
            paramsMap.put("launch_source_package", currentFragment.getSourcePackage());
            if (currentFragment instanceof NativeBasePagerFragment) {
                paramsMap.put("oneTrackRef", ((NativeBasePagerFragment) currentFragment).getPageRefInfo().getRef());
            }
        }
        OneTrackAnalyticUtils.trackEvent("click", paramsMap);
    }

    private void updateFragmentVisibility(int index, int subIndex) {
        BaseFragment fragment = getFragment(index);
        if (fragment == null || mFragmentManager.isDestroyed()) {
            return;
        }
        androidx.fragment.app.FragmentTransaction transaction = null;
        // The add is committed and executed at once in a separate transaction, so the fragment is
        // attached before the show below. The first transaction is reused for hide and show.
        if (!fragment.isAdded()) {
            transaction = mFragmentManager.beginTransaction();
            androidx.fragment.app.FragmentTransaction addTrans = mFragmentManager.beginTransaction();
            addTrans.add(contanerId, fragment, getFragmentTag(index));
            addTrans.commitAllowingStateLoss();
            mFragmentManager.executePendingTransactions();
        }
        // Web pager fragments receive the sub index; any other fragment clears the check-in bubble
        // that may be showing.
        if (fragment instanceof PagerWebFragment) {
            ((PagerWebFragment) fragment).handleSelectedSubIndex(subIndex);
        } else {
            CheckInViewKt.hideShowingCheckinBubble(BubbleQueuePresenter.getInstance(mActivity));
        }
        // Reselecting the current tab stops here, without hiding, showing or firing onSelect.
        if (index == mCurrentTabIndex) {
            return;
        }

        IFragmentInTab fragmentInTab = getTabFragment(index);
        if (fragmentInTab != null) {
            fragmentInTab.onSelect(true);
        }

        // The transaction is still null here when the fragment was already added.
        if (transaction == null) {
            transaction = mFragmentManager.beginTransaction();
        }

        // With no previous selection (-1) nothing is hidden, which covers the first selection.
        if (mCurrentTabIndex != -1) {
            BaseFragment oldFragment = getFragment(mCurrentTabIndex);
            if (oldFragment != null) {
                transaction.hide(oldFragment);
                if (oldFragment instanceof IFragmentInPrimaryTab) {
                    ((IFragmentInPrimaryTab) oldFragment).onSelect(false);
                }
            }
        }

        transaction.show(fragment);
        // This commit is not executed at once, unlike the add above, so the show is applied
        // asynchronously.
        transaction.commitAllowingStateLoss();

        // The tracking param and the game sub-index are set only when the tab actually changes.
        jumpPageAddParam(index, fragment);
        jumpGameAddInterveneTabIndex(index, fragment);
    }

    private void updateTabIconView(TabView tabView, final boolean isNewHomeTab) {
        tabView.updateIconView(isNewHomeTab);
    }

    /**
     * 更新Tab标题的样式，以及选中状态
     */
    private void updateTabViewState(int position) {
        // Every child, dividers included, gets its selected flag. Only TabViews are restyled, each
        // using the home flag of the selected child.
        for (int i = 0; i < tabViewsLayout.getChildCount(); i++) {
            View tab = tabViewsLayout.getChildAt(i);
            boolean isSelected = (position == i);
            final boolean isNewHomeTab = isNewHomeTab(position);
            tab.setSelected(isSelected);
            if (tab instanceof TabView) {
                TabView tabView = (TabView) tab;
                updateTabIconView(tabView, isNewHomeTab);
                updateTabViewTitle(tabView, isSelected, position, isNewHomeTab);
                tabView.setSelected(isSelected);
            }
        }
    }

    private void updateTabViewTitle(TabView tabView, boolean isSelected, int position, final boolean isNewHomeTab) {
        TextView textView = tabView.getTitleView();
        textView.setTextColor(getBottomTextColor(isNewHomeTab));
        if (textView != null) {
            if (isSelected) {
                // Converts the child index back to a tab index: child 5 gives (5-1)/2 = 2.
                tabView.setIndex((position - 1) / 2);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
        }
    }

    /**
     * Tabs must be added in display order, since the index is the current list size. Each call
     * appends one tab view, a trailing divider, a null fragment slot, the fragment info, a click
     * action and an indicator controller. Exceptions are logged and the tab may be left half
     * added.
     */
    public void addFragmentTab(final TabInfo tab, ITabActivity.FragmentInfo fragmentInfo) {
        try {
            TabView tabView = createTabView();
            tabView.setTab(tab);

            if ("coins".equals(tab.getTag())) {
                setPointsMallTabView(tabView);
            }

            // The leading divider is added only once, before the first tab.
            if (tabViewsLayout.getChildCount() == 0) {
                addDividerView();
            }
            tabViewsLayout.addView(tabView);
            addDividerView();

            int tabIndex = mFragmentInfoList.size();
            tabView.setIndex(tabIndex);
            mFragmentList.add(null);
            mFragmentInfoList.add(fragmentInfo);
            mTabViews.add(tabView);
            addAction4TabView(tabView, tabIndex);
            tabControllerList.add(new TabIndicatorController(tab.getTag(), tabView));
            // Preload tabs wait for the idle handler. Other tabs, or preload tabs added before a
            // container id is set, only have their fragment instantiated after 2 s, without adding
            // it to the manager.
            if (tab.needPreload && contanerId != 0) {
                mNeedPreloadPosition.add(tabIndex);
            } else {
                tabViewsLayout.postDelayed(() -> { // 延迟预加载Fragment
                    getFragment(tabIndex);
                }, 2000);
            }
        } catch (Exception e) {
            Log.e("MarketBottomTabLayout", e.getMessage(), e);
        }
    }

    public void addOnBottomTabSelectListener(
            OnBottomTabSelectListener onMainTabSelectListener) {
        this.onBottomTabSelectListener = onMainTabSelectListener;
    }

    public BaseFragment getCurrentFragment() {
        return getFragment(mCurrentTabIndex);
    }

    public boolean getHasAbnormal() {
        return hasAbnormal;
    }

    public TabView getPointsMallTabView() {
        return pointsMallTabView;
    }

    public int getSelectedIndex() {
        return mCurrentTabIndex;
    }

    /**
     * Returns null when the index is out of range, creation failed, or the fragment is not a
     * primary-tab fragment.
     */
    public IFragmentInPrimaryTab getTabFragment(int index) {
        BaseFragment fragment = getFragment(index);
        if (fragment instanceof IFragmentInPrimaryTab) {
            return (IFragmentInPrimaryTab) fragment;
        }
        return null;
    }

    /**
     * Does nothing unless the helper reports that intervention should be initialised. The helper
     * is registered as a lifecycle observer before the response observer is attached, and
     * onRelease removes it.
     */
    public void initInterveneTab() {
        if (!BottomInterveneTabHelper.Companion.needInitInterveneTab()) {
            return;
        }
        Log.d(TAG, "init");
        bottomTabHelper = new BottomInterveneTabHelper(mActivity, mTabViews);
        mActivity.getLifecycle().addObserver(bottomTabHelper);
        addInterveneTabObserve();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Each indicator controller created in addFragmentTab is destroyed when the bar leaves the
        // window.
        for (TabIndicatorController controller : tabControllerList) {
            controller.destroy();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After a first measure, all normal tabs are narrowed to the smallest measured tab width,
        // then measured again. With widths 180, 200 and 220, the normal tabs all become 180. Once
        // the widths are equal the early return skips the second pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int childCount = tabViewsLayout.getChildCount();
        int maxWidth = 0;
        int minWidth = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; ++i) {
            View childView = tabViewsLayout.getChildAt(i);
            if (childView instanceof TabView) {
                maxWidth = Math.max(maxWidth, childView.getMeasuredWidth());
                minWidth = Math.min(minWidth, childView.getMeasuredWidth());
            }
        }
        if (maxWidth == minWidth) {
            return;
        }
        for (int i = 0; i < childCount; ++i) {
            View childView = tabViewsLayout.getChildAt(i);
            if (childView instanceof TabView) {
                TabView tab = (TabView) childView;
                // Abnormal tabs keep their own width.
                if (!tab.isAbnormal()) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) childView.getLayoutParams();
                    layoutParams.width = minWidth;
                    childView.setLayoutParams(layoutParams);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void onRelease() {
        Log.d(TAG, "onRelease");
        if (bottomTabHelper != null) {
            mActivity.getLifecycle().removeObserver(bottomTabHelper);
        }
    }

    public void setContainerId(int containerId) {
        this.contanerId = containerId;
    }

    public void setHasAbnormal(boolean hasabnormal) {
        this.hasAbnormal = hasabnormal;
    }

    public void setLeftRightPadding() {
        // Padding is applied only when the bar was marked abnormal through setHasAbnormal.
        if (!getHasAbnormal()) {
            return;
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.main_bottom_abnormal_padding);
        tabViewsLayout.setPadding(padding, 0, padding, 0);
    }

    public void setPointsMallTabView(TabView pointsMallTabView) {
        this.pointsMallTabView = pointsMallTabView;
    }

    public void setTabViewClickListener(OnBottomTabViewClickListener l) {
        onBottomTabViewClickListener = l;
    }

    /**
     * Public entry point for selecting a tab; the same guards as a user tap apply, but no tracking
     * or intervene clearing happens.
     */
    public void show(int index, int subIndex) {
        selectTab(index, subIndex);
    }

    /**
     * Only does work when some tab was queued for preloading. The bus observer is tied to the
     * activity lifecycle. The idle handler returns false, so it runs once on the first idle moment
     * and then posts the event that triggers preInitFragment.
     */
    public void tryAddIdleHandlerForPreload() {
        if (mNeedPreloadPosition == null || mNeedPreloadPosition.isEmpty()) {
            return;
        }
        LiveEventBus
                .get("preLoadTabFragment", String.class)
                .observe(mActivity, s -> preInitFragment());

        mIdleHandler = () -> {
            LiveEventBus.get("preLoadTabFragment").post(null);
            return false;
        };
        Looper.myQueue().addIdleHandler(mIdleHandler);
    }

    public interface OnBottomTabSelectListener {
        void onBottomSelect(int index);
    }

    public interface OnBottomTabViewClickListener {
        /**
         * isSelected is true when the click left the selected index unchanged.
         */
        void onTabViewClick(boolean isSelected);

        void onTabViewDoubleClick();
    }
}
