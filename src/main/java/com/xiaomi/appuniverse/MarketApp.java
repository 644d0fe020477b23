/*
 * Sets up process-wide state when the Application object is constructed, in attachBaseContext and
 * in onCreate, and forwards lifecycle callbacks by name to an AppDelegateManager. Static accessors
 * give the rest of the program the single instance, the start time, package details and
 * main-thread helpers. Foreground and background transitions arrive through onApplicationForground
 * and onApplicationBackground, which flip marketIsForeground, record timings and notify several
 * managers. A shared Toast held in sToast is replaced and cancelled by the toast helpers on the
 * main thread. The chosen locale is tracked in sExpectedLocale, and getResources applies it again
 * when the live configuration drifts from it.
 */
package com.xiaomi.appuniverse;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Trace;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.analytics.Analytics;
import com.xiaomi.appuniverse.business_core.ad.floatback.AdBackManager;
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity;
import com.xiaomi.appuniverse.business_ui.popup.active.ActivePopManager;
import com.xiaomi.appuniverse.business_ui.search.SearchKeyHelper;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams;
import com.xiaomi.appuniverse.common.analytics.onetrack.UserBehaviorOneTrackRecord;
import com.xiaomi.appuniverse.common.appdelegate.AppDelegateManager;
import com.xiaomi.appuniverse.common.autosize.AutoSizeConfig;
import com.xiaomi.appuniverse.common.autosize.ScreenUtils;
import com.xiaomi.appuniverse.common.child.ChildUtils;
import com.xiaomi.appuniverse.common.db.DbManager;
import com.xiaomi.appuniverse.common.player.VideoPlayerManager;
import com.xiaomi.appuniverse.data.LanguageManager;
import com.xiaomi.appuniverse.data.SubScriptManager;
import com.xiaomi.appuniverse.data.networkstats.DataUsageRecorder;
import com.xiaomi.appuniverse.data.thermal.ThermalLimitSpeedManager;
import com.xiaomi.appuniverse.model.RecommendPageController;
import com.xiaomi.appuniverse.reverse_ad.config.XmsfConfig;
import com.xiaomi.appuniverse.ui.detail.AppDetailPopupActivity;
import com.xiaomi.appuniverse.ui.splash.SplashManager;
import com.xiaomi.appuniverse.ui.watermark.WaterMarkInfo;
import com.xiaomi.appuniverse.ui.watermark.WaterMarkManager;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.DefaultUncaughtExceptionHandler;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.LogPersistManager;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.ProcessUtils;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UserAgreement;
import com.xiaomi.appuniverse.util.launch.ResourceInitUtil;
import com.xiaomi.appuniverse.util.preloadappdetail.PreloadAppDetailUtil;
import com.xiaomi.downloader.connectivity.FastWifiUtilKt;

import java.util.Locale;
import java.util.UUID;

/**
 * Main Application
 **/
public class MarketApp extends Application {
    private static final String TAG = "App";
    /**
     * Generated once per process when the class loads, and fixed for the life of the process.
     */
    public static String RANDOM_SINGLE_UUID = UUID.randomUUID().toString();
    public static boolean inBasicMode = false;
    /**
     * Set in onApplicationForground: on the first foreground it comes from
     * SubScriptManager.isFromLauncher, and on every later foreground it is false.
     */
    public static boolean isColdBootFromLauncher;
    private static Boolean appForegroundAgain = null; /* 初始值是null，当应用从后台切到前台后，值也不为null了*/
    /**
     * Holds the latest toast from showToast, so a new one can cancel it and the delayed cleanup
     * can clear it.
     */
    private static Toast sToast;
    public static Boolean shouldAnimator = true;
    /**
     * Assigned in the constructor, so static helpers that dereference it (getPkgName,
     * getTargetSdk, isSelfPkgName, showToastWithAppContext by resource id) need the Application to
     * exist first.
     */
    private static MarketApp sContext;
    /**
     * Volatile because updateAppContextLocale writes it and getResources reads it. A null value
     * means no locale check is pending.
     */
    private static volatile Locale sExpectedLocale;
    private static long sApplicationStartTime;
    /**
     * Written on each background transition and subtracted in recordHomeBackgroundTime.
     */
    private long appBackgroundStartTime;
    private boolean marketIsForeground = false;
    private final AppDelegateManager appDelegateManager;

    /**
     * The constructor runs before attachBaseContext, so the start time is taken as early as
     * possible. The instance is published to sContext and AppGlobals here so that static calls
     * made later find it. The delegate manager must exist before attachBaseContext forwards to it.
     */
    public MarketApp() {
        sApplicationStartTime = SystemClock.elapsedRealtime();
        sContext = this;
        appDelegateManager = new AppDelegateManager(this);
        AppGlobals.setContext(this);
        initForLocalLog();
        ResourceInitUtil.Companion.resourceInitAsync();
    }

    /**
     * Cancels on the main thread, where showToast also reads and replaces sToast.
     */
    public static void cancelToast() {
        runOnMainThreadImmediately(new Runnable() {
            public void run() {
                if (sToast != null) {
                    sToast.cancel();
                    sToast = null;
                }
            }
        });
    }

    public static long getApplicationStartTime() {
        return sApplicationStartTime;
    }

    public static MarketApp getInstance() {
        return sContext;
    }

    public static Handler getMainHandler() {
        return AppGlobals.getMainHandler();
    }

    public static String getPkgName() {
        return sContext.getPackageName();
    }

    public static int getTargetSdk() {
        return sContext.getApplicationInfo().targetSdkVersion;
    }

    /**
     * Makes the toast with empty text and sets the real text last, after any resizing. In elder
     * mode it enlarges the first child of the default toast view, cast to a TextView: to 58 px
     * converted to dp when the first value from getScreenSize is 720, otherwise to 80 px. A null
     * view or child is skipped.
     */
    private static Toast getToast(String text, int duration) {
        final Toast toast = Toast.makeText(sContext, "", duration);

        if (ElderChecker.INSTANCE.isElderMode()) {
            LinearLayout toastView = (LinearLayout) toast.getView();
            if (toastView != null) {
                TextView messageTextView = (TextView) toastView.getChildAt(0);
                if (messageTextView != null) {
                    messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                            ScreenUtils.getScreenSize(AppGlobals.getContext())[0] == 720 ?
                                    ResourceUtils.px2dp(58) : ResourceUtils.px2dp(80));
                }
            }
        }

        toast.setText(text);
        return toast;
    }

    /**
     * Does nothing before the instance exists. Otherwise it runs init again and forwards "reInit"
     * to the delegates.
     */
    public static void initForBasicMode() {
        if (sContext != null) {
            sContext.reInit();
        }
    }

    private void initForLocalLog() {
        Log.context = this;
        // The external log directory is supplied through a callback, so it is read only when the
        // log persister asks for it.
        LogPersistManager.localLogCallBack = () -> FileUtils.EXTERNAL_LOG_STORAGE_DIR.get();
    }

    public static boolean isAppForegroundAgain() {
        // A null value, meaning the app has not yet come to the foreground, is reported as false.
        return appForegroundAgain == null ? false : appForegroundAgain;
    }

    public static boolean isColdStart(boolean expandParamCheck) {
        // Returns true when there is no instance yet; otherwise the delegate manager decides.
        return sContext == null || sContext.appDelegateManager.isColdStart(expandParamCheck);
    }

    public static boolean isSelfPkgName(String pkgName) {
        return TextUtils.equals(pkgName, sContext.getPackageName());
    }

    /**
     * Only activities that ActivityMonitor reports as active are recreated, and this work is
     * posted to the main thread.
     */
    public static void recreateAllActivities() {
        runOnMainThreadImmediately(() -> {
            for (Activity activity : ActivityMonitor.getExistingActivities()) {
                if (ActivityMonitor.isActive(activity)) {
                    activity.recreate();
                }
            }
        });
    }

    public static void resetColdStartState() {
        if (sContext != null) {
            sContext.appDelegateManager.resetColdStartState();
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        ThreadUtils.runOnMainThread(runnable);
    }

    public static void runOnMainThreadDelayed(Runnable runnable, long delayMs) {
        ThreadUtils.runOnMainThreadDelayed(runnable, delayMs);
    }

    public static void runOnMainThreadImmediately(Runnable runnable) {
        ThreadUtils.runOnMainThreadImmediately(runnable);
    }

    /**
     * A null context is ignored. The resolved string goes on to showToast(String, int), which also
     * ignores empty text.
     */
    public static void showToast(Context context, int strId, int duration) {
        if (context == null) {
            return;
        }
        showToast(context.getString(strId), duration);
    }

    public static void showToastWithAppContext(int strId, int duration) {
        showToastWithAppContext(sContext.getString(strId), duration);
    }

    /**
     * Elapsed realtime since the constructor ran. For example, a start at 10000 ms and a call at
     * 12500 ms give 2500.
     */
    public static long sinceApplicationStart() {
        return SystemClock.elapsedRealtime() - sApplicationStartTime;
    }

    public static long sinceMainProcessStart() {
        return sinceApplicationStart();
    }

    /**
     * Changes the shared Configuration object and then pushes it with updateConfiguration. The
     * resulting locale is stored in sExpectedLocale so that getResources can notice when the
     * configuration later changes.
     */
    public static void updateAppContextLocale(LanguageManager.Locale locale) {
        Resources resources = AppGlobals.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(new Locale(locale.language, locale.country));
        resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
        sExpectedLocale = config.locale;
    }

    /**
     * Shared by onCreate, which reaches it only through the user-agreement gate, and by reInit.
     * The OneTrack HTTP monitor starts 1000 ms later on the serial executor and is skipped when
     * DEBUG_SILENCE_SCENE_ENABLE is set.
     */
    private void init(Context context) {
        ThreadUtils.runInAsyncTask(Client::getOaId);
        AnalyticsUtils.setEnable(true);
        DbManager.getInstance().init();
        ResourceInitUtil.Companion.preloadDataInitAsync();
        MarketUtils.APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER = false;
        ThreadUtils.runOnExecutorDelayed(() -> {
            if(!MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
                OneTrackManager.getInstance().initOkHttpMonitor(context,
                        "YOUR_ONETRACK_APP_ID", Client.getMarketVersion(), MarketUtils.DEBUG);
            }
        }, 1000, ThreadExecutors.EXECUTOR_SERIAL);
    }

    /**
     * Acts only in the main process and only when the foregrounded activity is a
     * MarketTabActivity. It stores how long the app was in the background: for example, going to
     * the background at 50000 ms and returning at 62000 ms saves 12000. A result of zero or less
     * is not stored.
     */
    private void recordHomeBackgroundTime(Activity activity) {
        if (!ProcessUtils.isInProcess(ProcessUtils.Processes.MAIN)) {
            return;
        }
        if (activity instanceof MarketTabActivity) {
            long enterTime = SystemClock.elapsedRealtime();
            long detainTime = enterTime - appBackgroundStartTime;
            if (detainTime > 0) {
                PrefUtils.setLong("pref_background_detain_time", detainTime);
                Log.d(TAG, "onBackground change enterTime = " + appBackgroundStartTime
                        + " , detainTime = " + detainTime);
            }
        }
    }

    private void reInit() {
        init(this);
        appDelegateManager.call("reInit");
    }

    @Override
    protected void attachBaseContext(Context base) {
        // super runs first so that the base context is attached before the calls that follow.
        super.attachBaseContext(base);

        MarketUtils.checkWebViewMultiProcessV28();
        Analytics.setUpdateEnable(false);

        // The crash handler is registered before the delegates receive attachBaseContext.
        DefaultUncaughtExceptionHandler.registerUncaughtException();

        appDelegateManager.call("attachBaseContext", base);
    }

    public boolean getMarketIsForeground()
    {
        return this.marketIsForeground;
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // sExpectedLocale is cleared before the locale is applied again, so a nested getResources
        // call made during the update sees null and skips this check. updateAppContextLocale then
        // sets it anew.
        if (sExpectedLocale != null && !sExpectedLocale.equals(configuration.locale)) {
            // the configuration locale no longer matches the expected one, so apply it again
            sExpectedLocale = null;
            updateAppContextLocale(LanguageManager.get().getLocale());
        }
        return resources;
    }

    /**
     * Background timestamps use two clocks: elapsedRealtime for SplashManager and
     * appBackgroundStartTime, and wall-clock time for RecommendPageController. OneTrack parameters
     * are refreshed 500 ms later on an async task, and thermal speed limiting stops off the main
     * thread.
     */
    public void onApplicationBackground(Activity activity) {
        marketIsForeground = false;

        DataUsageRecorder.setIsForground(false);

        SplashManager.getInstance().setBackgroundTime(SystemClock.elapsedRealtime());
        RecommendPageController.get().setBackgroundTime(System.currentTimeMillis());
        AppDetailPopupActivity.onApplicationBackground(activity);
        appBackgroundStartTime = SystemClock.elapsedRealtime();
        VideoPlayerManager.getInstance().pauseCurrentVideo(true);
        AdBackManager.Companion.getInstance().onAppBackground();
        ActivePopManager.Companion.getInstance().onAppBackground();
        ThreadUtils.runInAsyncTaskDelayed(OneTrackParams.Companion::initForAppBackground, 500);
        ThreadUtils.runInAsyncTask(() -> ThermalLimitSpeedManager.Companion.getInstance().stopLoopLimitSpeed());
    }

    public void onApplicationForground(Activity activity) {
        this.marketIsForeground = true;
        // The first call turns null into false, so the else branch handles the first foreground.
        // Every later call sees a non-null value and sets true.
        appForegroundAgain = appForegroundAgain != null;
        if (appForegroundAgain) {
            isColdBootFromLauncher = false;
            recordHomeBackgroundTime(activity);
            SearchKeyHelper.Companion.getInstance().clear();
            UserBehaviorOneTrackRecord.Companion.clear();
            ThreadUtils.runInAsyncTask(OneTrackParams.Companion::initForAppForeground);
        } else {
            isColdBootFromLauncher = SubScriptManager.isFromLauncher(activity);
        }

        DataUsageRecorder.setIsForground(true);
        // Clears the icon subscript; the launcher flag is evaluated again here for every
        // foreground.
        SubScriptManager.tryClearSubScript("tag_clear_icon", SubScriptManager.isFromLauncher(activity));
        ThreadUtils.runInAsyncTask(PreloadAppDetailUtil::initForAppForeground);
        XmsfConfig.Companion.pullXmsfConfig();
        XmsfConfig.Companion.pullAppUpdateContents();
        ChildUtils.INSTANCE.checkStatusChange();
        // Pairs with the stopLoopLimitSpeed call made on background.
        ThreadUtils.runInAsyncTask(() -> ThermalLimitSpeedManager.Companion.getInstance().startLoopLimitSpeed());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the app's chosen locale again, since a system configuration change can replace
        // it.
        updateAppContextLocale(LanguageManager.get().getLocale());
        appDelegateManager.call("onConfigurationChanged", newConfig);
    }

    @Override
    public void onCreate() {
        // This trace section is closed by Trace.endSection at the end of this method, so any early
        // return would leave it open.
        Trace.beginSection("MarketApp.onCreate");

        // The delegates get "onAppPreCreated" before super.onCreate and "onCreate" after the app's
        // own setup.
        appDelegateManager.call("onAppPreCreated");

        super.onCreate();
        WaterMarkManager.setInfo(WaterMarkInfo.create()
                .setDegrees(-24)
                .setTextSize(40)
                .setTextColor(getColor(DarkUtils.adaptDarkRes(
                        R.color.black_06_transparent, R.color.white_10_transparent)))
                .setTextBold(false)
                .setDx(160)
                .setDy(220)
                .setAlign(Paint.Align.CENTER)
                .generate());
        WaterMarkManager.setText("内测版本， 请勿外发！");
        Log.toDisk.i(TAG, "\n\nProcess create: " + ProcessUtils.getCurrentProcessName() + " ------------------");

        AutoSizeConfig.getInstance().init(this);

        ActivityMonitor.init(this);

        // init runs only through UserAgreement.runWithUserAgreement, so analytics, database and
        // preload setup wait for that gate.
        UserAgreement.runWithUserAgreement(() -> init(sContext));

        appDelegateManager.call("onCreate");

        Trace.endSection();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        appDelegateManager.call("onLowMemory");
    }

    @Override
    public void onTerminate() {
        // Preferences are released before super.onTerminate and before the delegates are told.
        PrefUtils.release();
        super.onTerminate();
        appDelegateManager.call("onTerminate");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        appDelegateManager.call("onTrimMemory", level);
    }

    public void tryShowDownloadSpeedToast() {
        // -1 means no message applies. A toast shows only when one of the two Wi-Fi checks sets a
        // string resource.
        int resId = -1;
        if (FastWifiUtilKt.shouldPopupOnWifi7() || FastWifiUtilKt.fastWifiDwnldshouldPopup()) {
            resId = R.string.wlan_fast_install_wifi;
        }
        if (resId != -1) {
            FastWifiUtilKt.showFastWifiToast(AppGlobals.getString(resId));
        }
    }

    /**
     * Empty or null text is ignored. On the main thread it cancels the previous toast, shows a new
     * one and schedules a cleanup; any exception in this sequence is swallowed.
     */
    public static void showToast(String text, int time) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        runOnMainThreadImmediately(new Runnable() {
            public void run() {
                try {
                    Toast lastToast = sToast;

                    if (sToast != null) {
                        sToast.cancel();
                    }

                    sToast = getToast(text, time);
                    sToast.show();
                    // The cancel comes after 3500 ms for long toasts and 2000 ms for all others.
                    runOnMainThreadDelayed(new Runnable() {
                        public void run() {
                            // The delayed task cancels and clears sToast only if a toast is still
                            // held and either no toast was showing when this call began or sToast
                            // is still that earlier toast.
                            if (sToast != null && (lastToast == null || sToast == lastToast)) {
                                sToast.cancel();
                                sToast = null;
                            }
                        }
                    }, time == Toast.LENGTH_LONG ? 3500L : 2000L);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * The new toast is never stored in sToast, so cancelToast and later showToast calls cannot
     * cancel it. The cancel of sToast runs on the calling thread, not through the main-thread
     * helper.
     */
    public static void showToastWithAppContext(String text, int time) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (sToast != null) {
            sToast.cancel();
        }
        runOnMainThreadImmediately(new Runnable() {
            public void run() {
                getToast(text, time).show();
            }
        });
    }
}
