/*
 * Runs the launch splash ad. A cover drawable is shown over the main tab screen, the system
 * splash-ad service is asked for an ad on a background thread, and the splash ends when the
 * service calls back or when a 3-second timeout fires. One SplashManager instance owns the current
 * SplashTask and PreLoadSplashCoverTask, and starting a new one interrupts and cancels the old
 * one. AdListener and AutoDismissSplashTask both lead to onSplashEnd, which on the main thread
 * leaves fullscreen, removes the cover, passes transition-ad info to the focus-video manager and
 * notifies dismiss listeners. mBackgroundTime records when the app went to background, and
 * trySplashWhenApplicationForeground compares the time away with the configured splash interval to
 * decide whether to run another splash.
 */
package com.xiaomi.appuniverse.ui.splash;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import com.bumptech.glide.util.Util;
import com.google.gson.Gson;
import com.miui.msa.api.SplashSdkConfig;
import com.miui.msa.api.SystemSplashAd;
import com.miui.systemAdSolution.splashAd.IAdListener;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.component.focus_video.FocusVideoAdManager;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UIUtils;
import com.xiaomi.appuniverse.util.UserAgreement;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;
import com.xiaomi.xmsf.account.LoginManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SplashManager {
    private static final int AD_LOADED_COMPLETED = 0;
    private static final int AD_LOADED_INTERRUPT = -1;
    /**
     * Marks that no background timestamp is recorded; needShowSplash and
     * trySplashWhenApplicationForeground both read this value as no splash being due.
     */
    private static final long NO_SPLASH_BACKGROUND_TIME = -1;
    public static final int OTHER_AD = 0;
    /**
     * Page ref for splashes started on return from background; isColdStart treats every other
     * value, including an empty one, as a cold start.
     */
    private static final String PAGE_REF_BACKGROUND = "background";
    private static final String TAG = "SplashManager";
    public static final int TRANSITION_AD = 1;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile SplashManager sInstance;
    /**
     * Holds SystemClock.elapsedRealtime() from the moment the app went to background, or -1.
     * trySplashWhenApplicationForeground overwrites it for a moment with the elapsed duration
     * before resetting it.
     */
    private volatile long mBackgroundTime = NO_SPLASH_BACKGROUND_TIME;
    private PreLoadSplashCoverTask preLoadSplashTask;
    /**
     * Copy-on-write, so listeners can be added or removed while notifySplashDismiss is iterating.
     */
    private final List<SplashDismissListener> splashDismissListeners = new CopyOnWriteArrayList();
    /**
     * The latest splash attempt; each tryAdSplash call interrupts it and replaces it.
     */
    private SplashTask trySplashTask;
    /**
     * Set to true in initSplashState and cleared only in onSplashEnd, and only when the activity
     * is still active.
     */
    public volatile boolean isDurationSplash;

    /**
     * Binder callback given to the system ad service. Each callback cancels the timeout and ends
     * the splash through onAdResponse, then posts a SplashAdMsg on the event bus. The activity is
     * held through a WeakReference, so a pending callback does not keep it strongly reachable.
     */
    private static class AdListener extends IAdListener.Stub {
        /**
         * Transition-ad JSON from the last response, or null before any response; getAdInfo and
         * setAdInfo also read and write it from outside.
         */
        String adInfo;
        WeakReference<Activity> activityRef;
        String pageRef = "";
        int splashType = OTHER_AD;
        SplashTask splashTask;

        public AdListener(Activity activity, String pageRef, SplashTask splashTask) {
            this.activityRef = new WeakReference(activity);
            this.pageRef = pageRef;
            this.splashTask = splashTask;
        }

        /**
         * splashType 1 is TRANSITION_AD. adLoadedState is passed to onSplashEnd, where 0 keeps
         * dismiss listeners quiet and any other value fires them. The timeout is cancelled first,
         * so the auto-dismiss task cannot end the splash a second time.
         */
        private void onAdResponse(String transitionAdInfo, int splashType, int adLoadedState) {
            this.splashTask.cancelAutoDismissTask();
            initSplashInfo(transitionAdInfo, splashType);
            // activityRef.get() may be null here; onSplashEnd runs ActivityMonitor.isActive on the
            // activity before it does any work.
            SplashManager.getInstance().onSplashEnd(this.activityRef.get(), transitionAdInfo, adLoadedState, splashType == TRANSITION_AD);
        }

        private void initSplashInfo(String adInfo, int splashType) {
            this.adInfo = adInfo;
            this.splashType = splashType;
        }

        public void onAdClick() throws RemoteException {
            Log.i(SplashManager.TAG, "Splash onAdClick");
            // A click ends the splash as interrupted, so the dismiss listeners fire before
            // AD_CLICK is posted.
            onAdResponse("", OTHER_AD, AD_LOADED_INTERRUPT);
            notifyStateChanged(SplashAdState.AD_CLICK);
        }

        public void onAdDismissed() throws RemoteException {
            Log.i(SplashManager.TAG, "Splash onAdDismissed");
            onAdResponse("", OTHER_AD, AD_LOADED_INTERRUPT);
            notifyStateChanged(SplashAdState.AD_DISMISSED);
        }

        public void onAdError() {
            Log.i(SplashManager.TAG, "Splash onAdError");
            // An error is treated the same way as a click or a skip, and analytics then records
            // that the request failed.
            onAdResponse("", OTHER_AD, AD_LOADED_INTERRUPT);
            Activity activity = this.activityRef.get();
            if (activity instanceof BaseActivity) {
                // The event is recorded only while the activity is still referenced and is a
                // BaseActivity, because the source package comes from it.
                AnalyticsUtils.trackEvent("MARKET_STAT_PV", "splashRequest", SplashManager.getAnalyticsParams(this.pageRef, ((BaseActivity) activity).getSourcePackage()).addExt("isSplashRequestSuccess", false));
            }
            notifyStateChanged(SplashAdState.AD_ERROR);
        }

        public void onAdLoaded() {
            Log.i(SplashManager.TAG, "Splash onAdLoaded");
            // A plain load passes state 0, so the dismiss listeners stay silent. Because it is not
            // a transition ad, no ad info is parsed, and the cover and fullscreen are still
            // removed.
            onAdResponse("", OTHER_AD, AD_LOADED_COMPLETED);
            Activity activity = this.activityRef.get();
            if (activity instanceof BaseActivity) {
                AnalyticsUtils.trackEvent("MARKET_STAT_PV", "splashRequest", SplashManager.getAnalyticsParams(this.pageRef, ((BaseActivity) activity).getSourcePackage()).addExt("isSplashRequestSuccess", Boolean.valueOf(true)));
            }
            notifyStateChanged(SplashAdState.AD_LOADED);
        }

        public void onAdShowError(int errorCode) throws RemoteException {
            Log.i(SplashManager.TAG, "Splash onAdShowError:  " + errorCode);
            onAdResponse("", OTHER_AD, AD_LOADED_INTERRUPT);
            notifyStateChanged(SplashAdState.AD_SHOW_ERROR);
        }

        public void onAdSkip() throws RemoteException {
            Log.i(SplashManager.TAG, "Splash onAdSkip");
            onAdResponse("", OTHER_AD, AD_LOADED_INTERRUPT);
            notifyStateChanged(SplashAdState.AD_SKIP);
        }

        /**
         * Returns false without trying when the mini program id is empty. Any Throwable from the
         * launch is logged and reported as false, so this binder call does not throw on a launch
         * failure.
         */
        public boolean onClickJumpToMiniProgram(long adId, String miniProgramId, String path) throws RemoteException {
            if (TextUtils.isEmpty(miniProgramId)) {
                return false;
            }
            boolean launchResult = false;
            try {
                launchResult = WxLaunchUtil.getInstance().launchMiniProgram(miniProgramId, path);
            } catch (Throwable e) {
                Log.e(SplashManager.TAG, "launchMiniProgram error", e);
            }
            Log.i(SplashManager.TAG, "Splash onClickJumpToMiniProgram launchResult:" + launchResult);
            return launchResult;
        }

        private void notifyStateChanged(SplashAdState splashAdState) {
            EventBusWrapper.post(new SplashAdMsg(splashAdState));
        }

        public void onTransitionAdLoaded(String transitionAdInfo) {
            Log.i(SplashManager.TAG, "Splash onTransitionAdLoaded: " + transitionAdInfo);
            // The only callback that passes TRANSITION_AD, so onSplashEnd parses the info and may
            // keep the cover and fullscreen for the transition.
            onAdResponse(transitionAdInfo, TRANSITION_AD, AD_LOADED_COMPLETED);
            Activity activity = this.activityRef.get();
            if (activity instanceof BaseActivity) {
                // The extra flag is true when the transition info string is empty.
                AnalyticsUtils.trackEvent("MARKET_STAT_PV", "splashRequest", SplashManager.getAnalyticsParams(this.pageRef, ((BaseActivity) activity).getSourcePackage()).addExt("splashRequestLoadAdInfo", Boolean.valueOf(TextUtils.isEmpty(transitionAdInfo))));
            }
            notifyStateChanged(SplashAdState.TRANSITION_AD_LOADED);
        }
    }

    /**
     * Timeout runnable armed by initSplashState. Unless a callback or a newer attempt has set
     * interrupt first, it cancels the outstanding ad request, ends the splash as interrupted and
     * posts AD_TIMEOUT.
     */
    private static class AutoDismissSplashTask implements Runnable {
        final WeakReference<Activity> activityRef;
        boolean interrupt = false;

        public AutoDismissSplashTask(Activity activity) {
            this.activityRef = new WeakReference(activity);
        }

        /**
         * Reads the flag and then clears it, so one interrupt suppresses one run.
         */
        private boolean checkAdInterruptState() {
            boolean wasInterrupted = this.interrupt;
            if (wasInterrupted) {
                this.interrupt = false;
            }
            return wasInterrupted;
        }

        public void run() {
            Log.i(SplashManager.TAG, "AutoDismissSplashTask run");
            if (!checkAdInterruptState()) {
                SystemSplashAd.cancelRequestAd(AppGlobals.getContext());
                SplashManager.getInstance().onSplashEnd(this.activityRef.get(), "", AD_LOADED_INTERRUPT, false);
                EventBusWrapper.post(new SplashAdMsg(SplashAdState.AD_TIMEOUT));
            }
        }
    }

    public interface SplashDismissListener {
        void onDismiss();
    }

    /**
     * One splash attempt, run on a background thread by tryAdSplash. It checks eligibility, arms
     * the timeout, sends the request with this task's AdListener and records the request in
     * analytics.
     */
    private static class SplashTask implements Runnable {
        AdListener adListener;
        AutoDismissSplashTask autoDismissSplashTask;
        /**
         * Set by interrupt() when a newer attempt replaces this one; run() checks it twice.
         */
        volatile boolean interrupt = false;
        String pageRef = "";
        WeakReference<Activity> activityRef;

        SplashTask(Activity activity, String pageRef) {
            this.activityRef = new WeakReference(activity);
            this.pageRef = pageRef;
        }

        /**
         * The flag is set before the task is dequeued, so a timeout that was already taken off the
         * queue but has not yet checked the flag still skips its work.
         */
        private void cancelAutoDismissTask() {
            AutoDismissSplashTask dismissTask = this.autoDismissSplashTask;
            if (dismissTask != null) {
                dismissTask.interrupt = true;
                ThreadUtils.cancelAsyncTaskAction(dismissTask);
            }
        }

        /**
         * Reads and clears the flag; true means this attempt was superseded.
         */
        private boolean checkAdInterruptState() {
            boolean wasInterrupted = this.interrupt;
            if (this.interrupt) {
                this.interrupt = false;
            }
            return wasInterrupted;
        }

        /**
         * startType is 1 for a cold start and 2 for a return from background, and source is 1 for
         * a passive splash and 0 otherwise. run() passes supportMaterialRender from
         * needRequestFocusVideo.
         */
        private SplashSdkConfig createSplashConfig(boolean supportMaterialRender, boolean passiveSplashAd) {
            SplashSdkConfig splashSdkConfig = new SplashSdkConfig();
            splashSdkConfig.supportMaterialRender = supportMaterialRender;
            splashSdkConfig.startType = SplashManager.isColdStart(this.pageRef) ? 1 : 2;
            splashSdkConfig.isShowDefaultImage = false;
            splashSdkConfig.source = passiveSplashAd ? 1 : 0;
            Log.i(SplashManager.TAG, "supportMaterialRender: " + splashSdkConfig.supportMaterialRender);
            return splashSdkConfig;
        }

        /**
         * Must run before the request is sent, so the listener exists and the timeout is armed.
         * Resetting mBackgroundTime to -1 makes needShowSplash return false while this splash is
         * running.
         */
        private void initSplashState(Activity activity, String splashPageRef) {
            SplashManager.getInstance().isDurationSplash = true;
            SplashManager.getInstance().mBackgroundTime = NO_SPLASH_BACKGROUND_TIME;
            // Created lazily and then kept, so the listener and the timeout belong to this task
            // for its whole life.
            if (this.adListener == null) {
                this.adListener = new AdListener(activity, splashPageRef, this);
            }
            if (this.autoDismissSplashTask == null) {
                this.autoDismissSplashTask = new AutoDismissSplashTask(activity);
            }
            // Ends the splash if the ad service does not answer in time
            ThreadUtils.runInAsyncTaskDelayed(this.autoDismissSplashTask, 3000L);
            // Notch space use is requested only on API 28 (Android P) and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                UIUtils.setUseNotchSpace(activity, 1);
            }
        }

        /**
         * Flags both this task and its timeout if one exists; the caller also removes the task
         * from the async queue.
         */
        private void interrupt() {
            this.interrupt = true;
            AutoDismissSplashTask dismissTask = this.autoDismissSplashTask;
            if (dismissTask != null) {
                dismissTask.interrupt = true;
            }
        }

        public void run() {
            Activity activity = this.activityRef.get();
            // An activity that may not show a splash, or a superseded attempt, still goes through
            // onSplashEnd, so fullscreen and the cover are cleared and the dismiss listeners run.
            if (!SplashManager.canShowSplash(activity) || checkAdInterruptState()) {
                SplashManager.getInstance().onSplashEnd(activity, "", AD_LOADED_INTERRUPT, false);
                Log.i(SplashManager.TAG, "splash can't show");
                return;
            }
            initSplashState(activity, this.pageRef);
            // Checked again because a newer attempt can interrupt this one while initSplashState
            // is running.
            if (checkAdInterruptState()) {
                SplashManager.getInstance().onSplashEnd(activity, "", AD_LOADED_INTERRUPT, false);
                return;
            }
            Log.i(SplashManager.TAG, "SystemSplashAd.requestAd");
            SystemSplashAd.requestAd(AppGlobals.getContext(), this.adListener, createSplashConfig(SplashManager.needRequestFocusVideo(this.pageRef, activity), SplashManager.isPassiveSplashAd(activity)));
            // The cast holds because canShowSplash returned true, and it does so only for a
            // BaseActivity.
            AnalyticsUtils.trackEvent("MARKET_STAT_PV", "splashRequest", SplashManager.getAnalyticsParams(this.pageRef, ((BaseActivity) activity).getSourcePackage()));
            SplashManager.tryUpdateRecommendState();
        }
    }

    /**
     * Builds the layered cover drawable off the main thread. If an activity has been attached by
     * then, the drawable is put on that activity's cover view.
     */
    private static class PreLoadSplashCoverTask implements Runnable {
        volatile boolean interrupt = false;
        volatile WeakReference<Activity> activityRef;
        /**
         * Kept after loading, so later cold starts reuse it through getSplashCover until
         * releaseResource clears it.
         */
        volatile Drawable splashCover;

        private boolean checkAdInterruptState() {
            boolean wasInterrupted = this.interrupt;
            if (this.interrupt) {
                this.interrupt = false;
            }
            return wasInterrupted;
        }

        /**
         * Converts dp to whole pixels by truncation; for example, 393 dp at density 2.75 is
         * 1080.75, which gives 1080 px.
         */
        private int dp2px(float dp, DisplayMetrics displayMetrics) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        }

        /**
         * getRealMetrics reports the full display size, without subtracting system decorations.
         */
        private DisplayMetrics getDisplayMetrics() {
            Display defaultDisplay = ((WindowManager) AppGlobals.getContext().getSystemService("window")).getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            defaultDisplay.getRealMetrics(displayMetrics);
            return displayMetrics;
        }

        private void interrupt() {
            this.interrupt = true;
        }

        /**
         * Sizes the background and gradient layers to 393 by 630 dp, and the logo to 130.91 by
         * 133.81 dp placed 225 dp from the top. A layer id not found in the drawable (index -1) is
         * skipped.
         */
        private void loadSplashCover() {
            LayerDrawable layerDrawable = (LayerDrawable) AppGlobals.getResources().getDrawable(R.drawable.market_splash_layer);
            DisplayMetrics displayMetrics = getDisplayMetrics();
            int coverBgIndex = layerDrawable.findIndexByLayerId(R.id.splash_cover_bg);
            if (coverBgIndex != -1) {
                layerDrawable.setLayerSize(coverBgIndex, dp2px(393.0f, displayMetrics), dp2px(630.0f, displayMetrics));
            }
            int gradientBgIndex = layerDrawable.findIndexByLayerId(R.id.splash_gradient_bg);
            if (gradientBgIndex != -1) {
                layerDrawable.setLayerSize(gradientBgIndex, dp2px(393.0f, displayMetrics), dp2px(630.0f, displayMetrics));
            }
            int logoIndex = layerDrawable.findIndexByLayerId(R.id.splash_cover_logo);
            if (logoIndex != -1) {
                layerDrawable.setLayerSize(logoIndex, dp2px(130.91f, displayMetrics), dp2px(133.81f, displayMetrics));
                layerDrawable.setLayerInsetTop(logoIndex, dp2px(225.0f, displayMetrics));
            }
            this.splashCover = layerDrawable;
        }

        /**
         * Also sets interrupt, so a run still in progress drops its drawable instead of publishing
         * it.
         */
        private void releaseResource() {
            interrupt();
            if (this.splashCover != null) {
                this.splashCover = null;
            }
        }

        private void setSplashActivity(Activity activity) {
            this.activityRef = new WeakReference(activity);
        }

        public void run() {
            Log.i(SplashManager.TAG, "PreLoadSplashCoverTask run begin");
            // Checked before loading, so a preload cancelled while still queued does not load the
            // drawable.
            if (checkAdInterruptState()) {
                return;
            }
            loadSplashCover();
            // Checked again after loading, because an interrupt during the load means the drawable
            // must be discarded.
            if (checkAdInterruptState()) {
                releaseResource();
                return;
            }
            // activityRef stays null until shownSplashCoverIfNeed attaches an activity; until then
            // the drawable is only cached.
            if (this.activityRef != null) {
                Activity activity = this.activityRef.get();
                if (activity != null) {
                    SplashManager.getInstance().setSplashCover(activity, this.splashCover);
                }
            }
        }
    }

    private SplashManager() {
    }

    /**
     * Requires a live BaseActivity, a network connection and consent to network use. The activity
     * must also want a splash; a passive splash needs nothing more, and any other splash needs the
     * page ref to equal the launcher package or the calling package to equal the default home
     * constant.
     */
    private static boolean canShowSplash(Activity activity) {
        boolean fromDefaultHome;
        if (!(activity instanceof BaseActivity) || !ActivityMonitor.isActive(activity) || !ConnectivityManagerCompat.isConnected() || !UserAgreement.allowConnectNetwork()) {
            return false;
        }
        BaseActivity baseActivity = (BaseActivity) activity;
        boolean needShowSplash = baseActivity.needShowSplash();
        // Returns false when the activity does not want a splash, and true when the splash is
        // passive.
        if (!needShowSplash || isPassiveSplashAd(activity)) {
            return needShowSplash;
        }
        if (TextUtils.equals(baseActivity.getPageRef(), "com.miui.home")) {
            return true;
        }
        if (TextUtils.equals(baseActivity.getCallingPackage(), Constants.PackageName.DEFAULT_MIUI_HOME_PACKAGE)) {
            fromDefaultHome = true;
        } else {
            fromDefaultHome = false;
        }
        return fromDefaultHome;
    }

    /**
     * Common analytics params plus user id, login flag, source package and page ref; used by the
     * request event and by the callback events.
     */
    private static AnalyticParams getAnalyticsParams(String pageRef, String sourcePackage) {
        return AnalyticParams.commonParams().addExt("userId", LoginManager.getManager().getUserId()).addExt("isLogin", Boolean.valueOf(LoginManager.getManager().isUserLogin())).addExt("sourcePackage", sourcePackage).addExt("pageRef", pageRef);
    }

    public static SplashManager getInstance() {
        if (sInstance == null) {
            synchronized (SplashManager.class) {
                if (sInstance == null) {
                    sInstance = new SplashManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns null when the JSON cannot be parsed or has no local share material URI. For an empty
     * string Gson gives null, and the exception from the next call is caught as well.
     */
    private SplashAdInfo getSplashAdInfo(String adInfo) {
        try {
            SplashAdInfo splashAdInfo = new Gson().fromJson(adInfo, SplashAdInfo.class);
            if (TextUtils.isEmpty(splashAdInfo.getShareMaterialLocalUri())) {
                return null;
            }
            return splashAdInfo;
        } catch (Exception e) {
            Log.i(TAG, "getSplashAdInfo err=" + e.getMessage());
            return null;
        }
    }

    /**
     * Null when no preload has run yet or when its drawable has been released.
     */
    private Drawable getSplashCover() {
        PreLoadSplashCoverTask preLoadSplashCoverTask = this.preLoadSplashTask;
        if (preLoadSplashCoverTask == null) {
            return null;
        }
        return preLoadSplashCoverTask.splashCover;
    }

    /**
     * Removes the cover view from a MarketTabActivity and drops the cached drawable, so the next
     * cold start builds a new one.
     */
    private void hideSplashCoverIfNeed(final Activity activity) {
        Runnable runnable = new Runnable() {
            public void run() {
                View coverView;
                if (ActivityMonitor.isActive(activity) && (activity instanceof MarketTabActivity) && (coverView = activity.findViewById(R.id.default_splash_cover)) != null) {
                    ViewParent parent = coverView.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(coverView);
                    }
                }
                // A non-null getSplashCover implies preLoadSplashTask is non-null, so the field
                // can be used directly.
                if (SplashManager.this.getSplashCover() != null) {
                    SplashManager.this.preLoadSplashTask.releaseResource();
                }
            }
        };
        // Runs inline when Util.isOnMainThread() is true; otherwise it is posted ahead of every other pending
        // main-thread message.
        if (Util.isOnMainThread()) {
            runnable.run();
        } else {
            AppGlobals.getMainHandler().postAtFrontOfQueue(runnable);
        }
    }

    private static boolean isColdStart(String pageRef) {
        return !PAGE_REF_BACKGROUND.equals(pageRef);
    }

    private static boolean isPassiveSplashAd(Activity activity) {
        if (!(activity instanceof BaseActivity) || !((BaseActivity) activity).isPassiveSplashAd()) {
            return false;
        }
        return true;
    }

    /**
     * Material render is requested only for a cold start, when the client config enables focus
     * video, outside multi-window mode and for a splash that is not passive.
     */
    private static boolean needRequestFocusVideo(String pageRef, Activity activity) {
        return isColdStart(pageRef) && ClientConfig.get().enableFocusVideo && !Client.isInMultiWindowMode(activity) && !isPassiveSplashAd(activity);
    }

    private void notifySplashDismiss() {
        for (SplashDismissListener listener : this.splashDismissListeners) {
            listener.onDismiss();
        }
    }

    /**
     * adLoadedState == 0 means an ad loaded and is now showing, so dismiss listeners are held back. Every
     * other end path passes -1. With isTransitionAd true and valid ad info, fullscreen and the cover are kept
     * for the transition ad. Nothing happens when the activity is no longer active.
     */
    private void onSplashEnd(final Activity activity, String adInfo, final int adLoadedState, boolean isTransitionAd) {
        Log.i(TAG, "onSplashEnd");
        // For an inactive activity nothing happens, not even clearing isDurationSplash.
        if (ActivityMonitor.isActive(activity)) {
            this.isDurationSplash = false;
            // The JSON is parsed on the calling thread; only the UI work is posted.
            final SplashAdInfo splashAdInfo = isTransitionAd ? getSplashAdInfo(adInfo) : null;
            // Posted at the front of the queue, so the cover comes off before other pending
            // main-thread work.
            AppGlobals.getMainHandler().postAtFrontOfQueue(new Runnable() {
                public void run() {
                    if (splashAdInfo == null) {
                        UIUtils.quitFullScreen(activity);
                        SplashManager.this.hideSplashCoverIfNeed(activity);
                    }
                    // Called with null as well, whenever there is no usable transition info.
                    FocusVideoAdManager.INSTANCE.setFocusVideoSplashAdInfo(splashAdInfo);
                    if (adLoadedState != AD_LOADED_COMPLETED) {
                        SplashManager.this.notifySplashDismiss();
                    }
                }
            });
        }
    }

    /**
     * Applies the drawable to the cover view and makes it visible. It runs inline on the main
     * thread and otherwise goes to the front of the main queue, because the preload worker calls
     * this method.
     */
    private void setSplashCover(final Activity activity, final Drawable drawable) {
        Runnable runnable = new Runnable() {
            public void run() {
                if (ActivityMonitor.isActive(activity)) {
                    View coverView = activity.findViewById(R.id.default_splash_cover);
                    if (coverView != null) {
                        coverView.setBackground(drawable);
                        coverView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        if (Util.isOnMainThread()) {
            runnable.run();
        } else {
            AppGlobals.getMainHandler().postAtFrontOfQueue(runnable);
        }
    }

    /**
     * Only a cold start on MarketTabActivity gets a cover. A cached drawable is shown at once;
     * otherwise a preload is started if none exists, and the activity is attached so the task can
     * show the drawable when it finishes.
     */
    private void shownSplashCoverIfNeed(Activity activity, String pageRef) {
        if (ActivityMonitor.isActive(activity) && (activity instanceof MarketTabActivity) && isColdStart(pageRef)) {
            Drawable splashCover = getSplashCover();
            if (splashCover != null) {
                setSplashCover(activity, splashCover);
                return;
            }
            // A preload that exists but has no drawable yet is reused rather than restarted.
            if (this.preLoadSplashTask == null) {
                preLoadSplashCover();
            }
            this.preLoadSplashTask.setSplashActivity(activity);
        }
    }

    /**
     * Pushes the personalized-recommend switch to the ad provider. Any failure, including a null
     * provider client, is logged and swallowed. The branch here is the reverse of the other
     * Util.isOnMainThread() checks: async when true, inline otherwise.
     */
    public static void tryUpdateRecommendState() {
        Runnable runnable = new Runnable() {
            public void run() {
                boolean shouldShowPersonalizedRecommend = SettingsUtils.shouldShowPersonalizedRecommend();
                Log.i(SplashManager.TAG, "tryUpdateRecommendState state : " + shouldShowPersonalizedRecommend);
                Uri switchUri = Uri.parse("content://com.miui.systemAdSolution.adSwitch/adPersonalizedSwitch");
                ContentValues contentValues = new ContentValues();
                contentValues.put("adPackage", AppGlobals.getPkgName());
                contentValues.put("adPersonalizedSwitchStatus", Boolean.valueOf(shouldShowPersonalizedRecommend));
                try {
                    // The update goes through the provider client for the ad switch URI, with this
                    // package's name and the current switch value.
                    AppGlobals.getContentResolver().acquireContentProviderClient(switchUri).update(switchUri, contentValues, null, null);
                } catch (Exception e) {
                    Log.e(SplashManager.TAG, "tryUpdateRecommendState : " + e);
                }
            }
        };
        if (Util.isOnMainThread()) {
            ThreadUtils.runInAsyncTask(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Null listeners are ignored.
     */
    public void addSplashDismissListener(SplashDismissListener splashDismissListener) {
        if (splashDismissListener != null) {
            this.splashDismissListeners.add(splashDismissListener);
        }
    }

    /**
     * Returns an empty string when there is no attempt or no listener; otherwise the value is null
     * until a response has set it.
     */
    public String getAdInfo() {
        Log.i(TAG, "getAdInfo");
        SplashTask splashTask = this.trySplashTask;
        if (splashTask == null || splashTask.adListener == null) {
            return "";
        }
        return splashTask.adListener.adInfo;
    }

    /**
     * Cancels any pending timeout, so it cannot end the splash after the caller has hidden the
     * cover. Fullscreen is left only when quitFullScreen is true.
     */
    public void hideSplashCover(Context context, boolean quitFullScreen) {
        Log.i(TAG, "hideSplashCover quitFullScreen=" + quitFullScreen);
        SplashTask splashTask = this.trySplashTask;
        if (splashTask != null) {
            splashTask.cancelAutoDismissTask();
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (ActivityMonitor.isActive(activity) && quitFullScreen) {
                UIUtils.quitFullScreen(activity);
            }
            hideSplashCoverIfNeed(activity);
        }
    }

    /**
     * True only when a background timestamp is set, more than splashInterval has passed since it,
     * and canShowSplash agrees. For example, background at 10000 and now 40000 gives 30000, which
     * with an interval of 20000 allows a splash.
     */
    public boolean needShowSplash(Activity activity) {
        long backgroundTime = this.mBackgroundTime;
        return backgroundTime != NO_SPLASH_BACKGROUND_TIME && SystemClock.elapsedRealtime() - backgroundTime > ClientConfig.get().splashInterval && canShowSplash(activity);
    }

    /**
     * Does nothing when a drawable is already cached. Otherwise any earlier preload is interrupted
     * and dequeued before a new one is queued.
     */
    public void preLoadSplashCover() {
        if (getSplashCover() == null) {
            PreLoadSplashCoverTask preLoadSplashCoverTask = this.preLoadSplashTask;
            if (preLoadSplashCoverTask != null) {
                preLoadSplashCoverTask.interrupt();
                ThreadUtils.cancelAsyncTaskAction(this.preLoadSplashTask);
            }
            this.preLoadSplashTask = new PreLoadSplashCoverTask();
            ThreadUtils.runInAsyncTask(this.preLoadSplashTask);
        }
    }

    public void removeSplashDismissListener(SplashDismissListener splashDismissListener) {
        List<SplashDismissListener> listeners = this.splashDismissListeners;
        // Only removes when the list is non-empty and the argument is non-null.
        if (listeners != null && listeners.size() > 0 && splashDismissListener != null) {
            this.splashDismissListeners.remove(splashDismissListener);
        }
    }

    /**
     * Goes through setBackgroundTime, so it is ignored while Client.isLocked() returns true.
     */
    public void resetBackgroundTime() {
        setBackgroundTime(NO_SPLASH_BACKGROUND_TIME);
    }

    public void setAdInfo(String adInfo) {
        Log.i(TAG, "setAdInfo adInfo=" + adInfo);
        SplashTask splashTask = this.trySplashTask;
        if (splashTask != null && splashTask.adListener != null) {
            splashTask.adListener.adInfo = adInfo;
        }
    }

    /**
     * The value is dropped while Client.isLocked() returns true.
     */
    public void setBackgroundTime(long backgroundTime) {
        if (!Client.isLocked()) {
            this.mBackgroundTime = backgroundTime;
        }
    }

    public void setTransitionAnimation(Rect rect) {
        Log.i(TAG, "setTransitionAnimation");
        SystemSplashAd.setTransitionAnimation(AppGlobals.getContext(), rect);
    }

    /**
     * Returns at once without network consent. The cover is shown before the async task is queued,
     * so it appears without waiting for the ad request.
     */
    public void tryAdSplash(Activity activity, String pageRef) {
        if (!UserAgreement.allowConnectNetwork()) {
            Log.i(TAG, "splash blocked by CTA");
            return;
        }
        shownSplashCoverIfNeed(activity, pageRef);
        SplashTask splashTask = this.trySplashTask;
        if (splashTask != null) {
            // The old attempt is flagged and then dequeued; if it is already running, its flags
            // make it end itself through onSplashEnd.
            splashTask.interrupt();
            ThreadUtils.cancelAsyncTaskAction(this.trySplashTask);
        }
        this.trySplashTask = new SplashTask(activity, pageRef);
        ThreadUtils.runInAsyncTask(this.trySplashTask);
    }

    /**
     * Example: background recorded at 50000 and foreground at 80000 gives 30000. With a
     * splashInterval of 20000 a background splash is tried; otherwise the listeners hear a dismiss
     * at once. Nothing happens when no timestamp is recorded.
     */
    public void trySplashWhenApplicationForeground(Activity activity) {
        long backgroundTime = this.mBackgroundTime;
        if (backgroundTime != NO_SPLASH_BACKGROUND_TIME) {
            // Until resetBackgroundTime below, the field holds a duration rather than a timestamp.
            this.mBackgroundTime = SystemClock.elapsedRealtime() - backgroundTime;
            Log.i(TAG, "mBackgroundTime real" + this.mBackgroundTime);
            if (this.mBackgroundTime > ClientConfig.get().splashInterval) {
                tryAdSplash(activity, PAGE_REF_BACKGROUND);
            } else {
                notifySplashDismiss();
            }
            resetBackgroundTime();
        }
    }
}
