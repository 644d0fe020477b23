package com.xiaomi.appuniverse.receiver

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.model.UpdateAppList
import com.xiaomi.appuniverse.util.UserAgreement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration

/**
 * The system's package broadcasts reach the store's package monitor: an app installed from
 * elsewhere joins the local app list and, as the catalogue holds a newer version, the update list;
 * its removal takes it out of both.
 */
@RunWith(StoreServerTestRunner::class)
class PackageReceiverTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun packageAddedThenRemovedUpdatesLocalAppsAndUpdateList() {
        UserAgreement.notifyUserAgree()
        // The app registers its monitor at runtime, a second after it starts.
        waitFor { shadowOf(app).registeredReceivers.any { it.broadcastReceiver is MyPackageMonitor } }
        LocalAppManager.getManager().waitForLocalInstallLoaded()

        // Paper Lantern Reader 9.0 (90) is behind the catalogue's 9.5 (95).
        installPackage("org.sample.lanternreader", 90, "9.0")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.sample.lanternreader")))
        waitFor { UpdateAppList.getInstance().contains("org.sample.lanternreader") }
        assertEquals("9.0", LocalAppManager.getManager().getLocalAppVersionName("org.sample.lanternreader"))

        shadowOf(app.packageManager).deletePackage("org.sample.lanternreader")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.sample.lanternreader")))
        // the two lists are updated one after the other on the app's worker thread
        waitFor {
            LocalAppManager.getManager().getLocalAppInfo("org.sample.lanternreader") == null &&
                !UpdateAppList.getInstance().contains("org.sample.lanternreader")
        }
    }

    @Test
    fun appAskedForWhileTheListReloadsIsFoundOnceItIsLoaded() {
        UserAgreement.notifyUserAgree()
        LocalAppManager.getManager().waitForLocalInstallLoaded()
        // installed while the store could not list apps; granting it that reloads the list
        installPackage("org.sample.lanternreader", 90, "9.0")
        var found: LocalAppInfo? = null
        // another thread asks for the app as the reload starts listing the packages
        ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
            override fun println(line: String?) {
                if (line?.endsWith("load local apps from system : begin") != true) return
                Thread { found = LocalAppManager.getManager().getLocalAppInfo("org.sample.lanternreader", true) }
                    .apply { start(); join(1_000) }
            }
        }
        LocalAppManager.getManager().initDataAgain()
        waitFor { found != null }
        ShadowLog.stream = null
    }

    private fun installPackage(packageName: String, versionCode: Int, versionName: String) {
        val info = PackageInfo()
        info.packageName = packageName
        @Suppress("DEPRECATION")
        info.versionCode = versionCode
        info.versionName = versionName
        info.applicationInfo = ApplicationInfo().also { it.packageName = packageName }
        shadowOf(app.packageManager).installPackage(info)
    }

    /** Idles the main looper while the app's worker threads run, up to 10 s. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        assertTrue("condition not met within 10 s", condition())
    }
}
