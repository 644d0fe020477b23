package com.xiaomi.appuniverse.util.self_update

import android.os.Looper
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.launcherIntent
import com.xiaomi.appuniverse.stubs.server.StoreServer
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * The launcher's start checks for a store update: the catalogue holding the app's own version
 * offers none; a catalogue holding a newer store release brings up the update dialog.
 */
@RunWith(StoreServerTestRunner::class)
class SelfUpdateDialogTest {

    @Test
    fun launcherOffersUpdateOnlyForNewerStoreRelease() {
        UserAgreement.notifyUserAgree()
        // the background check (SelfUpdateService) compares the installed package's version: one version for both
        val app = RuntimeEnvironment.getApplication()
        assertEquals(Client.getMarketVersion().toLong(), app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode)
        assertFalse(launchShowsUpdateDialog(seconds = 4))

        val catalogue = StoreServer::class.java.getResourceAsStream("catalogue.json")!!.bufferedReader().readText()
        val newer = File.createTempFile("catalogue", ".json")
        newer.deleteOnExit()
        newer.writeText(catalogue.replaceFirst("\"versionCode\": 10001240", "\"versionCode\": 10001300"))
        System.setProperty("appuniverse.store.catalogue", newer.path)
        // the Robolectric sandbox holds its own copy of the stand-in's classes: this starts a second
        // server with that catalogue, and the app is pointed at it as at any custom host
        StoreServer.start()
        Constants.configServerEnvironment()
        // the launcher's check runs once a process: as in the next start of the app's process
        ReflectionHelpers.setStaticField(MarketTabActivity::class.java, "hasCheckedUpdate", false)
        assertTrue(launchShowsUpdateDialog(seconds = 10))
    }

    private fun launchShowsUpdateDialog(seconds: Int): Boolean {
        ShadowDialog.reset()
        val intent = launcherIntent()
        Robolectric.buildActivity(MarketTabActivity::class.java, intent).setup()
        repeat(seconds * 4) {
            val shown = ShadowDialog.getShownDialogs().filter { it.isShowing }
                .flatMap { visibleTexts(it.window!!.decorView) }
            if ("应用更新" in shown) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(200)
        }
        return false
    }
}
