package com.xiaomi.appuniverse.ui

import android.view.ViewGroup
import com.xiaomi.appuniverse.DeviceRun
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.data.InstallKeepAliveService
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The pages an install obstacle opens, each handing the user's choice back to the install: an
 * app the store marks unfit for the device ("Download anyway" goes on), and an update the market's
 * installer refuses as signed differently ("Cancel" ends it).
 */
@RunWith(StoreServerTestRunner::class)
class InstallObstaclesTest {

    private val device = DeviceRun()

    @Test
    fun obstaclePagesHandTheUsersChoiceToTheInstall() {
        UserAgreement.notifyUserAgree()
        device.installApp(NOTES, 400)
        device.installSystemMarket { if (it == NOTES) INSTALL_FAILED_UPDATE_INCOMPATIBLE else 1 }

        val detail = device.open("market://details?id=$COURIER", AppDetailActivityInner::class.java)
        // the store marks File Courier unfit for this device; the user taps its download button
        var button: ViewGroup? = null
        assertTrue(device.waitFor { views(detail.window.decorView).firstOrNull { it is ActionContainer && it.isShown }?.also { button = it as ViewGroup } != null })
        AppInfo.getByPackageName(COURIER).apply { fitness = 1; unfitnessType = 1 }
        button!!.getChildAt(0).performClick()
        val incompatible = device.pageOpened(TranslucentActivityInner::class.java)
        assertTrue(device.texts(incompatible).containsAll(listOf("Compatibility", "This app may not be compatible with your device.")))
        device.tap(incompatible, "Download anyway")
        assertTrue(device.waitFor(30) { runCatching { device.context.packageManager.getPackageInfo(COURIER, 0) }.isSuccess })

        assertTrue(InstallChecker.arrangeDownload(device.fetchApp("1001"), RefInfo("detail", 0)))
        val mismatch = device.pageOpened(SignatureCheckActivity::class.java)
        assertTrue(device.texts(mismatch).containsAll(listOf("Signature mismatch",
            "Pocket Notes is signed differently from the installed version.", "Uninstall")))
        device.tap(mismatch, "Cancel")
        assertTrue(device.waitFor { DownloadInstallInfo.get(NOTES)?.errorCode == CANCELLED_BY_SIGNATURE })
        assertTrue(mismatch.isFinishing)
        // the installing notification goes with the keep-alive service
        assertEquals(InstallKeepAliveService::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService?.component?.className)
    }

    private companion object {
        const val NOTES = "org.sample.pocketnotes"
        const val COURIER = "org.sample.filecourier"
        const val INSTALL_FAILED_UPDATE_INCOMPATIBLE = -7
        // InstallManager.cancelSignatureWaitingTask ends the install with error 7
        const val CANCELLED_BY_SIGNATURE = 7
    }
}
