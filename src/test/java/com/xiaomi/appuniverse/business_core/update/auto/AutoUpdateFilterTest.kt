/*
 * Installs four catalogue apps through the shadow package manager and announces each one with a
 * package-added broadcast. One of them is marked as ignored at the catalogue's version. The update
 * check and the pending-list pick then run on a worker thread, while the test thread idles the
 * main looper. The expected results: updatePkgList holds every outdated app, including the ignored
 * one. The pick leaves out the ignored app, and File Courier, already at the catalogue's version,
 * appears in neither list.
 */
package com.xiaomi.appuniverse.business_core.update.auto

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.IgnoreUpdateInfo
import com.xiaomi.appuniverse.util.UserAgreement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

/**
 * The auto-update round's pick: of the installed catalogue apps, those the stand-in offers a newer
 * version of, without the one whose update the user ignored.
 */
@RunWith(StoreServerTestRunner::class)
class AutoUpdateFilterTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun autoUpdatePicksOutdatedAppsAndSkipsIgnoredOne() {
        UserAgreement.notifyUserAgree()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Gives the round a connected Wi-Fi network as the active network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // older than the catalogue: Pocket Notes 412, Quick Torch 30, Paper Lantern Reader 95; File
        // Courier and the store itself at the catalogue's 2203 and 10001240
        install("org.sample.pocketnotes", 400)
        install("org.sample.quicktorch", 20)
        install("org.sample.lanternreader", 90)
        install("org.sample.filecourier", 2203)
        // The ignore names version 95, the catalogue's own version, so Lantern Reader stays in
        // updatePkgList but is dropped from the pick.
        IgnoreUpdateInfo.addIgnore("org.sample.lanternreader", 95)

        var picked: List<String>? = null
        val round = Thread {
            LocalAppManager.getManager().checkUpdateBackground(true, "autoUpdate")
            picked = AutoUpdateManager.getManager().generatePendingList(false, true).map { it.packageName }
        }.apply { start() }
        val end = System.currentTimeMillis() + 20_000
        // Stops after 20 s even if the round hangs; picked then stays null and the !! below fails.
        while (round.isAlive && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }

        // Compared as sets, since the order of the lists is not checked.
        assertEquals(setOf("org.sample.pocketnotes", "org.sample.quicktorch", "org.sample.lanternreader"),
            LocalAppManager.getManager().updatePkgList.toSet())
        assertEquals(setOf("org.sample.pocketnotes", "org.sample.quicktorch"), picked!!.toSet())
    }

    /** Installs a package and tells the app as the system does. */
    private fun install(packageName: String, versionCode: Int) {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            this.longVersionCode = versionCode.toLong()
            // The package name is set on applicationInfo as well, not only on the PackageInfo.
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$packageName")))
        // Lets the package-added receivers run before the next install or the round starts.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
