/*
 * Drives start-up of the main process once the user agreement allows it. init does a little work
 * on the calling thread, starts one background async task and posts an immediate job to the serial
 * executor. It then posts two delayed jobs to the same executor, at 1 s and 3.5 s, so heavier
 * registration runs after launch. Two listener objects hold shared state. The local-app listener
 * prunes attribution rows once installed apps are loaded and then unregisters itself. The activity
 * callbacks track whether a BaseActivity was just created to decide when to rebuild network
 * connections. The companion's isFirstInstallLaunch is set by the cache check and read by the 3.5
 * s job.
 */
package com.xiaomi.appuniverse.common.appdelegate

import android.app.Activity
import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Build
import android.os.Bundle
import android.os.Trace
import com.alibaba.android.arouter.launcher.ARouter
import com.github.moduth.blockcanary.BlockCanary
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.xiaomi.analytics.Analytics
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.MarketBlockCanaryContext
import com.xiaomi.appuniverse.business_core.downloadinstall.ContinueDownloadController
import com.xiaomi.appuniverse.business_core.push.settings.MarketPushManager
import com.xiaomi.appuniverse.business_core.push.uninstall.UninstallPushScheduler
import com.xiaomi.appuniverse.business_core.subscribe.AutoDownloadScheduler
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateScheduler
import com.xiaomi.appuniverse.business_core.update.external.AppUpdateXmsfManager
import com.xiaomi.appuniverse.business_core.update.huanji.HuanjiMonitor
import com.xiaomi.appuniverse.business_core.update.manual.ManualUpdateScheduler
import com.xiaomi.appuniverse.common.analytics.onetrack.ABTestManager
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.child.ChildUtils
import com.xiaomi.appuniverse.common.db.Db
import com.xiaomi.appuniverse.common.image.ImageLoader
import com.xiaomi.appuniverse.common.network.connection.TrustZoneSignHelper
import com.xiaomi.appuniverse.common.network.retrofit.NetworkManager
import com.xiaomi.appuniverse.common.utils.NetStrengthManager
import com.xiaomi.appuniverse.common.webview.MinaInterface
import com.xiaomi.appuniverse.data.AppUsageManager
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.data.LanguageManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AttributionInfo
import com.xiaomi.appuniverse.model.CachedConnection
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.model.DownloadInstallResult
import com.xiaomi.appuniverse.model.InstallRecord
import com.xiaomi.appuniverse.model.UpdateAppList
import com.xiaomi.appuniverse.receiver.BatteryMonitor
import com.xiaomi.appuniverse.receiver.HomeKeyReceiver
import com.xiaomi.appuniverse.receiver.MyPackageMonitor
import com.xiaomi.appuniverse.receiver.NetworkMonitor
import com.xiaomi.appuniverse.receiver.ScreenReceiver
import com.xiaomi.appuniverse.receiver.SleepModeMonitor
import com.xiaomi.appuniverse.reverse_ad.cache.ReverseAdCacheDataManager
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.OngoingNotificationService
import com.xiaomi.appuniverse.ui.OtaRecommendActivity
import com.xiaomi.appuniverse.ui.flowcontrol.FlowController
import com.xiaomi.appuniverse.ui.splash.SplashManager
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.BaseActivityLifecycleCallbacks
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.FileUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.MultiLinkChecker
import com.xiaomi.appuniverse.util.PerformanceSampler
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.ThreadExecutors
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.milogsdk.MiLogUploader
import com.xiaomi.xmsf.account.LoginManager
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import java.util.Random

class MainAppDelegate(app: Application) : ForegroundAppDelegate(app) {
    /**
     * Sets up logging and analytics synchronously, then hands work out to other threads; the
     * locale switch, activity callback registration and native parameter setup stay on the calling
     * thread so they are in place before the first screen.
     */
    private fun init()
    {
        Log.i("MainAppDelegate", "start init main process")
        MarketUtils.initDebugIfNeed()
        initDebugLogger()
        Analytics.setUpdateEnable(true)
        ThreadUtils.runInAsyncTask(Runnable {
            Client.refreshOaid()
            PkgUtils.enableReceiverIfNeed()
            ABTestManager.initABTest()
            // nextInt(1000) yields 0 to 999, so a blockCanaryRatio of 5 enables monitoring on
            // about 5 of every 1000 launches, while UAT mode always enables it.
            if (MarketUtils.isUatMode() || Random().nextInt(1000) < ClientConfig.get().blockCanaryRatio) {
                Log.i("MainAppDelegate", "Open BlockCanary monitor")
                BlockCanary.install(AppGlobals.getContext(), MarketBlockCanaryContext()).start()
            }
            SleepModeMonitor.get()
            ChildUtils.initData()
            NetStrengthManager.getNetStrength()
            initMiLogSdk()
        })
        // Applied before any activity is shown so the first screen already uses the language
        // chosen in the app rather than the system one.
        if (!LanguageManager.get().hasSameLanguageWithSystem()) {
            MarketApp.updateAppContextLocale(LanguageManager.get().locale)
        }
        ActivityMonitor.registerCallback(activityLifecycleCallbacks)
        Client.initImportantParamsForNative()
        FromDataManager.clearFromData()
        // Registered here and removed at the end of removeUninstallAttributionData, so pruning
        // runs after the first local-app load that follows registration.
        LocalAppManager.getManager().addLocalAppLoadListener(localAppLoadListener)
        // Posted to the serial executor ahead of the delayed jobs; checkAndUpdateCache inside it
        // is what sets isFirstInstallLaunch, which the 3.5 s job reads.
        ThreadUtils.runOnExecutor(Runnable {
            initRxErrorHandler()
            ARouter.init(application)
            val instance = MultiLinkChecker.instance
            val context = AppGlobals.getContext()
            instance.setup(context)
            if (MarketUtils.DEBUG) {
                ARouter.openLog()
                ARouter.openDebug()
            }
            checkAndUpdateCache(application)
        }, ThreadExecutors.EXECUTOR_SERIAL)
        // Second stage, delayed by 1000 ms on the same serial executor; the Trace section brackets
        // it so it shows as one block in system traces.
        ThreadUtils.runOnExecutorDelayed(Runnable {
            Log.i("MainAppDelegate", "delay init after 1s")
            Trace.beginSection("delay init application")
            TrustZoneSignHelper.init()
            MyPackageMonitor.init()
            HuanjiMonitor.init()
            // On a later language change the app context locale is updated and every activity
            // recreated so visible screens pick up the new language.
            LanguageManager.get().registerListener(LanguageManager.OnLanguageChangeListener { locale ->
                MarketApp.updateAppContextLocale(
                    locale
                )
                MarketApp.recreateAllActivities()
            })
            // Full login manager setup happens only when the system account is used; otherwise
            // only its receiver is registered.
            if (LoginManager.getManager().useSystemAccountLogin()) {
                LoginManager.init()
            } else {
                LoginManager.initReceiver()
            }
            DownloadInstallResult.init()
            UpdateAppList.getInstance()
            ScreenReceiver.getInstance().registerIfNeeded()
            NetworkMonitor.get().registerIfNeeded()
            BatteryMonitor.ensureStart()
            HomeKeyReceiver.getInstance().register()
            PerformanceSampler.init(AppGlobals.getContext(), 500L)
            FlowController.instance.initDataLimitInfo()
            DownloadInstallManager.getManager().initData()
            AppUpdateXmsfManager.instance.bindService()
            Trace.endSection()
        }, 1000L, ThreadExecutors.EXECUTOR_SERIAL)
        // Lowest-priority stage, 3.5 s after init, on the same serial executor as the two earlier
        // jobs.
        ThreadUtils.runOnExecutorDelayed(Runnable {
            Log.i("MainAppDelegate", "delay init after 3.5s")
            Trace.beginSection("delay init application-low priority")
            AutoUpdateScheduler.scheduleUpdateOnAppStart()
            AutoDownloadScheduler.scheduleAutoDownloadDelaySetOnAppStart()
            ManualUpdateScheduler.scheduleUpdateOnAppStart()
            ImageLoader.getImageLoader()
            MarketPushManager.getManager().init()
            AppUsageManager.tryCheckAppUsages()
            // The ongoing notification service is skipped on the launch that wiped the cache
            // unless ClientConfig enables it for first install launches.
            if (!isFirstInstallLaunch || ClientConfig.get().firstInstallLaunchOngoingNotifyEnable) {
                OngoingNotificationService.tryStopAndStartService()
            }
            // The MiPush setting alarm is managed here only below API 26.
            if (Client.getSdkVersion() < Build.VERSION_CODES.O) {
                MarketPushManager.getManager().startManageMiPushSettingAlarm()
            }
            CachedConnection.trimExpired()
            UninstallPushScheduler.onAppStart()
            ContinueDownloadController.controller.init()
            MinaInterface.ensureInit()
            ReverseAdCacheDataManager.cacheData()
            InstallRecord.doubleCheck()
            Trace.endSection()
        }, 3500L, ThreadExecutors.EXECUTOR_SERIAL)
        // Debug builds verify that the activity class still has its expected name
        if (MarketUtils.DEBUG) {
            require(
                !(!OtaRecommendActivity::class.java.getName()
                    .equals("com.xiaomi.appuniverse.ui.OtaRecommendActivity"))
            ) { "class: com.xiaomi.appuniverse.ui.OtaRecommendActivity can't be renamed !" }
        }
    }

    /**
     * Adds a pretty-printing logger adapter tagged Appuniverse-ConnectionV2, but only when debug
     * logging is on.
     */
    private fun initDebugLogger() {
        if (Log.sEnableDebug) {
            val formatStrategy =
                PrettyFormatStrategy.newBuilder().tag("Appuniverse-ConnectionV2").build()
            Logger.addLogAdapter(AndroidLogAdapter(formatStrategy))
        }
    }

    /**
     * Preloads reverse-ad cache data as soon as the context is attached, gated by the user
     * agreement like init.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        UserAgreement.runWithUserAgreement(Runnable { ReverseAdCacheDataManager.preloadData() })
    }

    override fun onCreate() {
        super.onCreate()
        UserAgreement.runWithUserAgreement(Runnable { init() })
    }

    /**
     * Runs the preload and init directly, without the UserAgreement wrapper that attachBaseContext
     * and onCreate use.
     */
    override fun reInit() {
        super.reInit()
        ReverseAdCacheDataManager.preloadData()
        init()
    }

    /**
     * Points the log uploader at two persistent log files in the external log directory.
     */
    private fun initMiLogSdk() {
        val logDir = FileUtils.EXTERNAL_LOG_STORAGE_DIR.get()
        MiLogUploader.init(
            AppGlobals.getContext(),
            listOf(logDir + "/persist_log1.log", logDir + "/persist_log2.log")
        )
        Log.i("MainAppDelegate", "App init!")
    }

    /**
     * Installs a global RxJava handler so errors that can no longer reach a subscriber are logged
     * instead of going to RxJavaPlugins' default handling, which rethrows them.
     */
    private fun initRxErrorHandler() {
        RxJavaPlugins.setErrorHandler(Consumer<Throwable> { e: Throwable? ->
            Log.e(
                "MainAppDelegate",
                "RxJava catch global Undeliverable exception! || msg = " + e!!.message
            )
        })
    }

    /**
     * Deletes AttributionInfo rows whose pkgName is no longer installed, using pkgName as the
     * primary key. A SQLiteException stops the loop, but the listener is still removed afterwards,
     * so pruning is attempted only once per registration.
     */
    fun removeUninstallAttributionData() {
        try {
            val list =
                Db.MAIN.queryAll(AttributionInfo::class.java)
            if (list.size > 0) {
                for (info in list) {
                    if (!LocalAppManager.getManager().isInstalled(info.pkgName)) {
                        Db.MAIN.deleteByPrimaryKey(
                            AttributionInfo::class.java,
                            info.pkgName
                        )
                    }
                }
            }
        } catch (e: SQLiteException) {
            Log.e("MainAppDelegate", "removeUninstallAttributionData fail e=$e")
        }
        LocalAppManager.getManager().removeLocalAppLoadListener(localAppLoadListener)
    }

    /**
     * Hands the pruning to an async task so the database queries run off the thread that delivers
     * onLocalAppLoaded.
     */
    private val localAppLoadListener: LocalAppManager.LocalAppLoadListener =
        object : LocalAppManager.LocalAppLoadListener {
            override fun onLocalAppLoaded() {
                ThreadUtils.runInAsyncTask(Runnable { this@MainAppDelegate.removeUninstallAttributionData() })
            }
        }
    /**
     * isNewCreate is true between a BaseActivity's creation and its next pause. The first resume
     * after creation therefore skips the connection check, while later resumes, such as returning
     * from the background, rebuild connections if the OkHttp pool is empty.
     */
    private val activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks =
        object : BaseActivityLifecycleCallbacks() {
            private var isNewCreate = false

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                super.onActivityCreated(activity, savedInstanceState)
                if (activity is BaseActivity) {
                    isNewCreate = true
                }
            }

            override fun onActivityPaused(activity: Activity) {
                if (activity is BaseActivity) {
                    isNewCreate = false
                }
            }

            override fun onActivityResumed(activity: Activity) {
                // The splash check runs for every resumed activity, BaseActivity or not.
                SplashManager.getInstance().trySplashWhenApplicationForeground(activity)
                if (activity is BaseActivity && !isNewCreate) {
                    if (NetworkManager.connectionPool
                            .connectionCount() == 0
                    ) {
                        Log.i("ForegroundAppDelegate", "OkHttp create new Connection")
                        NetworkManager.createNewConnection()
                        NetworkManager.createPreUpdateConnectionIfNeed()
                    }
                }
            }

            // Records first_launch_time when a BaseActivity that can be a landing page starts
            // while Client.getFirstLaunchTime() is still negative; once a time is stored, later
            // starts leave it unchanged.
            override fun onActivityStarted(activity: Activity) {
                super.onActivityStarted(activity)

                if (activity is BaseActivity) {
                    if (activity.getPageSettings().canBeLandingPage) {
                        if (Client.getFirstLaunchTime() < 0L) {
                            Log.d("ForegroundAppDelegate", "setFirstLaunch")
                            PrefUtils.setLong(
                                "first_launch_time",
                                System.currentTimeMillis()
                            )
                        }
                    }
                }
            }
        }

    companion object {
        private const val TAG = "MainAppDelegate"
        private const val VERSION = "version"
        /**
         * Defaults to false and becomes true only in a process where checkAndUpdateCache found a
         * stored value other than 10001240.
         */
        var isFirstInstallLaunch: Boolean = false

        // Clears the cache directory when the stored version code differs from the current one
        private fun checkAndUpdateCache(context: Context) {
            val version = PrefUtils.getInt(VERSION)
            if (version != 10001240) {
                Log.i(
                    TAG,
                    "cache version code changed from %d to %d",
                    version,
                    10001240
                )

                val cacheDir = context.cacheDir
                if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory) {
                    // listFiles returns null on an I/O error; then nothing is deleted, but the new
                    // value is still stored below.
                    val list = cacheDir.listFiles()
                    if (list != null) {
                        for (f in list) {
                            f.delete()
                        }
                    }
                }
                // Stored after the wipe, so the next launch reads 10001240 and skips clearing.
                isFirstInstallLaunch = true
                PrefUtils.setInt(VERSION, 10001240)
            }
        }
    }
}
