/*
 * Hosts a scrolling, pull-to-refresh feed of dated cards inside a primary tab. onCreateView wires
 * the list, the paged adapter, the view model, a lazily inflated error view and a bus
 * subscription. initPageList then observes the view model's paged list and hands each non-empty
 * result to the adapter. An empty result becomes a full-screen error view on the first load and a
 * toast afterwards. Each non-empty list is also compared with a stored date to count new items,
 * shown as a number on the tab and cleared whenever the tab gets selected.
 */
package com.xiaomi.appuniverse.ui.today;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.model.LoadError;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.ui.IFragmentInPrimaryTab;
import com.xiaomi.appuniverse.ui.ITabView;
import com.xiaomi.appuniverse.ui.MainBubbleController;
import com.xiaomi.appuniverse.ui.base.FragmentInPrimaryTab;
import com.xiaomi.appuniverse.ui.today.beans.DateCardTodayDataBean;
import com.xiaomi.appuniverse.ui.today.beans.TodayDataBean;
import com.xiaomi.appuniverse.ui.today.model.TodayViewModel;
import com.xiaomi.appuniverse.ui.today.request.TodayRequestResult;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.RxBus;
import com.xiaomi.appuniverse.util.TimeUtils;
import com.xiaomi.appuniverse.util.TypeSafeBundle;
import com.xiaomi.appuniverse.util.ViewUtils;
import com.xiaomi.appuniverse.widget.MainSearchContainer;
import com.xiaomi.appuniverse.widget.Refreshable;
import com.xiaomi.appuniverse.widget.SimpleLodingView;

import io.reactivex.functions.Consumer;

import java.util.Iterator;

@PageSettings(needShowAppInstallNotification = true)
public class TodayNativeFragment extends FragmentInPrimaryTab implements
        IFragmentInPrimaryTab, SwipeRefreshLayout.OnRefreshListener, MainSearchContainer.SearchCallback {

    /**
     * Argument key read in both onCreateView and onActivityCreated; when absent, the current field
     * value is kept, which starts as true.
     */
    public static final String EXTRA_IS_BOTTOM_TAB = "isBottomTab";

    /**
     * Preference key holding the millisecond value of the newest date card seen so far; only
     * checkIfShowRedPot writes it, and only with a larger value.
     */
    private static final String KEY_LAST_NEWEST_TODAY_TIME = "last_newest_today_time";
    /**
     * Preference key holding the pending count for the tab number; -1 means nothing is pending.
     */
    private static final String KEY_NEW_TODAY_DATA_COUNT = "new_today_date_count";

    private RecyclerView todayRecyclerView;
    private TodayPagedListAdapter pagedListAdapter;
    private TodayViewModel todayViewModel;
    private MainSearchContainer mainSearchContainer;
    private ViewStub netErrorViewStub;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stays true until the first non-empty list arrives; it decides between the full-screen error
     * view and a toast, and whether a refresh first resets that view.
     */
    private boolean isLoadDataFirst = true;
    private boolean isBottomTab = true;
    /**
     * Mirrors the last distinct value passed to onSelect; it gates both the tab number and the
     * network toast.
     */
    private boolean isTabSelected = false;
    /**
     * False only until the first selection, so the first page-view event is reported as not
     * repeated.
     */
    private boolean isRepeatPV = false;
    private SimpleLodingView simpleLodingView;
    private ITabView tabView;

    @Override
    public boolean isZonePage() {
        return false;
    }

    @Override
    protected boolean showDownload() {
        return true;
    }

    @Override
    protected boolean loadTabContent(boolean isUpdate) {
        return false;
    }

    @Override
    protected boolean showCheckin() {
        return PageConfig.get().showSign();
    }

    @Nullable
    @Override
    public String getTabTag() {
        Bundle bundle = getArguments();
        return bundle == null ? null : bundle.getString("tag");
    }

    protected int getTabIndex() {
        Bundle bundle = getArguments();
        // Returns -1 when there are no arguments or no "extra_tab" entry.
        return bundle == null ? -1 : bundle.getInt("extra_tab", -1);
    }

    @Override
    public String onCreateSubPageTag() {
        return getTabTag();
    }

    @Override
    public void setTabView(ITabView tabView) {
        this.tabView = tabView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // Runs after onCreateView, so the adapter already exists and setIsBottomTab passes the
        // flag on to it; the adapter is constructed with its own default and never sees the value
        // read in onCreateView.
        setIsBottomTab(TypeSafeBundle.of(bundle).getBoolean(EXTRA_IS_BOTTOM_TAB, this.isBottomTab));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup
            viewGroup, @Nullable Bundle bundle) {
        // With a null parent, the root view gets no layout params from a container.
        View view = layoutInflater.inflate(R.layout.today_native_fragment, null);
        this.mainSearchContainer = ViewUtils.getViewById(view, R.id.search_view_container);
        this.isBottomTab = TypeSafeBundle.of(getArguments()).getBoolean(EXTRA_IS_BOTTOM_TAB, this.isBottomTab);
        // Only the bottom-tab variant shows the search bar and sets up the bubble; configBubble
        // passes tabView, which is whatever setTabView stored before this point and may still be
        // null.
        if (isBottomTab) {
            mainSearchContainer.setVisibility(View.VISIBLE);
            this.mainSearchContainer.initView(this);
            configBubble();
        }else {
            mainSearchContainer.setVisibility(View.GONE);
        }

        this.todayRecyclerView = ViewUtils.getViewById(view, R.id.recycler_view_today);
        LinearLayoutManager llm = new LinearLayoutManager(context(), RecyclerView
                .VERTICAL, false);
        this.todayRecyclerView.setLayoutManager(llm);
        this.todayRecyclerView.setNestedScrollingEnabled(false);
        this.swipeRefreshLayout = ViewUtils.getViewById(view, R.id.swipe_refresh_today);
        this.swipeRefreshLayout.setOnRefreshListener(this);
        this.pagedListAdapter = new TodayPagedListAdapter(context());
        this.todayViewModel = ViewModelProviders.of(this).get(TodayViewModel.class);
        this.todayRecyclerView.setAdapter(pagedListAdapter);
        this.todayRecyclerView.scheduleLayoutAnimation();
        this.netErrorViewStub = ViewUtils.getViewById(view, R.id.network_error);
        // Order matters: initLoadingView needs netErrorViewStub, and initPageList uses
        // swipeRefreshLayout, todayViewModel and the adapter, all assigned above.
        initLoadingView();
        initPageList();
        // Restores a tab number saved by an earlier checkIfShowRedPot, if one is still pending.
        initHotPot();

        // Only network-error results from the bus are acted on; they become a toast, which
        // showNetWorkErrorToast suppresses unless the tab is selected and resumed.
        this.fragmentCompositeDisposable.add(RxBus.INSTANCE.toObservable(
                TodayRequestResult.class).subscribe(new Consumer<TodayRequestResult>() {
            @Override
            public void accept(TodayRequestResult todayRequestResult) throws Exception {
                if (todayRequestResult.resultType == TodayRequestResult.ResultType.RESULT_NET_ERROR) {
                    showNetWorkErrorToast();
                }
            }
        }));
        return view;
    }


    /**
     * Shows the error state when forced or when offline, and otherwise hides the loading view; the
     * callback set in initLoadingView hides the refresh layout while this view is visible and
     * shows it again afterwards.
     */
    private void checkIfShowNetError(boolean showError) {
        if (showError || !ConnectivityManagerCompat.isConnected()) {
            this.simpleLodingView.setVisibility(View.VISIBLE);
            this.simpleLodingView.stopLoading(false, LoadError.NETWORK_ERROR);
        } else {
            this.simpleLodingView.setVisibility(View.GONE);
        }
    }

    /**
     * Counts the non-date items above the first date card that is not newer than the stored time.
     * Example: stored time T, list = [date card newer than T, article, list card, date card at T,
     * article]. The loop counts 2, breaks at the second date card, stores the first card's time
     * and 2, then calls showOrHideRedDot(true, 2). If the first date card is not newer than T,
     * both preferences are left unchanged.
     */
    private void checkIfShowRedPot(PagedList<TodayDataBean> pagedList) {
        if (pagedList == null) {
            return;
        }
        // The first item must be a date card; any other first item, including an unloaded null
        // slot, ends the check here.
        TodayDataBean firstData = pagedList.get(0);
        if (!(firstData instanceof DateCardTodayDataBean)) {
            return;
        }
        long newestTodayTime = TimeUtils.string2Millis(((DateCardTodayDataBean) firstData)
                .getOnlineTime(), "yyyy-MM-dd");
        long oldTodayTime = PrefUtils.getLong(KEY_LAST_NEWEST_TODAY_TIME);
        if (newestTodayTime > oldTodayTime) {
            int newDataCount = 0;
            Iterator<TodayDataBean> iterator = pagedList.iterator();
            while (iterator.hasNext()) {
                TodayDataBean dataBean = iterator.next();
                if (dataBean instanceof DateCardTodayDataBean) {
                    String time = ((DateCardTodayDataBean) dataBean).getOnlineTime();
                    if (TimeUtils.string2Millis(time, "yyyy-MM-dd") <= oldTodayTime) {
                        break;
                    }
                } else {
                    newDataCount++;
                }
            }
            // Stored even when the count is 0; showOrHideRedDot treats 0 as nothing to show and
            // resets the stored count to -1.
            PrefUtils.setLong(KEY_LAST_NEWEST_TODAY_TIME, newestTodayTime);
            PrefUtils.setInt(KEY_NEW_TODAY_DATA_COUNT, newDataCount);
            showOrHideRedDot(true, newDataCount);
        }
    }

    private void initHotPot() {
        // -1 is the "nothing pending" marker written by showOrHideRedDot.
        int countNewData = PrefUtils.getInt(KEY_NEW_TODAY_DATA_COUNT, -1);
        if (countNewData != -1) {
            showOrHideRedDot(true, countNewData);
        }
    }

    /**
     * Puts count on the tab only while the tab is not selected, show is true and count is
     * positive; every other call clears both the tab number and the stored count to -1. Without a
     * tab view, the call does nothing and the stored count is kept.
     */
    private void showOrHideRedDot(boolean show, int count) {
        if (tabView == null)
            return;
        if (!isTabSelected && show && count > 0) {
            tabView.setNumber(count);
        } else {
            PrefUtils.setInt(KEY_NEW_TODAY_DATA_COUNT, -1);
            tabView.setNumber(-1);
        }
    }

    private void initLoadingView() {
        // ViewStub.inflate may be called only once, so the stub is inflated a single time and the
        // result is kept.
        if (this.simpleLodingView == null) {
            this.simpleLodingView = (SimpleLodingView) netErrorViewStub.inflate();
            this.simpleLodingView.setTransparent(true);
            this.simpleLodingView.setVisibilityChangeCallback(new SimpleLodingView.VisibilityChangeCallback() {

                @Override
                public void onVisibilityChange(boolean visible) {
                    swipeRefreshLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
                }
            });
            // The error view's retry action runs the same path as a pull-to-refresh.
            this.simpleLodingView.getArgs().setRefreshable(new Refreshable() {
                @Override
                public void refreshData() {
                    TodayNativeFragment.this.onRefresh();
                }
            });
        }
    }

    /**
     * Runs on creation and on every refresh: the spinner is shown, the view model rebuilds its
     * list, and an observer tied to this fragment's lifecycle receives the result.
     */
    private void initPageList() {
        swipeRefreshLayout.setRefreshing(true);
        todayViewModel.initPageList();
        todayViewModel.getLiveDataList().observe(this, new Observer<PagedList<TodayDataBean>>() {
            @Override
            public void onChanged(PagedList<TodayDataBean> todayDataBeans) {
                // A null value returns before the spinner is stopped.
                if (todayDataBeans == null)
                    return;
                swipeRefreshLayout.setRefreshing(false);
                if (todayDataBeans.isEmpty()) {
                    if (isLoadDataFirst) {
                        checkIfShowNetError(true);
                    } else {
                        showNetWorkErrorToast();
                    }
                } else {
                    isLoadDataFirst = false;
                    // Submitting null first clears the adapter, so the new list replaces the old
                    // one outright instead of being diffed against it.
                    pagedListAdapter.submitList(null);
                    pagedListAdapter.submitList(todayDataBeans);
                    todayRecyclerView.scheduleLayoutAnimation();
                    checkIfShowRedPot(todayDataBeans);
                }
            }
        });
    }

    private void showNetWorkErrorToast() {
        // The toast appears only while the tab is selected and the fragment is resumed.
        if (isTabSelected && getLifecycle().getCurrentState() == Lifecycle.State.RESUMED)
            MarketApp.showToast(getActivity(), R.string.no_network, Toast.LENGTH_SHORT);
    }



    @Override
    public void onRefresh() {
        // Before any data has loaded, hides the error view when online or keeps it shown when
        // offline, then reloads.
        if (isLoadDataFirst) {
            checkIfShowNetError(false);
        }
        initPageList();
    }

    protected void configBubble() {
        // Passes the tab index, the search container's parts and the current tab view to the
        // bubble controller.
        MainBubbleController mainBubbleController = new MainBubbleController();
        mainBubbleController.configBubble(getActivity(),getTabIndex(),mainSearchContainer.getSearchTextSwitcher(),
                mainSearchContainer, tabView, mainSearchContainer.getSpeechView());
    }

    @Override
    public void onSelect(boolean isTabSelected) {
        super.onSelect(isTabSelected);
        // A repeated notification with the same state is ignored, so page views and dialog loading
        // fire once per change.
        if (this.isTabSelected == isTabSelected) {
            return;
        }
        this.isTabSelected = isTabSelected;
        if (this.isTabSelected) {
            // isRepeatPV is false only on the very first selection.
            TodayAnalytics.trackPvEvent(isRepeatPV, context());
            isRepeatPV = true;
            // Selecting the tab always clears its number and the stored count.
            showOrHideRedDot(false, -1);
            TodayGeneralDialogHelper.loadGeneralDialogDataAsync();
        } else {
            // Leaving the tab cancels any pending dialog.
            TodayGeneralDialogHelper.cancelShowDialog();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The flag reaches the adapter only if the adapter already exists; onActivityCreated calls
     * this after onCreateView has created it.
     */
    public void setIsBottomTab(boolean isBottomTab) {
        this.isBottomTab = isBottomTab;
        if (this.pagedListAdapter != null) {
            this.pagedListAdapter.setIsBottomTab(isBottomTab);
        }
    }
}
