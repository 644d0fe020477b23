/*
 * Base for fragments shown as tab pages. It reads its tab index, tag and requested index from the
 * arguments during creation, and wires a search container, bubble controller and hot-word feed
 * once the view exists. Selection changes are stored and posted on the event bus. The search
 * container's check-in visibility and its download/check-in points follow the start-and-select and
 * stop-or-unselect callbacks. Subclasses steer this through showDownload, showCheckin,
 * isInPrimaryTab and setTabView; the tab view must be set before onViewCreated for the bubble
 * controller to receive it.
 */
package com.xiaomi.appuniverse.ui.base;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity;
import com.xiaomi.appuniverse.data.SearchHotViewModel;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.FragmentInTab;
import com.xiaomi.appuniverse.ui.FragmentLifecycle;
import com.xiaomi.appuniverse.ui.IFragmentInPrimaryTab;
import com.xiaomi.appuniverse.ui.IPageFragment;
import com.xiaomi.appuniverse.ui.ITabView;
import com.xiaomi.appuniverse.ui.MainBubbleController;
import com.xiaomi.appuniverse.ui.TabSelectedEvent;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.TypeSafeBundle;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;
import com.xiaomi.appuniverse.widget.MainSearchContainer;

/**
 * 一级tab中的Fragment
 *
 */
public abstract class FragmentInPrimaryTab extends FragmentInTab implements IPageFragment,
        IFragmentInPrimaryTab, MainSearchContainer.SearchCallback {
    public View rootView;
    protected MainSearchContainer mainSearchContainer;
    protected boolean isTabSelected;
    protected int requestedTabIndex;
    /**
     * Stays -1 when the arguments carry no tabIndex key.
     */
    protected int tabIndex = -1;
    /**
     * The literal string "null", not a null reference, is the tag used when the arguments carry no
     * tag.
     */
    private String tabTag = "null";
    protected MainBubbleController mainBubbleController;
    private SearchHotViewModel mSearchHotViewModel;
    protected ITabView tabView;
    protected long preloadTime;

    @Override
    public void handleOnCreate(Bundle savedInstanceState) {
        TypeSafeBundle bundle = getTypeSafeArguments();
        // The arguments are read before super.handleOnCreate, so the parent's creation code sees
        // these values rather than the defaults.
        tabIndex = bundle.getInt("tabIndex", tabIndex);
        tabTag = bundle.getString("tag", tabTag);
        requestedTabIndex = bundle.getInt("requestedTabIndex");
        super.handleOnCreate(savedInstanceState);
    }

    @Override
    public void onSelect(boolean selected) {
        super.onSelect(selected);
        this.isTabSelected = selected;
        if (context() != null) {
            // The event names the activity by its hash code, the selection state and this tab's
            // index, with the last value fixed at -1. It is skipped when the fragment has no
            // context.
            EventBusWrapper.post(new TabSelectedEvent(context().hashCode(), selected, tabIndex, -1));
        }
    }

    @Override
    protected boolean isDefaultSelected() {
        // Fragments outside a primary tab count as selected by default; since isInPrimaryTab
        // returns false here, only a subclass that overrides it starts unselected.
        return !isInPrimaryTab();
    }

    @Override
    protected void onStartAndSelect() {
        super.onStartAndSelect();
        if (mainSearchContainer != null) {
            // Marks the search container visible to the user under this tab's tag, then refreshes
            // the download and check-in points.
            mainSearchContainer.setCheckInViewVisibleToUser(true, getCurrentTabTag());
        }
        showPointsIfNeeded();
    }

    @Override
    protected void onStopOrUnselect() {
        super.onStopOrUnselect();
        if (mainSearchContainer != null) {
            // Clears the visible-to-user state, passing a null tag.
            mainSearchContainer.setCheckInViewVisibleToUser(false, null);
        }
    }

    @Override
    public boolean isTabSelected() {
        return isTabSelected;
    }

    @Override
    public void refreshData() {
        super.refreshData();
        // The points are refreshed only when FragmentLifecycle reports this fragment at state 4 or
        // above.
        if (FragmentLifecycle.isStateAtLeast(this, 4)) {
            showPointsIfNeeded();
        }
    }

    @Override
    protected String getCurrentTabTag() {
        return tabTag;
    }

    @Override
    protected String onCreateSubPageTag() {
        return getTabTag();
    }

    @Override
    public String getPageTitle() {
        BaseActivity activity = context();
        // The title falls back in order: the activity title if it is not empty, then the
        // activity's default title, and "" when there is no activity.
        CharSequence tabTitle = activity != null ? activity.getTitle() : "";
        return !TextUtils.isEmpty(tabTitle) ? tabTitle.toString() : (activity != null ? activity.defaultTitle() : "");

    }

    @Override
    public String getOneTrackPageTitle() {
        return getTabTag();
    }

    @Override
    public boolean isZonePage() {
        return false;
    }

    @Override
    public Bitmap getPageIcon(final PageIconLoadCallback callback) {
        // Returns whatever the page config returns right away, and the wrapper forwards a later
        // load to callback, dropping it when callback is null. Without a page config the result is
        // null and callback is never called.
        PageConfig pageConfig = getPageConfig();
        if (pageConfig != null) {
            return pageConfig.getPageIcon(new PageIconLoadCallback() {
                @Override
                public void onPageIconLoaded(Bitmap icon) {
                    if (callback != null) {
                        callback.onPageIconLoaded(icon);
                    }
                }
            });
        }
        return null;
    }

    protected boolean showDownload() {
        return true;
    }

    protected boolean showCheckin() {
        return false;
    }

    /**
     * By default the download point is shown and the check-in point is not; subclasses override
     * showDownload and showCheckin.
     */
    protected void showPointsIfNeeded() {
        if (mainSearchContainer != null) {
            mainSearchContainer.show(showDownload(), showCheckin());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A layout without search_view_container skips the search, bubble and hot-word setup,
        // though a bubble controller is still created.
        mainSearchContainer = (MainSearchContainer) view.findViewById(R.id.search_view_container);
        mainBubbleController = new MainBubbleController();
        if (mainSearchContainer != null) {
            mainSearchContainer.initView(this);
            mainBubbleController.configBubble(getActivity(), tabIndex, mainSearchContainer.getSearchTextSwitcher(), mainSearchContainer, tabView, mainSearchContainer.getSpeechView());
            // Hot words come only from a MarketTabActivity's shared view model; any other host
            // stops here, after the bubble setup.
            if (!(getActivity() instanceof MarketTabActivity)) {
                return;
            }
            mSearchHotViewModel = ((MarketTabActivity) getActivity()).getSearchHotViewModel();
            if (mSearchHotViewModel != null) {
                // Bound to the view lifecycle owner, so delivery stops when the view is destroyed.
                // Each update re-initialises the search container with this tab's tag.
                mSearchHotViewModel.getLiveData().observe(getViewLifecycleOwner(), hotWordBean -> mainSearchContainer.initData(hotWordBean, tabTag));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mSearchHotViewModel != null) {
            mSearchHotViewModel.removeObservers(this);
        }
    }

    public boolean isInPrimaryTab() {
        return false;
    }

    public String getTabTag() {
        return tabTag;
    }

    @Override
    public void setTabView(ITabView itabView) {
        this.tabView = itabView;
    }
}
