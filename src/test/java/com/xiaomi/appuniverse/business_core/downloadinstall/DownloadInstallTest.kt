package com.xiaomi.appuniverse.business_core.downloadinstall

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.ResultReceiver
import com.market.pm.api.MarketInstallObserver
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.ShadowServiceBinding
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.SystemRuns
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.downloadinstall.install.InstallManager
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadView
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.openLink
import com.xiaomi.appuniverse.ui.InstallChecker
import com.xiaomi.appuniverse.util.UserAgreement
import market.install.service.MarketService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/**
 * A download from the store: the detail data comes from the stand-in, the app's own engine writes
 * the APK and the app hands it to the system market's install service, which installs it through
 * the package installer.
 */
@RunWith(StoreServerTestRunner::class)
class DownloadInstallTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val market = ComponentName(MARKET_PACKAGE, "$MARKET_PACKAGE.InstallService")
    private val marketInstaller = SystemMarketInstaller(context)

    @After
    fun removeMarket() {
        ShadowServiceBinding.hostBinders.remove(market)
    }

    @Test
    fun appFromStoreIsDownloadedAndInstalled() {
        UserAgreement.notifyUserAgree()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        installSystemMarket()

        var app: AppInfo? = null
        val detail = Thread { app = AppInfo.getFromServer(APP_ID, null) }.apply { start() }
        waitFor { !detail.isAlive }
        assertTrue(InstallChecker.arrangeDownload(app!!, RefInfo("detail", 0)))

        waitFor(30) { installDone(PACKAGE) }

        // the bytes the app wrote and handed over are the catalogue's APK
        val served = File("target/store-apks/$PACKAGE-412.apk").readBytes()
        assertArrayEquals(served, marketInstaller.received[PACKAGE])
        val session = context.packageManager.packageInstaller.allSessions.single { it.appPackageName == PACKAGE }
        assertTrue(marketInstaller.committed.contains(session.sessionId))
        assertEquals(412L, context.packageManager.getPackageInfo(PACKAGE, 0).longVersionCode)
        // the finished task is gone, and the store now counts the app as installed
        assertNull(DownloadInstallInfo.get(PACKAGE))
        assertTrue(!app!!.canInstallOrUpdate())
    }

    @Test
    fun detailPageButtonDownloadsAndInstalls() {
        UserAgreement.notifyUserAgree()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // 2 GB free on the data partition, which the button's space check reads
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000)
        installSystemMarket()

        // the detail page a details link opens, once its button is bound to the app
        val page = openLink("market://details?id=$OTHER_PACKAGE") {
            (it.findViewById<ActionContainer>(R.id.detail_action_container)?.itemAction as? DownloadView)?.appInfo != null
        }
        waitFor(3) { false } // the user looks at the page before tapping
        page.findViewById<ActionContainer>(R.id.detail_action_container).itemAction!!.performClick()

        waitFor(30) { installDone(OTHER_PACKAGE) }
        assertArrayEquals(File("target/store-apks/$OTHER_PACKAGE-2203.apk").readBytes(), marketInstaller.received[OTHER_PACKAGE])
        assertEquals(2203L, context.packageManager.getPackageInfo(OTHER_PACKAGE, 0).longVersionCode)
    }

    /**
     * Installed, its task gone and the install slot given back on the install thread; the next
     * test's install, in the same JVM, waits for that slot.
     */
    private fun installDone(packageName: String) = isInstalled(packageName) && DownloadInstallInfo.get(packageName) == null &&
        (InstallManager::class.java.getDeclaredField("mInstallingCount").apply { isAccessible = true }
            .get(InstallManager.getManager()) as AtomicInteger).get() == 0

    private fun isInstalled(packageName: String) = try {
        context.packageManager.getPackageInfo(packageName, 0); true
    } catch (e: Exception) {
        false
    }

    /** The system market app with its install service, as a device of that make has it. */
    private fun installSystemMarket() {
        val packageManager = shadowOf(context.packageManager)
        // a version that lets the store download by itself (Client.useSelfDownload)
        @Suppress("DEPRECATION")
        packageManager.installPackage(PackageInfo().apply { packageName = MARKET_PACKAGE; versionCode = 40005280 })
        packageManager.addServiceIfNotPresent(market)
        packageManager.addIntentFilterForService(market, IntentFilter("com.xiaomi.market.action.INSTALL"))
        ShadowServiceBinding.hostBinders[market] = marketInstaller
        // the system announces the new package, and the store looks at the market app again
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$MARKET_PACKAGE")))
    }

    /**
     * The market's side: reads the APK the caller shared, writes it into a package installer
     * session and commits it; once the session succeeds the package is installed and the caller
     * is told (code 1).
     */
    private class SystemMarketInstaller(private val context: Context) : MarketService.InstallStub() {
        val received = HashMap<String, ByteArray>()
        val committed = ArrayList<Int>()

        override fun installPackage(uri: Uri, observer: ResultReceiver?, params: Bundle?) {
            val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            val copy = File(context.cacheDir, "market_install.apk").apply { writeBytes(bytes) }
            val info = context.packageManager.getPackageArchiveInfo(copy.path, 0)!!
            received[info.packageName] = bytes
            val installer = context.packageManager.packageInstaller
            val sessionId = installer.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                    .apply { setAppPackageName(info.packageName) })
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, bytes.size.toLong()).use { it.write(bytes) }
                val done = PendingIntent.getBroadcast(context, sessionId, Intent("$MARKET_PACKAGE.INSTALL_DONE"),
                    PendingIntent.FLAG_IMMUTABLE)
                session.commit(done.intentSender)
            }
            committed.add(sessionId)
            shadowOf(installer).setSessionSucceeds(sessionId)
            shadowOf(context.packageManager).installPackage(info)
            MarketInstallObserver.ReceiverObserver(observer).packageInstalled(info.packageName, 1)
        }
    }

    private val system = SystemRuns()

    /** Idles the main looper and runs the services the app starts until condition holds. */
    private fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end && !condition()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            system.runStartedServices()
            Thread.sleep(50)
        }
    }

    private companion object {
        const val MARKET_PACKAGE = "com.xiaomi.market"
        const val APP_ID = "1001"
        const val PACKAGE = "org.sample.pocketnotes"
        const val OTHER_PACKAGE = "org.sample.filecourier"
    }
}
