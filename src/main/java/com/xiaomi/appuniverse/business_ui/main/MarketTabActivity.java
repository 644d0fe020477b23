/*
 * Hosts the bottom-tab home screen: it preloads the home feed and layout, decides whether to run a
 * splash ad, and sends back presses to a popup, a continue-download dialog or a double-back exit
 * check. onCreate restores whether the previous instance was recreated for a web resource update,
 * then turns away redundant launcher starts before it registers with the event bus, a broadcast
 * receiver and a back listener. Event bus handlers for web resource status, recommend settings and
 * welfare settings end in recreate(). The recreate flag is carried through onSaveInstanceState
 * into the next instance's initRecreateState. mIsActive and mHasFocus follow resume/pause and
 * window focus so that the update path and outside callers can read them.
 */
package com.xiaomi.appuniverse.business_ui.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.automatic_speech_recognition.SpeechToTextResult;
import com.xiaomi.appuniverse.business_core.downloadinstall.ContinueDownloadController;
import com.xiaomi.appuniverse.business_ui.main.home.HomePageStateManager;
import com.xiaomi.appuniverse.business_ui.main.home.utils.BackDialogManager;
import com.xiaomi.appuniverse.business_ui.popup.active.ActivePopManager;
import com.xiaomi.appuniverse.business_ui.settings.function.FunctionSettingsFragment;
import com.xiaomi.appuniverse.business_ui.settings.permission.MarketPermissionDialogKt;
import com.xiaomi.appuniverse.business_ui.useragreement.PrivacyHelperKt;
import com.xiaomi.appuniverse.business_ui.useragreement.privacy_update.PrivacyUpdateHelper;
import com.xiaomi.appuniverse.business_ui.useragreement.privacy_update.PrivacyUpdateHelperKt;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.child.ChildUtils;
import com.xiaomi.appuniverse.common.component.focus_video.FocusVideoAdManager;
import com.xiaomi.appuniverse.common.player.VideoPlayerManager;
import com.xiaomi.appuniverse.common.utils.HomeComponentViewPreloader;
import com.xiaomi.appuniverse.common.webview.WebUrlLoadTracker;
import com.xiaomi.appuniverse.data.NotificationRecallController;
import com.xiaomi.appuniverse.data.SearchHotViewModel;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.model.RecommendPageController;
import com.xiaomi.appuniverse.receiver.MarketDownloadStatusReceiver;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.ui.ClosedBetaRegistrationHelper;
import com.xiaomi.appuniverse.ui.DoubleTabActivity;
import com.xiaomi.appuniverse.ui.MainActivityWrapperWithBottomTab;
import com.xiaomi.appuniverse.ui.MainBubbleController;
import com.xiaomi.appuniverse.ui.OngoingNotificationService;
import com.xiaomi.appuniverse.ui.guide.HomeGuideInfo;
import com.xiaomi.appuniverse.ui.proxy.BaseProxyActivityWrapper;
import com.xiaomi.appuniverse.ui.splash.SplashManager;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TalkBackUtil;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.Trace;
import com.xiaomi.appuniverse.util.UIUtils;
import com.xiaomi.appuniverse.util.UserAgreement;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;
import com.xiaomi.appuniverse.util.inflate.MarketLayoutInflater;
import com.xiaomi.appuniverse.util.launch.MainPageQuickLaunchHelper;
import com.xiaomi.appuniverse.util.self_update.AppUniverseSelfUpdateHelperKt;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MarketTabActivity extends DoubleTabActivity implements SplashManager.SplashDismissListener {
    /**
     * Bundle key that onSaveInstanceState writes from mRecreateRequestedWithH5Update and
     * initRecreateState reads back into mRecreateFromH5ResUpdate.
     */
    private static final String EXTRA_RECREATE_BY_RESOURCE_UPDATE = "request_by_resource_update";

    private static final String PREF_HAS_CHECKED_PRIVATE_DIR_V2 = "has_checked_dir_v2";
    private static final String TAG = "MarketTab";

    // could only do check once
    private static boolean hasCheckedUpdate = false;


    /**
     * Set true in onResume and false in onPause; the delayed runnable in handleWebResourceUpdated
     * reads it, so volatile keeps that read current.
     */
    private volatile boolean mIsActive = false;
    /**
     * Set just before recreate() so that onSaveInstanceState can store it, then reset there so
     * later saves store false.
     */
    public boolean mRecreateRequestedWithH5Update = false;

    /**
     * Restored from the saved bundle; when true it suppresses the recall recommendation and the
     * first-recommend check.
     */
    private boolean mRecreateFromH5ResUpdate = false;

    /**
     * True whenever onCreate got a saved bundle; in onWebResourceUpdateStatusPrepared it lets a
     * pending update go ahead even when canRecreate is false.
     */
    private boolean isReCreate = false;
    /**
     * Set by a welfare settings change and cleared when consumed, so the next handled resource
     * update recreates even while the activity is in the foreground.
     */
    private boolean needForceReCreate = false;

    /**
     * Follows SECOND_FLOOR_VIDEO_SHOW/HIDE events; while true and a video should play, resource
     * updates are held back.
     */
    private boolean isVideoShow = false;
    /**
     * Holds a resource update until the gating in onWebResourceUpdateStatusPrepared allows it, and
     * newUpdateWebResVersion keeps that update's version.
     */
    private boolean isResUpdated = false;
    private int newUpdateWebResVersion;
    /**
     * Time in milliseconds of the last first back press; 0 means no press is waiting for a second
     * one.
     */
    private long mLastBackPressedTime = 0L;

    /**
     * Stays null until fetchSearchHotList has run with search word carousel enabled in
     * ClientConfig.
     */
    private SearchHotViewModel mSearchHotViewModel;

    private final MainPageQuickLaunchHelper quickLaunchHelper = new MainPageQuickLaunchHelper(this);

    // 是否是无权限启动模式(关闭CTA弹窗状态下)
    private final boolean inCtaProcess = !UserAgreement.allowConnectNetwork();

    // 是否处于推荐盒子处理流程中
    private final boolean inFirstRecommendProcess = needFirstRecommend();
    /**
     * Assigned only after checkNormalLaunch passes, so it stays null if onCreate finished early;
     * onStop and onDestroy check for this.
     */
    private HomeComponentViewPreloader featureViewPreloader;
    /**
     * Starts true before any focus callback; onWindowFocusChanged updates it.
     */
    private volatile boolean mHasFocus = true;

    /**
     * Null when onCreate returned early, which is why unRegisterReceiver checks it.
     */
    private MarketDownloadStatusReceiver receiver;


    @Nullable
    @Override
    public BaseActivity.BackConfig onCreateDefaultBackConfig() {
        return null;
    }

    @Override
    protected boolean supportTranslucentNavigation() {
        return false;
    }

    /**
     * Posted over the event bus and handled by onWebResourceUpdateStatusPrepared: the first marks
     * new resources ready, the other two toggle second-floor video visibility.
     */
    public enum WebResourceUpdateStatus {
        RESOURCE_UPDATE,
        SECOND_FLOOR_VIDEO_SHOW,
        SECOND_FLOOR_VIDEO_HIDE
    }

    /**
     * Event payload; webResVersion is only stored for RESOURCE_UPDATE and stays 0 unless
     * setWebResVersion is called.
     */
    public static class WebResUpdateData {

        private WebResourceUpdateStatus status;
        private int webResVersion;

        public WebResUpdateData(WebResourceUpdateStatus status) {
            this.status = status;
        }

        public WebResourceUpdateStatus getStatus() {
            return status;
        }

        public int getWebResVersion() {
            return webResVersion;
        }

        public void setWebResVersion(int webResVersion) {
            this.webResVersion = webResVersion;
        }
    }


    /**
     * onRecommendSettingsChange recreates for any non-null instance, whatever
     * showPersonalizedRecommend holds.
     */
    public static class RecommendSettingsData {
        private boolean showPersonalizedRecommend;

        public RecommendSettingsData(boolean showPersonalizedRecommend) {
            this.showPersonalizedRecommend = showPersonalizedRecommend;
        }
    }

    /**
     * Picks a behaviour by the string from BackDialogManager. For refreshHome the result is the
     * inverse of directExit, so a first press yields true and a second press within the interval
     * yields false. Unknown strings yield false.
     */
    private final BaseActivity.OnBackListener backListener = () -> {
        switch (BackDialogManager.Companion.getShowBackDialog()) {
            case "activeWindow":
                return isShowActivePopDialog();
            case "continueDownload":
                return isShowExitContinueDownloadDialog();
            case "refreshHome":
                return !directExit();
            default:
                return false;
        }
    };


    /**
     * A missing network agreement only shows the CTA dialog and does not stop the launch. False is
     * returned only when the activity is not the task root, the intent has the launcher category,
     * and the caller is the default home package or "adb".
     */
    private boolean checkNormalLaunch() {
        if (!UserAgreement.allowConnectNetwork()) {
            PrivacyHelperKt.showCtaDialog(this, "privacy_first_enter", R.string.privacy_dialog_declare);
        }
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && (TextUtils.equals(getCallingPackage(), Constants.PackageName.DEFAULT_MIUI_HOME_PACKAGE)
                || TextUtils.equals(getCallingPackage(), "adb"))) {
            Log.w(TAG, "main Activity started by launcher unnecessarily, finish");
            return false;
        }
        return true;
    }


    /**
     * The static flag outlives this instance, so recreations and later instances in the same
     * process skip the check.
     */
    private void checkSelfUpdate() {
        if (!hasCheckedUpdate) {
            AppUniverseSelfUpdateHelperKt.checkSelfUpdate(this);
            hasCheckedUpdate = true;
        }
    }


    /**
     * The model is scoped to this activity, and its request parameters come from this page's tag.
     */
    private void fetchSearchHotList() {
        if (ClientConfig.get().optionalRequest.searchWordCarousel) {
            mSearchHotViewModel = ViewModelProviders.of(this).get(SearchHotViewModel.class);
            mSearchHotViewModel.fetchSearchHotListData(mSearchHotViewModel.getRequestParams(getPageTag()), this);
        } else {
            Log.w(TAG, "ClientConfig: allowSearchWordCarousel = "
                    + ClientConfig.get().optionalRequest.searchWordCarousel);
        }
    }


    /**
     * Waits 500 ms on the main thread, then queues the URL wait off the main thread. It recreates
     * only if the activity is paused or a welfare change forced it; otherwise the update is left
     * for a later recreate. version is only logged.
     */
    private void handleWebResourceUpdated(int version) {
        ThreadUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                ThreadUtils.runInAsyncTask(new WaitUnStartUrlToStartRunnable(MarketTabActivity.this));

                if (!mIsActive || needForceReCreate) {
                    needForceReCreate = false;
                    Log.i(TAG, "onWebResourceUpdated : " + version + ", will recreate.");
                    startRecreateForWebResUpdate();
                }
            }
        }, 500L);
    }

    private void initHomeViewPreloader() {
        featureViewPreloader = new HomeComponentViewPreloader();
        featureViewPreloader.preloadView(this);
    }

    /**
     * Listens for three actions; unRegisterReceiver undoes this in onDestroy.
     */
    private void initReceiver() {
        receiver = new MarketDownloadStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xiaomi.market.DIRECT_MAIL_STATUS");
        filter.addAction("com.xiaomi.market.DIRECT_MAIL_DOWNLOAD_PROGRESS");
        filter.addAction("com.xiaomi.market.DIRECT_MAIL_CHECK_RESULT");
        registerReceiver(receiver, filter);
    }

    /**
     * Static with a weak reference so the queued task does not hold the activity; if the activity
     * has been collected, the wait is skipped.
     */
    private static class WaitUnStartUrlToStartRunnable implements Runnable {

        private final WeakReference<MarketTabActivity> weakActivity;

        @Override
        public void run() {
            MarketTabActivity activity = weakActivity.get();
            if (activity != null) {
                WebUrlLoadTracker.waitUnStartUrlToStart(activity, 500L);
            }
        }

        private WaitUnStartUrlToStartRunnable(MarketTabActivity activity) {
            this.weakActivity = new WeakReference<>(activity);
        }
    }

    /**
     * A non-null bundle counts as a recreate. HomePageStateManager is updated here because
     * preLoadSplashCover and trySplash read it right after, so this must run first.
     */
    private void initRecreateState(Bundle savedInstanceState) {
        isReCreate = savedInstanceState != null;
        HomePageStateManager.INSTANCE.setRecreated(isReCreate);
        if (isReCreate) {
            mRecreateFromH5ResUpdate = savedInstanceState.getBoolean(EXTRA_RECREATE_BY_RESOURCE_UPDATE);
        }
    }

    /**
     * The dismiss callback removes backListener before calling the superclass onBackPressed, which
     * also bypasses this class's notification recall check, so the same press is not intercepted
     * again.
     */
    private boolean isShowActivePopDialog() {
        return ActivePopManager.Companion.getInstance().showActiveDialog(this, () -> {
            removeOnBackPressedListener(backListener);
            super.onBackPressed();
        });
    }

    /**
     * The listener is removed on either outcome, but the back press only continues when success is
     * true.
     */
    private boolean isShowExitContinueDownloadDialog() {
        return ContinueDownloadController.getController().tryShowContinueDownloadDialog(this, success -> {
            removeOnBackPressedListener(backListener);
            if (success) {
                super.onBackPressed();
            }
        });
    }

    private Boolean isSpecialMode() {
        return ElderChecker.INSTANCE.isElderMode() || TalkBackUtil.INSTANCE.isTalkBackEnable();
    }

    /**
     * Also called from a field initializer during construction, before initRecreateState runs, so
     * at that call mRecreateFromH5ResUpdate still holds its default false.
     */
    private boolean needFirstRecommend() {
        if (!mRecreateFromH5ResUpdate && !isSpecialMode()) {
            return RecommendPageController.get().needShowFirstRecommend();
        }
        Log.i(TAG, "mRecreateFromH5ResUpdate: " + mRecreateFromH5ResUpdate + " ,isSpecialMode: " + isSpecialMode());
        return false;
    }

    /**
     * Skipped on recreation, in elder or TalkBack mode, and while the CTA or first-recommend flow
     * applies, the same gate trySplash uses.
     */
    private void preLoadSplashCover() {
        if (!HomePageStateManager.INSTANCE.isRecreated() && !isSpecialMode() && !isInFirstRecommendProcess()) {
            SplashManager.getInstance().preLoadSplashCover();
        }
    }

    private void preloadQuickLaunchInfo() {
        //预加载Home信息
        quickLaunchHelper.preloadHomeFeedCache();
        quickLaunchHelper.preloadLayoutAsync();
    }

    /**
     * The flag must be set before recreate() so that onSaveInstanceState stores it for the new
     * instance.
     */
    private void startRecreateForWebResUpdate() {
        mRecreateRequestedWithH5Update = true;
        recreate();
    }

    /**
     * exit_type is first_back or second_back, as passed by directExit.
     */
    private void trackExit(String exitType) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("item_type", "client");
        params.put("launch_ref", getPageRef());
        params.put("launch_source_package", getSourcePackage());
        params.put("exit_type", exitType);
        OneTrackAnalyticUtils.trackEvent("click", params);
    }

    /**
     * Runs on every resume, so each return to the foreground may try the recall recommendation.
     */
    private void tryShowRecallReCommend() {
        if (!isInFirstRecommendProcess() && !mRecreateFromH5ResUpdate && !isSpecialMode()) {
            RecommendPageController.get().tryShowRecallRecommend(this);
        }
    }


    /**
     * Only a launch from the default home package gets the ad splash and registers this activity
     * for onDismiss; other callers get null ad info. When the gate fails, the focus video state is
     * set false, which onWebResourceUpdateStatusPrepared reads as already set.
     */
    private void trySplash() {
        if (!HomePageStateManager.INSTANCE.isRecreated() && !isSpecialMode() && !isInFirstRecommendProcess()) {

            FocusVideoAdManager.INSTANCE.clearAdInfo();

            if (TextUtils.equals(getCallingPackage(), Constants.PackageName.DEFAULT_MIUI_HOME_PACKAGE)) {
                Log.i(TAG,"tryAdSplash : start");
                SplashManager.getInstance().addSplashDismissListener(this);
                SplashManager.getInstance().tryAdSplash(this, getPageRef());
                Log.i(TAG,"tryAdSplash : end");
            } else {
                // 不是从桌面启动时，给SDK返回null广告
                Log.i(TAG,"setFocusVideoSplashAdInfo : start");
                FocusVideoAdManager.INSTANCE.setFocusVideoSplashAdInfo(null);
                Log.i(TAG,"setFocusVideoSplashAdInfo : end");
            }
        } else {
            Log.i(TAG,"isRecreated : " +  HomePageStateManager.INSTANCE.isRecreated() + ",isSpecialMode : " + isSpecialMode() + ",isInFirstRecommendProcess : " + isInFirstRecommendProcess());
            HomePageStateManager.INSTANCE.setFocusVideoState(false);
        }
    }

    private void unRegisterReceiver() {
        // receiver is only registered when onCreate got past the launch check
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Example with a 2000 ms interval: a press at 10000 against a stored 0 gives 10000 ≥ 2000, so
     * it stores 10000, shows the toast and returns false. A press at 11500 gives 1500 < 2000 and
     * returns true. A press at 12500 instead gives 2500, resets and counts as a new first press.
     * When double back is disabled it always returns true.
     */
    public boolean directExit() {
        if (!ClientConfig.get().enableDoubleBack) {
            mLastBackPressedTime = 0;
            return true;
        }

        long doubleBackTimeInterval = ClientConfig.get().doubleBackTimeInterval;
        long currentTime = System.currentTimeMillis();
        if (currentTime - mLastBackPressedTime >= doubleBackTimeInterval) {
            mLastBackPressedTime = 0;
        }

        if (currentTime - mLastBackPressedTime < doubleBackTimeInterval) {
            Log.i(TAG, "back because the user clicked the back button twice");
            trackExit("second_back");
            return true;
        } else {
            mLastBackPressedTime = currentTime;
            Log.i(TAG, "back  toast");
            Toast.makeText(this, getResources().getString(R.string.back_confirm), Toast.LENGTH_SHORT).show();
            EventBusWrapper.post(new BaseActivity.RefreshEvent("exit_twice"));
            trackExit("first_back");
            return false;
        }
    }


    /**
     * Falls back to the tab wrapper's fragment when the base class has none and the wrapper is a
     * BaseTabProxyActivityWrapper.
     */
    @Override
    public BaseFragment getCurrentFragment() {
        if (super.getCurrentFragment() == null && mWrapper instanceof BaseTabProxyActivityWrapper) {
            return ((BaseTabProxyActivityWrapper)mWrapper).getCurrentFragment();
        }
        return super.getCurrentFragment();
    }

    public HomeComponentViewPreloader getHomeViewPreloader() {
        return featureViewPreloader;
    }

    @Override
    public PageConfig getPageConfig() {
        return super.getPageConfig();
    }

    public MainPageQuickLaunchHelper getQuickLaunchHelper() {
        return quickLaunchHelper;
    }

    public SearchHotViewModel getSearchHotViewModel() {
        return mSearchHotViewModel;
    }


    /**
     * True if network use was not allowed when the activity was constructed, or if a first
     * recommendation was needed then.
     */
    public boolean isInFirstRecommendProcess() {
        return inCtaProcess || inFirstRecommendProcess;
    }

    public boolean isReCreate() {
        return isReCreate;
    }

    public boolean isShowing() {
        return mIsActive;
    }

    public boolean mainActivityHasFocus() {
        return mHasFocus;
    }

    /**
     * When the recall dialog shows, the press ends here and super.onBackPressed is not called.
     */
    @Override
    public void onBackPressed() {
        if (NotificationRecallController.tryShowDialog(this, 1)) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The inflater factory, preloading, the recreate state and the theme are all set before
     * super.onCreate. initRecreateState must come before preLoadSplashCover because of the state
     * it publishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Trace.beginSection("MarketTabActivity.onCreate");
        MarketLayoutInflater.Companion.setMarketInflaterFactoryIfNeed(this);

        preloadQuickLaunchInfo();

        initRecreateState(savedInstanceState);
        preLoadSplashCover();

        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme_NoTitle, R.style.Phone_Theme_NoTitle_Dark);
        super.onCreate(savedInstanceState);

        // An early return skips the event bus, receiver, back listener and preloader setup, so
        // onDestroy must cope with them missing.
        if (!checkNormalLaunch()) {
            Log.i(TAG, "checkNormalLaunch : false");
            finish();
            return;
        }

        trySplash();

        PrivacyUpdateHelper.Companion.setNeedCheck(true);
        initHomeViewPreloader();

        // Resource checking starts after a 2000 ms delay and only when ClientConfig allows the
        // market config request.
        if (ClientConfig.get().optionalRequest.marketConfig) {
            WebResourceManager.startCheckAndUpdateWebResource(2000L, false);
        } else {
            Log.w(TAG, "ClientConfig: allowMarketConfig = " + ClientConfig.get().optionalRequest.marketConfig);
        }

        EventBusWrapper.register(this);
        OngoingNotificationService.tryUpdateNotificationStyle();
        if (!MarketApp.inBasicMode && UserAgreement.allowConnectNetwork()) {
            MarketPermissionDialogKt.checkGetInstalledAppOrShowDialog(this);
        }

        // Registered only past the launch check; the active-pop and continue-download callbacks
        // remove it again.
        addLastOnBackPressedListener(backListener);

        Trace.endSection();
        initReceiver();
        HomeGuideInfo.INSTANCE.setHomeGuidePageShow(false);
        // Users not registered for the closed beta see the guide layout, with status bar dark mode
        // turned off for it.
        if (!ClosedBetaRegistrationHelper.INSTANCE.isRegistered()) {
            findViewById(R.id.homeGuideLayout).setVisibility(View.VISIBLE);
            HomeGuideInfo.INSTANCE.setHomeGuidePageShow(true);
            UIUtils.setStatusBarDarkMode(this, false);
        }
        checkSelfUpdate();
    }

    @Override
    protected BaseProxyActivityWrapper onCreateWrapper() {
        // mPageConfig must already be set when the wrapper is built; a null value throws here.
        Objects.requireNonNull(mPageConfig);
        return new MainActivityWrapperWithBottomTab(this);
    }

    /**
     * Removes the splash listener too, since onDismiss may never have fired before destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBusWrapper.unregister(this);

        VideoPlayerManager.getInstance().releaseCurrentPlayer();

        MainBubbleController.clearAllBubbles();

        if (featureViewPreloader != null) {
            featureViewPreloader.stopPreload();
        }
        EventBusWrapper.unregisterAll();
        ContinueDownloadController.getController().release();

        SplashManager.getInstance().removeSplashDismissListener(this);
        unRegisterReceiver();
    }

    /**
     * Shows the child toast only after the splash ends, and removes the listener so it runs once
     * per registration.
     */
    @Override
    public void onDismiss() {
        // 广告页展示结束以后，再展示
        ChildUtils.INSTANCE.showChildToast(getCallingPackage());
        SplashManager.getInstance().removeSplashDismissListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsActive = false;
    }

    /**
     * Goes through startRecreateForWebResUpdate, so the new instance sees mRecreateFromH5ResUpdate
     * true and skips recall recommendation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecommendSettingsChange(RecommendSettingsData data) {
        if (data == null) {
            return;
        }
        startRecreateForWebResUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();
        DarkUtils.adaptDarkStatusBar(this);
        mIsActive = true;

        PrivacyUpdateHelperKt.checkUpdate();
        tryShowRecallReCommend();
    }

    /**
     * The flag is reset after saving so that a later save for another reason records false.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_RECREATE_BY_RESOURCE_UPDATE, mRecreateRequestedWithH5Update);
        mRecreateRequestedWithH5Update = false;
    }

    /**
     * Needs non-empty text and a Bundle transfer. The transfer bundle itself gets searchString
     * added before it is copied into the search intent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeechToTextResult(SpeechToTextResult result) {
        if (!TextUtils.isEmpty(result.getText()) && result.getTransfer() instanceof Bundle) {
            Intent intent = MarketUtils.getSearchActivityIntent();
            Bundle bundle = (Bundle) result.getTransfer();
            bundle.putString("searchString", result.getText());
            intent.putExtras(bundle);
            MarketUtils.startSearchActivity(this, intent, true);
        } else {
            Log.i(TAG, "onSpeechToTextResult not expected result");
        }
    }

    /**
     * The preloader stops only when finishing, but the quick launch helper is destroyed on every
     * stop.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (featureViewPreloader != null) {
            if (isFinishing() || isFinishCalled()) {
                featureViewPreloader.stopPreload();
            }
        }

        if (quickLaunchHelper != null) {
            quickLaunchHelper.destroy();
        }
    }

    /**
     * Example: an update arrives while shouldPlayVideo is true and the second floor video is
     * shown, so it is held. A later SECOND_FLOOR_VIDEO_HIDE event clears isVideoShow, canRecreate
     * becomes true, and the held version is handled. If the focus video state was never set,
     * updates also wait unless this instance is itself a recreate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebResourceUpdateStatusPrepared(WebResUpdateData data) {
        if (data == null) {
            return;
        }
        boolean canRecreate = true;
        switch (data.status) {
            case RESOURCE_UPDATE:
                isResUpdated = true;
                newUpdateWebResVersion = data.webResVersion;
                break;
            case SECOND_FLOOR_VIDEO_SHOW:
                isVideoShow = true;
                break;
            case SECOND_FLOOR_VIDEO_HIDE:
                isVideoShow = false;
                break;
            default:
                break;
        }

        if (!HomePageStateManager.INSTANCE.alreadySetFocusVideoState()
                || (HomePageStateManager.INSTANCE.shouldPlayVideo() && isVideoShow)) {
            canRecreate = false;
        }

        Log.i(TAG, "isResUpdated = " + isResUpdated + ", canRecreate = " + canRecreate
                + ", isReCreate = " + isReCreate);

        if (isResUpdated && (canRecreate || isReCreate)) {
            isResUpdated = false;
            handleWebResourceUpdated(newUpdateWebResVersion);
        }
    }

    /**
     * needForceReCreate only takes effect in handleWebResourceUpdated, so recreation waits for a
     * later RESOURCE_UPDATE event that passes the gating above.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWelfareSettingsChange(FunctionSettingsFragment.WelfareSettingsData data) {
        if (data == null) {
            return;
        }
        needForceReCreate = true;
        WebResourceManager.getManager().forceCheckAndUpdateWebResource();

    }

    /**
     * Stored for mainActivityHasFocus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
    }
}
