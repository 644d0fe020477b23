package com.xiaomi.appuniverse

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.ResultReceiver
import android.view.View
import android.widget.TextView
import com.market.pm.api.MarketInstallObserver
import com.xiaomi.appuniverse.model.AppInfo
import market.install.service.MarketService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.time.Duration

/**
 * The device around the app while a user works through a job: storage is mounted with room to
 * spare, the main looper and the services the app starts run, links go through JoinActivity, and
 * the system market app's install service can be put on the device (as DownloadInstallTest plays it).
 */
class DeviceRun {
    val context: Context = RuntimeEnvironment.getApplication()
    private val system = SystemRuns()
    private val pages = ArrayList<ActivityController<out Activity>>()

    init {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000)
    }

    /**
     * Idles the main looper up to seconds of the device's time, running the services the app starts
     * and ending the pages that finished, until condition holds.
     */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean): Boolean {
        repeat(seconds * 10) {
            if (condition()) return true
            pages.filter { it.get().isFinishing }.forEach { pages -= it; it.pause().stop().destroy() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            system.runStartedServices()
            Thread.sleep(50)
        }
        return condition()
    }

    /** Sends the link to JoinActivity and follows the pages it opens up to the one of class page. */
    fun <T : Activity> open(link: String, page: Class<T>): T {
        var intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName(context, "$PACKAGE.ui.JoinActivity")
        while (true) {
            val activity = start(intent)
            if (page.isInstance(activity)) return page.cast(activity)!!
            var next: Intent? = null
            check(waitFor { shadowOf(activity).nextStartedActivity?.also { next = it } != null }) {
                "${activity.javaClass.name} opened no page"
            }
            intent = next!!
        }
    }

    /** Waits for the app to open a page of class page from outside an activity, and starts it. */
    fun <T : Activity> pageOpened(page: Class<T>, seconds: Int = 30): T {
        var intent: Intent? = null
        check(waitFor(seconds) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent?.component?.className == page.name
        }) { "no ${page.simpleName} opened" }
        return page.cast(start(intent!!))!!
    }

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().also { pages += it }.get()
    }

    /** The texts on the page and in the dialogs shown over it. */
    fun texts(activity: Activity): List<String> = roots(activity).flatMap(::visibleTexts)

    /** Taps the visible view showing text on the page or in a dialog over it. */
    fun tap(activity: Activity, text: String) {
        val view = roots(activity).flatMap(::views).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }
        checkNotNull(view) { "no \"$text\" on ${activity.javaClass.simpleName}: ${texts(activity)}" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun roots(activity: Activity): List<View> = listOf(activity.window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    /** The catalogue's app as the store serves it. */
    fun fetchApp(appId: String): AppInfo {
        var app: AppInfo? = null
        val request = Thread { app = AppInfo.getFromServer(appId, null) }.apply { start() }
        waitFor { !request.isAlive }
        return app!!
    }

    /** Installs a package as the system does and tells the app. */
    fun installApp(packageName: String, versionCode: Int) {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            longVersionCode = versionCode.toLong()
            versionName = versionCode.toString()
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$packageName")))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun offline() = shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    fun wifi() = shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.CONNECTED))

    /**
     * The system market app with its install service: each APK handed to it is answered with the
     * code answer gives for its package (1 installs it, a negative code is the installer's failure).
     */
    fun installSystemMarket(answer: (String) -> Int = { 1 }) {
        val market = ComponentName(MARKET, "$MARKET.InstallService")
        val packageManager = shadowOf(context.packageManager)
        // a market recent enough for the store to download itself (Client.useSelfDownload)
        packageManager.installPackage(PackageInfo().apply { packageName = MARKET; longVersionCode = 40005280 })
        packageManager.addServiceIfNotPresent(market)
        packageManager.addIntentFilterForService(market, IntentFilter("$MARKET.action.INSTALL"))
        ShadowServiceBinding.hostBinders[market] = object : MarketService.InstallStub() {
            override fun installPackage(uri: Uri, observer: ResultReceiver?, params: Bundle?) {
                val apk = File.createTempFile("market_install", ".apk", context.cacheDir)
                context.contentResolver.openInputStream(uri)!!.use { input -> apk.outputStream().use { input.copyTo(it) } }
                val info = context.packageManager.getPackageArchiveInfo(apk.path, 0)!!
                val code = answer(info.packageName)
                if (code == 1) packageManager.installPackage(info)
                MarketInstallObserver.ReceiverObserver(observer).packageInstalled(info.packageName, code)
            }
        }
    }

    private companion object {
        const val PACKAGE = "com.xiaomi.appuniverse"
        const val MARKET = "com.xiaomi.market"
    }
}
