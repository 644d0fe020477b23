package com.xiaomi.appuniverse.common.utils

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.os.PowerManager
import com.xiaomi.appuniverse.CallerHost
import com.xiaomi.appuniverse.DeviceRun
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.db.Db
import com.xiaomi.appuniverse.common.component.downloadbutton.SubscribeButton
import com.xiaomi.appuniverse.data.CheckDownloadService
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.AutoDownloadList
import com.xiaomi.appuniverse.model.PackageRemoveRecord
import com.xiaomi.appuniverse.model.SubscribeGameRecord
import com.xiaomi.appuniverse.receiver.BatteryMonitor
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.views
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * A game the catalogue has up for pre-registration (Comet Fleet, out on 2027-03-01): the user
 * pre-registers from its detail page's button, and on the release day the auto-download check
 * queues it and its auto-download starts.
 */
@RunWith(StoreServerTestRunner::class)
class PreRegisterTest {

    private val device = DeviceRun()

    @After
    fun storeDayBack() {
        System.clearProperty("appuniverse.store.date")
    }

    @Test
    fun gamePreRegisteredFromItsButtonIsQueuedOnRelease() {
        UserAgreement.notifyUserAgree()
        // the user allowed the calendar for reminders before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR)

        val page = device.open("market://details?id=$GAME", AppDetailActivityInner::class.java)
        assertTrue(device.waitFor { "Online on 2027-03-01" in device.texts(page) })
        views(page.window.decorView).first { it is SubscribeButton && it.isShown }.performClick()
        assertTrue(device.waitFor { SubscribeGameRecord.get(GAME) != null })
        assertEquals(AppInfo.AppSubscribeState.SUBSCRIBED.state, AppInfo.getByPackageName(GAME).subscribeState)
        // the calendar allowed, the page tells of the reminder
        assertTrue(device.waitFor { "Got it" in device.texts(page) })
        // its sentences apart
        assertTrue(device.texts(page).toString(), device.texts(page).any { ". We will remind you: " in it })

        // the store answers the game as released: it is queued and its auto-download starts
        assertAutoDownloadedOnReleaseDay()
    }

    @Test
    fun gameRemovedMoreThanThirtyDaysAgoIsAutoDownloadedOnRelease() {
        UserAgreement.notifyUserAgree()
        // the user had the game's beta and removed it, 31 days before its release
        CallerHost().install(GAME, 10_777)
        shadowOf(device.context.packageManager).deletePackage(GAME)
        device.context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$GAME")))
        lateinit var removal: PackageRemoveRecord
        assertTrue(device.waitFor { Db.MAIN.queryAll(PackageRemoveRecord::class.java).firstOrNull { it.packageName == GAME }?.also { removal = it } != null })
        removal.uninstallTime -= Duration.ofDays(31).toMillis()
        Db.MAIN.saveSync(removal)

        val page = device.open("market://details?id=$GAME", AppDetailActivityInner::class.java)
        assertTrue(device.waitFor { "Online on 2027-03-01" in device.texts(page) })
        views(page.window.decorView).first { it is SubscribeButton && it.isShown }.performClick()
        assertTrue(device.waitFor { SubscribeGameRecord.get(GAME) != null })

        // a removal holds a game back from auto-download for 30 days only: its auto-download starts
        assertAutoDownloadedOnReleaseDay()
    }

    /**
     * Release day (the phone's clock two days on), the phone idle and charging on Wi-Fi with its screen off:
     * the idle job's check runs, and the game is queued and its auto-download starts.
     */
    private fun assertAutoDownloadedOnReleaseDay() {
        System.setProperty("appuniverse.store.date", "2027-03-01")
        ShadowSystemClock.advanceBy(Duration.ofDays(2))
        // the store itself was installed days ago: auto-downloads wait a day after its install
        // (SilentUpdateUtils.canAutoUpdateBySysInitTime), which reads the wall clock
        PrefUtils.setLong("installTime", System.currentTimeMillis() - Duration.ofDays(2).toMillis())
        device.wifi()
        device.context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300))
        assertTrue(device.waitFor { BatteryMonitor.getPowerLevel() == 80 })
        shadowOf(device.context.getSystemService(PowerManager::class.java)).turnScreenOn(false)
        CheckDownloadService.startService("idle")
        assertTrue(device.waitFor(30) { AutoDownloadList.getInstance().contains(GAME) })
        assertTrue(device.waitFor(30) { DownloadInstallInfo.get(GAME) != null })
    }

    private companion object {
        const val GAME = "org.sample.game.cometfleet"
    }
}
