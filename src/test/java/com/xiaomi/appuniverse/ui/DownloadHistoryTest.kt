package com.xiaomi.appuniverse.ui

import android.content.Intent
import android.view.View
import com.xiaomi.appuniverse.DeviceRun
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.signIn
import com.xiaomi.appuniverse.util.UserAgreement
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/**
 * market://records and the Mine page's row open the download history with its app and game tabs;
 * signed in, the tabs list the app and the game the user downloaded.
 */
@RunWith(StoreServerTestRunner::class)
class DownloadHistoryTest {

    private val device = DeviceRun()

    @Test
    fun downloadHistoryOpens() {
        UserAgreement.notifyUserAgree()
        val page = device.open("market://records", DownloadHistoryActivity::class.java)
        assertTrue(device.waitFor { device.texts(page).containsAll(listOf("Download history", "App", "Game")) })
    }

    @Test
    fun minePageOpensDownloadHistory() {
        UserAgreement.notifyUserAgree()
        val mine = device.start(Intent().setClassName(device.context, PersonalActivity::class.java.name))
        mine.findViewById<View>(R.id.download_history).performClick()
        val page = device.start(shadowOf(mine).nextStartedActivity)
        assertTrue(device.waitFor { device.texts(page).containsAll(listOf("App", "Game")) })
    }

    @Test
    fun signedInHistoryListsTheDownloadedAppAndGame() {
        UserAgreement.notifyUserAgree()
        signIn()
        device.installSystemMarket()
        listOf("1002", "2001").map(device::fetchApp).forEach { assertTrue(InstallChecker.arrangeDownload(it, RefInfo("detail", 0))) }
        assertTrue(device.waitFor(40) { DOWNLOADED.all { runCatching { device.context.packageManager.getPackageInfo(it, 0) }.isSuccess } })

        val page = device.open("market://records", DownloadHistoryActivity::class.java)
        // Quick Torch in the App tab, Block Cascade in the Game tab, under the day of their download, with no Refresh bar under them
        assertTrue(device.waitFor { device.texts(page).filter { it in NAMES } == NAMES })
        val today = LocalDate.now()
        assertTrue(device.texts(page).toString(), "${today.year}-${today.monthValue}-${today.dayOfMonth}" in device.texts(page))
        assertTrue("Refresh" !in device.texts(page))
    }

    private companion object {
        val DOWNLOADED = listOf("org.sample.quicktorch", "org.sample.game.blockcascade")
        val NAMES = listOf("Quick Torch", "Block Cascade")
    }
}
