package com.xiaomi.appuniverse.ui

import android.view.View
import com.xiaomi.appuniverse.DeviceRun
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.views
import com.xiaomi.appuniverse.visibleTexts
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * market://download with two downloads waiting for a network: the list pauses both, deletes one
 * and resumes the other. (Its rows' own pause and resume buttons act only where the platform's
 * download manager can pause, which this device's cannot: DownloadManagerCompat.isPauseAndResumeSupported.)
 */
@RunWith(StoreServerTestRunner::class)
class DownloadListTest {

    private val device = DeviceRun()

    @Test
    fun downloadListPausesResumesAndCancelsTasks() {
        UserAgreement.notifyUserAgree()
        val apps = listOf("1001", "1002").map(device::fetchApp)
        device.offline()
        apps.forEach { assertTrue(InstallChecker.arrangeDownload(it, RefInfo("detail", 0))) }

        val list = device.open("market://download", DownloadListActivity::class.java)
        assertTrue(device.waitFor { device.texts(list).containsAll(listOf("Downloading (2)", "Pocket Notes", "Quick Torch")) })

        device.tap(list, "Pause all")
        assertTrue(device.waitFor { listOf(NOTES, TORCH).all { DownloadInstallInfo.get(it)?.isPaused == true } })

        row(list, "Pocket Notes").findViewById<View>(R.id.delete).performClick()
        device.tap(list, "Delete")
        assertTrue(device.waitFor { DownloadInstallInfo.get(NOTES) == null && "Downloading (1)" in device.texts(list) })

        device.wifi()
        device.tap(list, "Resume all")
        // downloaded; no market install service on this device, so it stays at installing
        assertTrue(device.waitFor(20) { "Installing" in device.texts(list) })
        assertFalse(DownloadInstallInfo.get(TORCH).isPaused)
    }

    private fun row(list: DownloadListActivity, name: String) = views(list.window.decorView)
        .filterIsInstance<DownloadListItem>().first { name in visibleTexts(it) }

    private companion object {
        const val NOTES = "org.sample.pocketnotes"
        const val TORCH = "org.sample.quicktorch"
    }
}
