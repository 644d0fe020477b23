package com.xiaomi.appuniverse.receiver

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.SystemRuns
import com.xiaomi.appuniverse.business_core.push.uninstall.UninstallPushScheduler
import com.xiaomi.appuniverse.common.db.Db
import com.xiaomi.appuniverse.data.KeepAliveService
import com.xiaomi.appuniverse.model.AppActiveStatRecord
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.CachedConnection
import com.xiaomi.appuniverse.model.CachedKey
import com.xiaomi.appuniverse.model.InstallRecord
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.UserAgreement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * System broadcasts the store reacts to: apps' first launches and the locale change and end of
 * device setup.
 */
@RunWith(StoreServerTestRunner::class)
class SystemBroadcastJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val system = SystemRuns()

    @Test
    fun firstLaunchesAreRecordedAndRemindersFollow() {
        UserAgreement.notifyUserAgree()
        // both came from the store; Pocket Notes from a link whose promotion asks for a next-day reminder
        val promoted = RefInfo("detail", -1)
            .addPopAfterDownload("""{"launchRef":["detail"],"nextDayActiveType":"notification","nextDayActiveLaunchRef":["detail"]}""")
        promoted.addLocalOneTrackParams("launch_ref", "detail")
        installFromStore(NOTES, promoted)
        installFromStore(TORCH, RefInfo("detail", -1))

        // Android's broadcast: the launch is kept, its upload waits a minute for others; a first
        // launch reported for a package that is not installed records nothing
        system.deliver(Intent(Intent.ACTION_PACKAGE_FIRST_LAUNCH, Uri.parse("package:$NOTES")))
        system.deliver(Intent(Intent.ACTION_PACKAGE_FIRST_LAUNCH, Uri.parse("package:$ABSENT")))
        system.waitFor {
            PrefUtils.getStringSet("recordActiveAppDataList", emptySet()).containsAll(listOf(NOTES, ABSENT)) &&
                PROMOTE_NEXT_DAY_JOB in system.pendingJobIds()
        }
        assertTrue(InstallRecord.get(NOTES).isActive)
        assertEquals(listOf(NOTES), Db.MAIN.queryAll(AppActiveStatRecord::class.java).map { it.packageName })
        // the rate reminder's job keeps running, and its service with it, until the work it waits for is done
        system.waitFor { RATE_REMINDER_JOB in system.pendingJobIds() }
        assertTrue(system.runJob(RATE_REMINDER_JOB))
        // MIUI's broadcast uploads at once, with the launches kept so far, which the store takes
        system.deliver(Intent("miui.intent.action.PACKAGE_FIRST_LAUNCH").putExtra("package", TORCH))
        system.waitFor { InstallRecord.get(TORCH).isActive && Db.MAIN.queryAll(AppActiveStatRecord::class.java).isEmpty() }

        // a user of 40 days: the start fetches the uninstall reminder, whose job then shows it
        PrefUtils.setLong("first_launch_time", System.currentTimeMillis() - 40 * 86_400_000L)
        UninstallPushScheduler.onAppStart()
        system.waitFor { UNINSTALL_PUSH_JOB in system.pendingJobIds() }
        system.runJob(UNINSTALL_PUSH_JOB)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        system.waitFor { notifications.allNotifications.any { shadowOf(it).contentTitle.toString() == "Free up space" } }
    }

    @Test
    fun localeChangeRefreshesAppInfoAndSetupEndStartsItsWatch() {
        UserAgreement.notifyUserAgree()
        system.deliver(Intent(Intent.ACTION_LOCALE_CHANGED))
        system.waitFor { CachedConnection.getCached(CachedKey.APPINFO, TORCH) != null }
        assertEquals("Pocket Notes", JSONObject(CachedConnection.getCached(CachedKey.APPINFO, NOTES)!!.response).getString("displayName"))
        assertEquals("Quick Torch", JSONObject(CachedConnection.getCached(CachedKey.APPINFO, TORCH)!!.response).getString("displayName"))

        system.deliver(Intent("android.provision.action.PROVISION_COMPLETE"))
        // its thread holds the process alive while it waits for the launcher
        val started = mutableListOf<String?>()
        val end = System.currentTimeMillis() + 5_000
        while (KeepAliveService::class.java.name !in started && System.currentTimeMillis() < end) {
            val next = shadowOf(app).nextStartedService
            if (next == null) Thread.sleep(50) else started.add(next.component?.className)
        }
        assertTrue(KeepAliveService::class.java.name in started)
    }

    /** Installed as the store's install flow leaves it: the app's details, the package and its install record. */
    private fun installFromStore(packageName: String, ref: RefInfo) {
        var info: AppInfo? = null
        val details = Thread { info = AppInfo.getFromServer(null, packageName) }.apply { start() }
        system.waitFor { !details.isAlive }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; sourceDir = "/data/app/$packageName.apk" }
        })
        InstallRecord.getTemp(packageName).setAppId(info!!.appId).setRefInfo(ref).setInstallTime(System.currentTimeMillis()).cache()
    }

    private companion object {
        const val NOTES = "org.sample.pocketnotes"
        const val TORCH = "org.sample.quicktorch"
        const val ABSENT = "org.sample.absent"
        const val PROMOTE_NEXT_DAY_JOB = 661
        const val UNINSTALL_PUSH_JOB = 630
        const val RATE_REMINDER_JOB = 631
    }
}
