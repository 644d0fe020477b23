/*
 * Shows the installed apps that have pending updates, with recommendation content below them, and
 * runs the update-all flow. onCreateView wires the views, the update-all controller and the
 * notification and push-guide banners. onActivityCreated reads the launch flags from the host
 * activity, builds the adapter and calls loadData, so it must run after onCreateView has set
 * mListView. A successful update check shows the panel and requests the recommendation list, plus
 * a grid card in some notification launches; their LiveData results arrive in onLoadFinished.
 * onUpdateAppsChanged rebinds the list and uses up one-shot flags for automatic updates and
 * scrolling. A shared autoplay manager is attached and detached as the fragment shows, hides,
 * resumes and pauses.
 */
package com.xiaomi.appuniverse.ui;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.AdjustableLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.component.downloadbutton.UpdateAllProgressBar;
import com.xiaomi.appuniverse.common.image.AppDynamicIconManager;
import com.xiaomi.appuniverse.common.player.AutoPlayManager;
import com.xiaomi.appuniverse.data.ErrorIgnoredProgressNotifiable;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.ShallowCloneable;
import com.xiaomi.appuniverse.loader.UpdatePageUnActiveHelper;
import com.xiaomi.appuniverse.model.AdSwitch;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.RecommendAppInfo;
import com.xiaomi.appuniverse.model.RecommendGroupInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.splash.SplashManager;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.DeviceUtils;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NavigationBarUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.SystemSwitchPageKt;
import com.xiaomi.appuniverse.util.TalkBackUtil;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ViewUtils;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;
import com.xiaomi.appuniverse.viewmodels.RecommendGroupResult;
import com.xiaomi.appuniverse.viewmodels.RecommendationGridResult;
import com.xiaomi.appuniverse.viewmodels.RecommendationGridViewModel;
import com.xiaomi.appuniverse.viewmodels.RelatedAppsViewModel;
import com.xiaomi.appuniverse.viewmodels.UpdatePageRecommendViewModel;
import com.xiaomi.appuniverse.widget.UnevenGrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class UpdateListFragment extends CommonUpdateFragment implements RelatedAppsViewModel.Host,
                                                                        SplashManager.SplashDismissListener {
    public static final String TAG = "UpdateAppsFragment";
    /**
     * Read once when the class loads: 600 ms when the client config sets waitUpdatePageAd,
     * otherwise 0. Both recommendation notifiables get this value through setTimeOut.
     */
    private static final long RECOMMEND_LOADING_TIME_OUT
            = ClientConfig.get().waitUpdatePageAd ? 600L : 0L;

    /**
     * Tags passed to onLoadFinished so one callback can tell a grid result from a list result.
     */
    private static final int ID_RECOMMAND_GRID = 0;
    private static final int ID_RECOMMAND_LIST = 1;


    /**
     * Event name for the ongoing-notification banner's view and click analytics.
     */
    private static final String ONGOING_NOTIFICATION_SWITCH = "updatePageOngoingNotificationSwitch";
    /**
     * Preference key that defaults to true and is set to false once the user either closes the
     * banner or turns the notification on, so the banner is not offered again.
     */
    private static final String NEED_SHOW_ONGOING_NOTIFICATION_SWITCH =
            "OngoingNotificationSwitchNeedShow";
    private boolean mFromNotification = false;//是否从通知进入
    private boolean mShouldStartUpdateAll = false;//是否应自动更新全部软件
    /**
     * Derived in onActivityCreated, with earlier checks winning: 3 when the activity needs auto
     * update, 1 for the notification's update-all button, 2 for the one-click upgrade entry,
     * otherwise 0. Any non-zero value, together with canAutoUpdate, turns on mShouldStartUpdateAll
     * and is passed to updateAll as the type.
     */
    private int mShouldStartUpdateAllType = 0;//自动更新全部跳转类型
    private boolean mShouldStartUpdate = false;//是否应自动更新指定软件
    /**
     * Set by the update-all button. The controller's data listener clears it and starts the
     * collapse and scroll. A user drag also clears it, which cancels that follow-up.
     */
    private boolean mShouldUpdateAll = false;//是否点击一键更新按钮
    /**
     * Set after a button-driven update-all. On the next idle scroll state the adapter collapses
     * and the list is rebound once.
     */
    private boolean mShouldCollapseUpdateList = false;//是否需要折叠更新列表
    private Button mButtonStartPush;//开启推送按钮
    private boolean isDialogShowing = false;//推送引导弹窗是否已弹出
    private View guideSettingButton;
    private View closeSettingButton;
    /**
     * Timestamps from elapsedRealtime. trackReceiveEvent reports the differences from mCreateTime
     * and between the recommend start and end times.
     */
    private long mCreateTime;
    /**
     * Stays 0 until the update check succeeds. While it is 0, onUpdateAppsChanged skips all scroll
     * handling.
     */
    private long mLoadUpdateAppsEndTime;
    private long mLoadRecommendListStartTime;
    private long mLoadRecommendListEndTime;
    private long mLoadEndTime;

    /**
     * Number of update apps at the time the list request parameters were built. If it was above 0
     * and the list is now empty, loadRecommendData asks for the recommendations again.
     */
    private int mLastUpdateAppCountWhenLoadRecommend = 0;
    private View mHotCollectionView;
    private UnevenGrid mHotCollectionGridView;
    /**
     * Holds the last non-null grid result. A null result leaves the previous value in place.
     */
    RecommendationGridResult mHotCollectionResult;

    /**
     * Replaced on every list result. collectPkgNameListInThisPage reads it to report which
     * packages the page already shows.
     */
    List<RecommendGroupInfo> mRecommendGroupList = new ArrayList<>();
    /**
     * Related-app results, keyed by the package name of the request that was current when the
     * result arrived.
     */
    private Map<String, List<RecommendAppInfo>> mRelateRecommendMap = new HashMap<>();
    private String mRelatedAppsPackageName;

    /**
     * A manual tap on update-all. It arms mShouldUpdateAll before starting the update so the
     * controller's data listener can scroll to the recommend group afterwards.
     */
    private View.OnClickListener mUpdateAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mShouldUpdateAll = true;
            UpdateAppItem.setHasClickUpdateButton(true);
            updateAllApps();
        }
    };

    private UpdateListRvAdapter mAdapter;
    private miuix.recyclerview.widget.RecyclerView mListView;
    /**
     * Two-pass scroll state. scrollToPosition sets it when the target is below the screen, and
     * scrollToSpecialPos aligns the target and clears it once the target comes into view.
     */
    private boolean mShouldSecondMove = false;
    private int mShouldScrolledPosition;
    /**
     * Starts true, so the first rebind after a successful check scrolls to the top. An automatic
     * update-all clears it in favour of mNeedScrollToRecommendGroup.
     */
    private boolean mNeedScrollToTop = true;
    private boolean mNeedScrollToRecommendGroup = false;
    private final AutoPlayManager mAutoPlayManager = new AutoPlayManager();
    /**
     * Guard that makes addPlayListener and removePlayListener idempotent, so the autoplay manager
     * is registered with the list, the lifecycle and the event bus at most once.
     */
    private boolean isAddPlayListener = false;
    private RelativeLayout mGuideSetting;

    private final RecyclerView.OnScrollListener mListScrollListener =
            new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                    super.onScrollStateChanged(rv, newState);
                    // A drag means the user has taken over, so any pending update-all collapse and
                    // scroll is dropped.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        // User start scrolling. Reset the flag.
                        mShouldUpdateAll = false;
                        mShouldCollapseUpdateList = false;
                    }
                    // Collapse waits until the fling or smooth scroll has stopped.
                    // onUpdateAppsChanged then pushes the collapsed state through the adapter.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && mShouldCollapseUpdateList) {
                        mShouldCollapseUpdateList = false;
                        mAdapter.setPageCollapseState(UpdateListRvAdapter.PageCollapseState.Collapse);
                        onUpdateAppsChanged();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                    super.onScrolled(rv, dx, dy);
                    // Runs on every scroll frame. It only acts while a second alignment pass is
                    // pending.
                    scrollToSpecialPos(rv);
                }
            };
    /**
     * Each notifiable's mEverStarteded flag stops loadRecommendList and tryInitGridRecommend from
     * starting a first load twice.
     */
    private ErrorIgnoredProgressNotifiable mListRecommendNotifiable = new ErrorIgnoredProgressNotifiable();
    private ErrorIgnoredProgressNotifiable mGridRecommendNotifiable = new ErrorIgnoredProgressNotifiable();
    private UpdatePageRecommendViewModel recommendViewModel;
    private RecommendationGridViewModel gridViewModel;
    private Button mUpdateAllButton;
    private FrameLayout mUpdateAllPanel;
    private UpdateAllProgressBar mUpdateAllProgressBar;
    private EmptyLoadingView mLoadingView;
    private UpdateAppsCheckController mUpdateAppsCheckController;
    private UpdateAllViewController mUpdateAllViewController;
    private LinearLayout mListViewMargeBottomFrame;
    private FrameLayout mUpdateAllVisibilityFrame;
    private Button mOngoingNotificationSwitchButton;
    private RelativeLayout mOngoingNotificationSwitch;
    private ImageView mOngoingNotificationSwitchClose;
    /**
     * True between onResume and onPause. trackUpdateAllExpose reports nothing while it is false.
     */
    private boolean isInUpdateListFragment = true;

    @Override
    protected RefInfo createRefInfoOfPage() {
        RefInfo refInfo = new RefInfo("upgrade", 0L);
        refInfo.addLocalOneTrackParams("page_title",
                context().defaultTitle());
        return refInfo;
    }

    /**
     * The list is a RecyclerView whose adapter does not implement ListAdapter, so the base class
     * gets null.
     */
    @Override
    protected ListAdapter getAdapter() {
        // cannot use this UpdateListRvAdapter as a ListAdapter.
        return null;
    }

    /**
     * Reload recommend list when network becomes available.
     */
    @Override
    protected void reloadOnNetworkAvailable() {
        // Only the recommendation list is reloaded when the network returns. The update list is
        // left alone.
        reloadRecommendList();
    }

    @Override
    public void loadRelatedApps(String packageName) {
        // Needs the fragment attached and the ad switch on. initRelatedAppsViewModel returns null
        // when the user setting hides related recommendations, and then nothing is fetched.
        if (isAdded() && AdSwitch.get().isUpdateAppRelatedRecommendSupported()) {
            RelatedAppsViewModel relatedAppsViewModel = initRelatedAppsViewModel(packageName);
            if (relatedAppsViewModel != null) {
                relatedAppsViewModel.fetchData();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the host is an UpdateListActivity. Any other host throws ClassCastException
        // here.
        UpdateListActivity updateAppsActivity = (UpdateListActivity) context();
        mFromNotification = updateAppsActivity.isFromNotification();
        // Order decides the type when several launch flags are set. For example, an activity that
        // needs auto update and also came from the notification's update-all button gets 3, not 1.
        if (updateAppsActivity.needAutoUpdate()) {
            mShouldStartUpdateAllType = 3;
        } else if (mFromNotification && updateAppsActivity.isFromNotificationUpdateAllButton()) {
            mShouldStartUpdateAllType = 1;
        } else if (updateAppsActivity.isFromMineOneClickUpgrade()) {
            mShouldStartUpdateAllType = 2;
        } else {
            mShouldStartUpdateAllType = 0;
        }
        // canAutoUpdate, judged from the calling package, gates both the update-all and the
        // single-app automatic update. Without it both stay false whatever the launch flags say.
        boolean canAutoUpdate = ClientConfig.get().canAutoUpdate(getCallingPackage());
        mShouldStartUpdateAll =
                canAutoUpdate && mShouldStartUpdateAllType != 0;
        mShouldStartUpdate =
                canAutoUpdate && updateAppsActivity.isFromNotificationUpdateButton();
        if (mShouldStartUpdateAll) {
            Log.i(TAG, "shouldStartUpdateAll = true");
        }

        mLocalAppManager = LocalAppManager.getManager();

        AdjustableLayoutManager adjustableLayoutManager = new AdjustableLayoutManager(context());
        adjustableLayoutManager.setAdjustViewType(-103);
        adjustableLayoutManager.setAdjustMinHeightRatio(0.4f);
        mListView.setLayoutManager(adjustableLayoutManager);

        // The launch ref and source package become local OneTrack parameters on the page's
        // RefInfo.
        NonNullMap<String, Object> params = new NonNullMap<>(new HashMap<>());
        params.put("launch_ref", getPageRef());
        params.put("launch_source_package", getSourcePackage());
        getPageRefInfo().addLocalOneTrackParams(params);

        mAdapter = new UpdateListRvAdapter(this);
        mAdapter.setRelatedAppsHost(this);
        // When the page waits for the ad, the adapter starts with collapsing required.
        if (ClientConfig.get().waitUpdatePageAd) {
            mAdapter.setCollapseRequired(true);
        }
        mListView.setAdapter(mAdapter);
        mListView.setOnCreateContextMenuListener(this);
        // initLoadingView must run before loadData, because loadData starts the loading view it
        // configures.
        initLoadingView();
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Baseline for every duration reported by trackReceiveEvent.
        mCreateTime = SystemClock.elapsedRealtime();
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        mRootView = view;
        mListView = mRootView.findViewById(android.R.id.list);
        mListView.addOnScrollListener(mListScrollListener);
        DarkUtils.adaptDarkBackground(mListView);
        mListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // A failure while computing offsets is passed to ExceptionUtils instead of being
                // thrown straight out of layout.
                try {
                    int position = parent.getChildAdapterPosition(view);
                    // Extra bottom space for the last item only.
                    if (mAdapter != null && position == mAdapter.getItemCount() - 1) {
                        outRect.bottom = ResourceUtils.dp2px(16);
                    } else {
                        outRect.bottom = 0;
                    }
                } catch (Exception e) {
                    ExceptionUtils.throwExceptionIfDebug(e);
                }
            }
        });

        mLoadingView = mRootView.findViewById(R.id.recommend_list_loading);
        mListViewMargeBottomFrame = mRootView.findViewById(R.id.list_view_marge_bottom_frame);
        mUpdateAllVisibilityFrame = mRootView.findViewById(R.id.update_all_visibility_frame);
        mUpdateAllPanel = mUpdateAllVisibilityFrame.findViewById(R.id.update_all_panel);
        mUpdateAllButton = mUpdateAllPanel.findViewById(R.id.update_all_button);
        mUpdateAllProgressBar = mUpdateAllPanel.findViewById(R.id.update_all_progress);
        // Whenever the progress bar reports a visibility change, the outer update-all frame is
        // made visible.
        mUpdateAllProgressBar
                .setVisibilityListener(() -> ViewUtils.setVisible(mUpdateAllVisibilityFrame, true));
        // Adjust the height when the navigation bar is gesture mode.
        if ((getActivity() != null) && NavigationBarUtils.supportImmersiveNav()
                && !NavigationBarUtils.isThreeButtonNavBar(getActivity())) {
            mUpdateAllPanel.setPadding(0,
                    getResources().getDimensionPixelSize(R.dimen.update_action_padding_top), 0,
                    getResources().getDimensionPixelSize(R.dimen.update_action_padding_Bottom_tra));
        }
        DarkUtils.adaptDarkBackground(mUpdateAllButton, R.drawable.btn_bg_main_action_dark);
        mUpdateAllViewController = new UpdateAllViewController(mUpdateAllButton, mUpdateAllButton);
        mUpdateAllViewController.setUpdateAllButtonClickListener(mUpdateAllClickListener);
        // The controller hides both the panel and the bottom frame when there is nothing to
        // update.
        mUpdateAllViewController
                .setViewHideWhenNoUpdate(mUpdateAllPanel, mListViewMargeBottomFrame);
        mUpdateAllViewController.setUpdateAllProgressBar(mUpdateAllProgressBar);
        // Fires when the controller's update-all data is ready. Only a button-driven update-all
        // (mShouldUpdateAll) moves on to a collapse, which happens later on idle, and a scroll to
        // the recommend group.
        mUpdateAllViewController.setUpdateAllDataListener(() -> {
            if (mShouldUpdateAll) {
                // Clear the flag.
                mShouldUpdateAll = false;
                mShouldCollapseUpdateList = true;
                scrollToPosition(mAdapter.getRecommendGroupPosition());
            }
        });
        // Expose events are sent whenever the controller changes the button's visibility.
        mUpdateAllViewController.setUpdateAllBtnVisibilityListener(this::trackUpdateAllExpose);

        //打开常驻通知插入提示
        mOngoingNotificationSwitch = mRootView.findViewById(R.id.ongoing_notification_switch);
        mOngoingNotificationSwitchButton = mRootView.findViewById(R.id.ongoing_notification_switch_button);
        mOngoingNotificationSwitchClose = mRootView.findViewById(R.id.ongoing_notification_switch_close);
        mOngoingNotificationSwitchClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOngoingNotificationSwitch.setVisibility(View.GONE);
                PrefUtils.setBoolean(NEED_SHOW_ONGOING_NOTIFICATION_SWITCH, false);
                AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK",
                        ONGOING_NOTIFICATION_SWITCH,
                        AnalyticParams.commonParams().addExt("type", "close"));
            }
        });
        // The banner starts hidden. It is shown only when all four hold: the feature is enabled in
        // config, the ongoing notification is currently off, the user has not dismissed the banner
        // (default true), and config asks for the notice.
        mOngoingNotificationSwitch.setVisibility(View.GONE);
        if (ClientConfig.get().enableOngoingNotification
                && !SettingsUtils.shouldShowOngoingNotification()
                && PrefUtils.getBoolean(NEED_SHOW_ONGOING_NOTIFICATION_SWITCH, true)
                && ClientConfig.get().shouldShowOngoingNotificationNotice) {
            mOngoingNotificationSwitch.setVisibility(View.VISIBLE);
            AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW",
                    ONGOING_NOTIFICATION_SWITCH, AnalyticParams.commonParams());
            // The open button is wired only when the banner is shown. It stores the setting, marks
            // the switch as operated, starts the service and hides the banner for good.
            mOngoingNotificationSwitchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOngoingNotificationSwitch.setVisibility(View.GONE);
                    PrefUtils.setBoolean(NEED_SHOW_ONGOING_NOTIFICATION_SWITCH, false);
                    SettingsUtils.setShowOngoingNotification(true);
                    SettingsUtils.setHasOperatedOngoingNotificationSwitch();
                    OngoingNotificationService.start();
                    AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK",
                            ONGOING_NOTIFICATION_SWITCH,
                            AnalyticParams.commonParams().addExt("type", "open"));
                }
            });
        }
        // Static listener on UpdateAppItem. Every status change tries the push-guide dialog, and
        // onDestroyView clears the listener.
        UpdateAppItem.setUpdateStatusListener(status -> tryShowDialog());
        mGuideSetting = mRootView.findViewById(R.id.guide_setting);
        guideSettingButton = mGuideSetting.findViewById(R.id.btn_setting);
        closeSettingButton = mGuideSetting.findViewById(R.id.btn_close_update_setting);
        guideSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemSwitchPageKt.guideSettingJump(requireContext());
                trackButtonClick("push_switch_guide", "去开启");
            }
        });
        closeSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsUtils.setGuideCloseButtonValue(true);
                mGuideSetting.setVisibility(View.GONE);
                trackButtonClick("push_switch_guide", "close");
            }
        });
        if (SettingsUtils.getGuideCloseButtonValue()) {
            mGuideSetting.setVisibility(View.GONE);
        }
        // The guide is hidden only when the update-notify setting is on and notifications are
        // enabled. trackExpose sends no expose event when the user has already closed the guide.
        if (SettingsUtils.shouldNotifyUpdate() && NotificationUtils.isNotificationEnabled(null)) {
            mGuideSetting.setVisibility(View.GONE);
        } else {
            mGuideSetting.setVisibility(View.VISIBLE);
            trackExpose(SettingsUtils.getGuideCloseButtonValue(), "float_guide", "push_switch_guide");
        }
        // An intent extra can mark the update button as already clicked, which is the first
        // condition tryShowDialog checks.
        if (context().getIntent().getBooleanExtra("onClickButton", false)) {
            UpdateAppItem.setHasClickUpdateButton(true);
        }
        addPlayListener();
        return mRootView;
    }

    /**
     * Attaches the shared autoplay manager to scrolling, the fragment lifecycle and the event bus.
     * It is called from onCreateView and whenever the fragment is shown again.
     */
    private void addPlayListener() {
        if (isAddPlayListener) {
            return;
        }
        isAddPlayListener = true;
        Log.d(TAG, "addPlayListener  " + this);
        mListView.addOnScrollListener(mAutoPlayManager);
        getLifecycle().addObserver(mAutoPlayManager);
        EventBusWrapper.register(mAutoPlayManager);
    }

    @Override
    public void onDestroyView() {
        // The scroll listener and the static status listener are removed here, because both refer
        // back to this fragment.
        super.onDestroyView();
        if (mListView != null) {
            mListView.removeOnScrollListener(mListScrollListener);
        }
        UpdateAppItem.setUpdateStatusListener(null);
        removePlayListener();
        // Safe to call because onCreateView always creates the controller before a view can be
        // destroyed.
        mUpdateAllViewController.unbind();
    }

    /**
     * While a timed splash is showing, playback waits: the fragment registers for the splash's
     * dismissal, and onDismiss starts playback then.
     */
    private final Runnable autoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (!SplashManager.getInstance().isDurationSplash) {
                mAutoPlayManager.findPlayerToPlay(mListView);
            } else {
                SplashManager.getInstance().addSplashDismissListener(UpdateListFragment.this);
            }
        }
    };

    /**
     * Starts playback that was put off during the splash, then unregisters so the callback runs
     * once per registration.
     */
    @Override
    public void onDismiss() {
        Log.i(TAG, "autoPlayRunnable splash dismiss to play");
        mAutoPlayManager.findPlayerToPlay(mListView);
        SplashManager.getInstance().removeSplashDismissListener(this);
    }

    /**
     * True posts playback 500 ms later. False cancels any pending post, pauses the player and
     * drops any waiting splash registration, so a quick resume and pause never starts playback.
     */
    private void onResumeAndSelectChange(boolean isSelect) {
        if (isSelect) {
            mListView.postDelayed(autoPlayRunnable, 500);
        } else {
            mListView.removeCallbacks(autoPlayRunnable);
            mAutoPlayManager.pause();
            SplashManager.getInstance().removeSplashDismissListener(this);
        }
    }

    /**
     * Mirror of addPlayListener. It also releases the player, so playback must be set up again
     * after addPlayListener.
     */
    private void removePlayListener() {
        if (!isAddPlayListener) {
            return;
        }
        isAddPlayListener = false;
        Log.d(TAG, "removePlayListener  " + this);
        mListView.removeOnScrollListener(mAutoPlayManager);
        getLifecycle().removeObserver(mAutoPlayManager);
        mAutoPlayManager.releasePlayer();
        EventBusWrapper.unregister(mAutoPlayManager);
    }

    /**
     * Hidden fragments stop listening and release the player. Showing again registers everything
     * once more.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            removePlayListener();
        } else {
            addPlayListener();
        }
    }

    /**
     * Three cases by the target's place on screen. Say the first visible item is 3 and the last is
     * 8. Target 2 is at or above the top, so smoothScrollToPosition brings it in. Target 5 is on
     * screen, so the list scrolls by the top of child 5-3=2, which puts it at the top. Target 12
     * is below the screen, so the list scrolls toward it and flags a second pass.
     */
    private void scrollToPosition(int position) {
        mShouldScrolledPosition = position;
        AdjustableLayoutManager adjustableLayoutManager =
                (AdjustableLayoutManager) mListView.getLayoutManager();
        if (adjustableLayoutManager == null) {
            return;
        }
        int firstVisibleItemPosition = adjustableLayoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = adjustableLayoutManager.findLastVisibleItemPosition();
        if (mShouldScrolledPosition <= firstVisibleItemPosition) {
            mListView.smoothScrollToPosition(mShouldScrolledPosition);
        } else if (mShouldScrolledPosition <= lastVisibleItemPosition) {
            // getChildAt takes an index among the attached children, so the adapter position is
            // made relative to the first visible item.
            int top = mListView.getChildAt(mShouldScrolledPosition - firstVisibleItemPosition).getTop();
            mListView.smoothScrollBy(0, top);
        } else {
            // Target is below the screen: scroll there first, then align it in onScrolled.
            mListView.smoothScrollToPosition(mShouldScrolledPosition);
            mShouldSecondMove = true;
        }
    }

    /**
     * Second pass for targets that started below the screen. As soon as the target is among the
     * visible items, its top offset is scrolled away and the flag is cleared so the alignment
     * happens once.
     */
    private void scrollToSpecialPos(RecyclerView recyclerView) {
        if (mShouldSecondMove) {
            AdjustableLayoutManager adjustableLayoutManager =
                    (AdjustableLayoutManager) recyclerView.getLayoutManager();
            if (adjustableLayoutManager != null) {
                int firstVisibleItemPosition = adjustableLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = adjustableLayoutManager.findLastVisibleItemPosition();
                if (firstVisibleItemPosition <= mShouldScrolledPosition && mShouldScrolledPosition <= lastVisibleItemPosition) {
                    View view =
                            recyclerView.getChildAt(mShouldScrolledPosition - firstVisibleItemPosition);
                    int top = view.getTop();
                    recyclerView.smoothScrollBy(0, top);
                    mShouldSecondMove = false;
                }
            }
        }
    }

    @Override
    protected void onUpdateAppsChanged() {
        super.onUpdateAppsChanged();
        // While update data is still loading the list is emptied, so the adapter and controller
        // show no apps rather than stale ones.
        if (LocalAppController.getInstance().isUpdateDataLoading()) {
            // If update data is loading, show nothing.
            mUpdateApps.clear();
        }
        Log.d(TAG, "onUpdateAppsChanged: " + mUpdateApps.size());
        // The adapter picks the important update. When it is in the list, its detail info is
        // flagged and it is moved to index 0, so it shows first.
        LocalAppInfo tmp = mAdapter.getImportanceUpdateInfo(mUpdateApps);
        if (tmp != null && mUpdateApps.contains(tmp)) {
            AppInfo detailAppInfo = LocalAppManager.getManager().getDetailAppInfo(tmp.packageName);
            if (detailAppInfo != null) {
                detailAppInfo.isImportantUpdate = true;
            }
            mUpdateApps.remove(tmp);
            mUpdateApps.add(0, tmp);
        }
        // The controller is rebound with the reordered list before the adapter receives the same
        // list.
        mUpdateAllViewController.rebind(mUpdateApps);
        mUpdateAllViewController.checkForUpdateAll();

        mAdapter.updateData(mUpdateApps);

        // One-shot automatic update-all with the launch-derived type. It waits until there are
        // apps, then swaps the scroll-to-top plan for a scroll to the recommend group.
        if (mShouldStartUpdateAll && !mUpdateApps.isEmpty()) {
            mUpdateAllViewController.updateAll(mShouldStartUpdateAllType, getPageRefInfo());
            mUpdateAllProgressBar.initOrigData(mUpdateAllViewController.generateUpdateAppList());
            mShouldStartUpdateAll = false;
            mNeedScrollToRecommendGroup = true;
            mNeedScrollToTop = false;
        } else if (!mUpdateApps.isEmpty()) {
            mUpdateAllProgressBar.updateOrigData();
        }

        // Check and do specified update
        if (mShouldStartUpdate && !mUpdateApps.isEmpty()) {
            String pkgName = ((UpdateListActivity) context()).getNeedUpdatePackageName();
            mUpdateAllViewController.update(this, pkgName, getPageRefInfo());
            mShouldStartUpdate = false;
        }

        // Before the first successful check there is nothing to scroll, so the scroll flags stay
        // armed for a later call.
        if (mLoadUpdateAppsEndTime == 0) {
            return;
        }

        // The flag is used up even when the recommend list has not finished, so in that case no
        // scroll to the group happens.
        if (mNeedScrollToRecommendGroup) {
            if (mLoadRecommendListEndTime != 0) {
                scrollToPosition(mAdapter.getRecommendGroupPosition());
            }
            mNeedScrollToRecommendGroup = false;
        } else if (mNeedScrollToTop) {
            mListView.smoothScrollToPosition(0);
            mNeedScrollToTop = false;
        }
    }

    /**
     * The controller is created on first use and reused, so refreshData runs the same check again
     * without rebuilding its callback.
     */
    private void checkUpdate() {
        if (mUpdateAppsCheckController == null) {
            mUpdateAppsCheckController = new UpdateAppsCheckController(context(),
                    new LocalAppController.CheckUpdateCallback() {
                        @Override
                        public void onFailed(int errorCode) {
                            // Callbacks that arrive after the activity stops being active are
                            // ignored, so no views are touched.
                            if (!ActivityMonitor.isActive(context())) {
                                return;
                            }
                            // Hide loading ui.
                            stopLoadingInternal();
                            onUpdateAppsChanged();
                        }

                        @Override
                        public void onSuccess() {
                            if (!ActivityMonitor.isActive(context())) {
                                return;
                            }

                            // Success order: mark the bottom view allowed, record the end time,
                            // show the panel and list, hide loading, then request recommendations.
                            mUpdateAllViewController.setShouldShowBottomView(true);

                            mLoadUpdateAppsEndTime = SystemClock.elapsedRealtime();
                            // Show panel ui.
                            ViewUtils.setVisible(mUpdateAllVisibilityFrame, true);
                            ViewUtils.setVisible(mListView, true);

                            // Hide loading
                            stopLoadingInternal();
                            loadRecommendData();
                        }

                    });
        }

        mUpdateAppsCheckController.check();
    }

    private void loadData() {
        startLoadingInternal();
        checkUpdate();
    }

    private void startLoadingInternal() {
        mLoadingView.startLoading();
    }

    /**
     * mListViewMargeBottomFrame is made visible on every call, even though the loading view may be
     * missing.
     */
    private void stopLoadingInternal() {
        if (mLoadingView != null) {
            mLoadingView.stopLoading();
        }
        mListViewMargeBottomFrame.setVisibility(View.VISIBLE);
    }

    /**
     * With TalkBack on, neither the list nor the grid recommendations are requested.
     */
    private void loadRecommendData() {
        if (TalkBackUtil.INSTANCE.isTalkBackEnable()) {
            return;
        }
        loadRecommendList();
        tryInitGridRecommend();

        // The update count was above 0 when the list request was built and is 0 now, so the list
        // is fetched again.
        if (mLastUpdateAppCountWhenLoadRecommend > 0 && mUpdateApps.size() == 0) {
            reloadRecommendList();
        }
    }

    /**
     * Builds the list request. The TreeMap keeps the keys sorted. The package list holds
     * everything already on the page. The start time and the update count are recorded here. The
     * results go to onLoadFinished through the view lifecycle owner. Because the field caches the
     * returned model, the parameters are set once per fragment view.
     */
    private UpdatePageRecommendViewModel initListViewModel() {
        Map<String, String> params = new TreeMap<>();

        BaseActivity activity = (BaseActivity) getActivity();
        boolean isFromExternal = activity != null && activity.isFromExternal();

        Set<String> packageNameList = collectPkgNameListInThisPage();

        String pkgNameList = TextUtils.join(",", packageNameList);

        mLoadRecommendListStartTime = SystemClock.elapsedRealtime();
        //使用入口是更新页
        params.put("fromUpgradePage", "1");
        params.put("packageNameList", pkgNameList);
        params.put("fromExternal", String.valueOf(isFromExternal));

        if (getPageRef() != null) {
            params.put("pageRef", getPageRef());
        }

        mLastUpdateAppCountWhenLoadRecommend = mUpdateApps.size();
        //更新页推荐
        UpdatePageRecommendViewModel listModel = ViewModelProviders
                .of(this)
                .get(UpdatePageRecommendViewModel.class);
        listModel.getLiveData().observe(getViewLifecycleOwner(),
                recommendGroupResult -> onLoadFinished(ID_RECOMMAND_LIST, recommendGroupResult));
        listModel.setParams(params);
        listModel.setProgressNotifiable(mListRecommendNotifiable);
        mListRecommendNotifiable.setTimeOut(RECOMMEND_LOADING_TIME_OUT);
        return listModel;
    }

    /**
     * ViewModelProviders.of(this) returns the fragment-scoped instance. The caller caches it, so
     * the observer is added once.
     */
    private RecommendationGridViewModel initGridViewModel() {
        RecommendationGridViewModel gridViewModel = ViewModelProviders.of(this).get(RecommendationGridViewModel.class);
        gridViewModel.getLiveData().observe(getViewLifecycleOwner(), recommendationGridResult -> onLoadFinished(ID_RECOMMAND_GRID, recommendationGridResult));
        gridViewModel.setProgressNotifiable(mGridRecommendNotifiable);
        mGridRecommendNotifiable.setTimeOut(RECOMMEND_LOADING_TIME_OUT);
        return gridViewModel;
    }

    /**
     * A LinkedHashSet drops duplicates and keeps first-seen order: each updatable package followed
     * by its related picks, then every app in the recommend groups. Example: updatable [a, b], a's
     * related [c], groups [c, d] gives a, c, b, d.
     */
    private Set<String> collectPkgNameListInThisPage() {
        Set<String> packageNameList = new LinkedHashSet<>();
        //更新列表
        for (String pkgName : LocalAppController.getInstance().getUpdatablePkgNameList()) {
            packageNameList.add(pkgName);
            //关联推荐
            List<RecommendAppInfo> relatedRecommendAppList =
                    mRelateRecommendMap.get(pkgName);
            if (relatedRecommendAppList == null) {
                continue;
            }
            for (RecommendAppInfo appInfo : relatedRecommendAppList) {
                packageNameList.add(appInfo.getAppInfo().packageName);
            }
        }
        //推荐列表
        if (mRecommendGroupList != null) {
            for (RecommendGroupInfo recommendGroupInfo : mRecommendGroupList) {
                List<RecommendAppInfo> recommendAppInfos = recommendGroupInfo.recommendedApplist;
                if (recommendAppInfos == null) {
                    continue;
                }
                for (RecommendAppInfo recommendAppInfo : recommendAppInfos) {
                    packageNameList.add(recommendAppInfo.getAppInfo().packageName);
                }
            }
        }
        return packageNameList;
    }

    /**
     * The package list is built before the setting check, and null comes back when the setting
     * hides related recommendations. The shared ViewModel gets its observer only on the first
     * call. Later calls only retarget the package name, which the observer reads when a result
     * arrives.
     */
    private RelatedAppsViewModel initRelatedAppsViewModel(String LocalPackageName) {
        Map<String, String> params = new TreeMap<>();
        BaseActivity activity = (BaseActivity) getActivity();
        boolean isFromExternal = activity != null && activity.isFromExternal();
        Set<String> packageNameList = collectPkgNameListInThisPage();
        String pkgNameList = TextUtils.join(",", packageNameList);
        if (!SettingsUtils.shouldShowUpdateAppRelatedRecommend()) {
            return null;
        }
        params.put("fromUpgradePage", "1");
        params.put("packageNameList", pkgNameList);
        params.put("fromExternal", String.valueOf(isFromExternal));
        RelatedAppsViewModel relateModel = ViewModelProviders
                .of(this)
                .get(RelatedAppsViewModel.class);
        if (!relateModel.getLiveData().hasObservers()) {
            relateModel.getLiveData().observe(getViewLifecycleOwner(), relatedAppsResult -> {
                if (relatedAppsResult != null) {
                    // Results are stored under the package name of the latest request, so
                    // collectPkgNameListInThisPage includes them in later requests.
                    mRelateRecommendMap.put(mRelatedAppsPackageName,
                            relatedAppsResult.getRecommendAppList());
                    mAdapter.addRelatedRecommend(mRelatedAppsPackageName,
                            relatedAppsResult.getRecommendAppList());
                }
            });
        }
        mRelatedAppsPackageName = LocalPackageName;
        relateModel.setPackageName(LocalPackageName);
        relateModel.setParams(params);
        return relateModel;
    }

    /**
     * 上传加载成功事件
     */
    private void trackReceiveEvent() {
        // Sampling: unless in debug, only draws of 0 to 9 out of 1000 go on, so about 1% of loads
        // are reported.
        if (!MarketUtils.DEBUG && new Random().nextInt(1000) >= 10) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("load_update_apps_duration", (mLoadUpdateAppsEndTime - mCreateTime));
        params.put("load_recommend_apps_duration",
                (mLoadRecommendListEndTime - mLoadRecommendListStartTime));
        params.put("load_total_duration", (mLoadEndTime - mCreateTime));
        params.put("upgrade_load_version",
                "v1");
        OneTrackAnalyticUtils
                .trackEvent("request", params,
                        getPageRefInfo());
    }

    /**
     * The fragment itself is the loading view's refresh target, and its refreshData calls
     * loadData.
     */
    private void initLoadingView() {
        mLoadingView.getArgs().setRefreshable(this);
        mLoadingView.setNoLoadingMore(true);
    }

    /**
     * Every result, grid or list and even null, hides loading and updates mLoadEndTime. List data
     * is applied inside the callback given to UpdatePageUnActiveHelper, which replaces the group
     * list and sets the adapter's data together.
     */
    public void onLoadFinished(int type, ShallowCloneable result) {
        stopLoadingInternal();

        switch (type) {
            case ID_RECOMMAND_GRID:
                if (result != null) {
                    mHotCollectionResult = (RecommendationGridResult) result;
                }
                updateGridRecommend();
                break;
            case ID_RECOMMAND_LIST:
                // The end time is recorded even for a null list result, so scroll handling in
                // onUpdateAppsChanged treats the list as finished.
                mLoadRecommendListEndTime = SystemClock.elapsedRealtime();
                if (result != null) {
                    RecommendGroupResult listResult = (RecommendGroupResult) result;
                    AppDynamicIconManager.INSTANCE.showDynamicIconInUpdatePage(this, listResult);
                    UpdatePageUnActiveHelper.INSTANCE.handleUnActiveAppList(listResult, () -> {
                        mRecommendGroupList.clear();
                        mRecommendGroupList.addAll(listResult.getRecommendGroupList());
                        mAdapter.setRecommendData(listResult);
                    });
                }
                break;
        }

        // Overwritten by each result, so the total duration runs to the latest one that came back.
        mLoadEndTime = SystemClock.elapsedRealtime();

        trackReceiveEvent();
    }

    /**
     * Does nothing until the grid card has been inflated. The card is shown only once a grid load
     * has started and the last result has at least one grid. Otherwise it is hidden.
     */
    private void updateGridRecommend() {
        if (mHotCollectionView == null) {
            return;
        }
        if (mGridRecommendNotifiable.mEverStarteded && mHotCollectionResult != null && mHotCollectionResult.getGrids() != null && !mHotCollectionResult.getGrids().isEmpty()) {
            mHotCollectionView.setVisibility(View.VISIBLE);
            mHotCollectionGridView.updateData(mHotCollectionResult.getGridItemData());
        } else {
            mHotCollectionView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs at most once. It stops once the card exists or a grid load has started. The grid is
     * offered only on notification launches where none of the update apps has either of the two
     * system app types checked.
     */
    private void tryInitGridRecommend() {
        if (context() == null || !isAdded()) {
            return;
        }
        if (!AdSwitch.get().isUpdateGridRecommendSupported() || mHotCollectionView != null || mGridRecommendNotifiable.mEverStarteded) {
            return;
        }
        if (mFromNotification) {
            boolean hasSystemApp = false;
            for (LocalAppInfo updateApp: mUpdateApps) {
                AppInfo detailAppInfo = LocalAppManager.getManager().getDetailAppInfo(updateApp.packageName);
                if (detailAppInfo.appType == AppInfo.APP_TYPE_MIUI_APP || detailAppInfo.appType == AppInfo.APP_TYPE_MIUI_SDK) {
                    hasSystemApp = true;
                    break;
                }
            }
            if (!hasSystemApp) {
                initGridRecommend();
                loadGridRecommend();
            }
        }
    }

    /**
     * When the list is not yet visible, the adapter collapses and enables the outside footer
     * before the card is added. The card starts hidden until updateGridRecommend sees data.
     */
    private void initGridRecommend() {
        if (mListView.getVisibility() != View.VISIBLE) {
            mAdapter.setCollapseRequired(true);
            mAdapter.setListOutFooterEnabled(true);
        }
        mAdapter.updateData(mUpdateApps);
        mHotCollectionView =
                LayoutInflater.from(context()).inflate(R.layout.update_recommend_grid_view_card,
                        mListView, false);
        TextView title = mHotCollectionView.findViewById(R.id.header_title);
        title.setText(R.string.recommend_hint);
        mHotCollectionGridView =
                mHotCollectionView.findViewById(R.id.recommendation);
        mHotCollectionGridView.setGridItemFactory(new RecommendGridItemFactory(context()));

        mHotCollectionView.setVisibility(View.GONE);
        mAdapter.addFooterView(mHotCollectionView);
    }

    private void loadGridRecommend() {
        if (!isAdded()) {
            return;
        }
        if (gridViewModel == null) {
            gridViewModel = initGridViewModel();
        }
        gridViewModel.fetchData();
    }

    /**
     * The first load only: once the notifiable has started, or when the feature is off or the
     * fragment is detached, this just hides loading.
     */
    private void loadRecommendList() {
        if (isAdded() && !mListRecommendNotifiable.mEverStarteded && AdSwitch.get().isUpdateListRecommendSupported()) {
            if (recommendViewModel == null) {
                recommendViewModel = initListViewModel();
            }
            recommendViewModel.fetchData();
        } else {
            stopLoadingInternal();
        }
    }

    /**
     * Unlike loadRecommendList, this skips the mEverStarteded check, and it restarts the timing
     * after the reload is issued.
     */
    private void reloadRecommendList() {
        if (!isAdded()) {
            return;
        }
        if (recommendViewModel == null) {
            recommendViewModel = initListViewModel();
        }

        recommendViewModel.reload(false);

        mLoadRecommendListStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void refreshData() {
        loadData();
    }

    /**
     * The guide banner is checked again on each resume, so a change made in system settings after
     * the guide's jump shows up when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadSettingSwitch();

        if (mUpdateAllPanel != null && mUpdateAllPanel.getVisibility() == View.VISIBLE) {
            trackUpdateAllExpose();
        }

        isInUpdateListFragment = true;

        onResumeAndSelectChange(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing stops update-all expose tracking and autoplay.
        isInUpdateListFragment = false;

        onResumeAndSelectChange(false);
    }

    /**
     * Sends no expose event while the fragment is paused.
     */
    private void trackUpdateAllExpose() {
        if (!isInUpdateListFragment) {
            return;
        }
        String pageName = getPageRefInfo().getRef();
        HashMap<String, Object> trackParams = new HashMap<>();
        trackParams.put("ref", pageName);
        trackParams.put("sub_ref", pageName);
        trackParams.put("item_type", "button");
        trackParams.put("item_name", "update_all_btn");
        trackParams.put("from_ref",
                getPageRefInfo().getLocalOneTrackParam("from_ref"));
        OneTrackAnalyticUtils.trackEvent("expose", trackParams);
    }

    /**
     * A closed guide stays hidden. Otherwise it is hidden only when the notify setting is on and
     * notifications are enabled, and shown in every other case.
     */
    private void reloadSettingSwitch() {
        if (SettingsUtils.getGuideCloseButtonValue()) {
            mGuideSetting.setVisibility(View.GONE);
        } else if (SettingsUtils.shouldNotifyUpdate() && NotificationUtils.isNotificationEnabled(null)) {
            mGuideSetting.setVisibility(View.GONE);
        } else {
            mGuideSetting.setVisibility(View.VISIBLE);
        }
    }

    /**
     * isDialogShowing is never cleared, so the dialog appears at most once per fragment instance.
     * The click flag is reset as well. The window sits at the top, offset by a quarter of the
     * usable height, for example 500 px for a height of 2000 px.
     */
    private void showDialog() {
        isDialogShowing = true;
        UpdateAppItem.setHasClickUpdateButton(false);
        View view =
                LayoutInflater.from(getContext()).inflate(R.layout.update_push_dialog, null, false);
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setView(view)
                .create();
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setBackgroundDrawableResource(R.color.black_0_transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        params.y = (int) (DeviceUtils.getUsableScreenHeight(AppGlobals.getContext()) * 0.25);
        params.width = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.dialog_width);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alertDialog.getWindow().setAttributes(params);
        alertDialog.getWindow().setGravity(Gravity.TOP);
        alertDialog.setCanceledOnTouchOutside(false);
        mButtonStartPush = view.findViewById(R.id.btn_start_push);
        view.findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
            alertDialog.dismiss();
            trackButtonClick("push_switch_pop_page", "close");
        });
        mButtonStartPush.setOnClickListener(v -> {
            SystemSwitchPageKt.guideSettingJump(requireContext());
            alertDialog.dismiss();
            trackButtonClick("push_switch_pop_page", "开启推送");
        });
    }

    /**
     * Shows the dialog only after an update-button click, with one of the notification statuses
     * enabled, when the dialog has not yet been shown, and when notify-update and system
     * notifications are not both on. It then records false in preferences for whichever of the two
     * is off.
     */
    private void tryShowDialog() {
        if (!UpdateAppItem.getHasClickUpdateButton() || !switchBehaviorEnable() || isDialogShowing) {
            return;
        }
        if (SettingsUtils.shouldNotifyUpdate() && NotificationUtils.isNotificationEnabled(null)) {
            return;
        }
        showDialog();
        if (!NotificationUtils.isNotificationEnabled(null)) {
            PrefUtils.setBoolean("setting_notification_status", false);
        }
        if (!SettingsUtils.shouldNotifyUpdate()) {
            PrefUtils.setBoolean("pref_key_update_notification_status", false);
        }
        trackExpose(false, "dialog", "push_switch_pop_page");
    }

    /**
     * True when either the update-notification status or the setting-notification status is set.
     */
    private Boolean switchBehaviorEnable() {
        return SettingsUtils.getUpdateNotificationStatus() || SettingsUtils.getSettingNotificationStatus();
    }

    /**
     * Click event where ref and sub_ref are both the page's ref, and activated_pos names the guide
     * or the dialog.
     */
    private void trackButtonClick(String activated_pos, String item_name) {
        String from_REF = getPageRefInfo().getRef();
        HashMap<String, Object> trackParams = new HashMap<>();
        trackParams.put("ref", from_REF);
        trackParams.put("sub_ref", from_REF);
        trackParams.put("item_type", "button");
        trackParams.put("activated_pos", activated_pos);
        trackParams.put("item_name", item_name);
        OneTrackAnalyticUtils.trackEvent("click", trackParams);
    }

    /**
     * isClose suppresses the event entirely. Callers pass the guide's closed state, or false for
     * the dialog.
     */
    private void trackExpose(boolean isClose, String item_type, String item_name) {
        if (!isClose) {
            String from_REF = getPageRefInfo().getRef();
            HashMap<String, Object> trackParams = new HashMap<>();
            trackParams.put("ref", from_REF);
            trackParams.put("sub_ref", from_REF);
            trackParams.put("item_type", item_type);
            trackParams.put("item_name", item_name);
            OneTrackAnalyticUtils.trackEvent("expose", trackParams);
        }
    }

    /**
     * A manual update-all uses type 0. The list is rebound before the progress bar receives the
     * controller's generated update list.
     */
    private void updateAllApps() {
        mUpdateAllViewController.updateAll(0, getPageRefInfo());
        onUpdateAppsChanged();
        mUpdateAllProgressBar.initOrigData(mUpdateAllViewController.generateUpdateAppList());
    }

    @Override
    public int getFragmentLayoutId() {
        return R.layout.update_app_view;
    }
}
