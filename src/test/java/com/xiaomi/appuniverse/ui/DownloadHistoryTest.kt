package com.xiaomi.appuniverse.ui

import com.xiaomi.appuniverse.DeviceRun
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.util.UserAgreement
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** market://records opens the download history with its app and game tabs. */
@RunWith(StoreServerTestRunner::class)
class DownloadHistoryTest {

    private val device = DeviceRun()

    @Test
    fun downloadHistoryOpens() {
        UserAgreement.notifyUserAgree()
        val page = device.open("market://records", DownloadHistoryActivity::class.java)
        assertTrue(device.waitFor { device.texts(page).containsAll(listOf("Download history", "App", "Game")) })
    }
}
