package com.xiaomi.appuniverse.service

import android.content.AttributionSource
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.IBinder
import com.miui.launcher.service.OperateIconService
import com.miui.server.appupdate.AppUpdateAppInfo
import com.miui.server.appupdate.AppUpdateConfig
import com.miui.server.appupdate.AppUpdateContents
import com.miui.server.appupdate.IAppUpdateBinderPool
import com.miui.server.appupdate.IAppUpdateServiceFM
import com.xiaomi.appuniverse.CallerHost
import com.xiaomi.appuniverse.ShadowServiceBinding
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.common.analytics.onetrack.UserBehaviorOneTrackRecord
import com.xiaomi.appuniverse.ui.JoinActivity
import com.xiaomi.appuniverse.util.UserAgreement
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

/**
 * What the launcher and the system ask of the store: the launcher's event tracking and its
 * operation icons, the 64-bit answers of the store's provider, and the config and update contents
 * the system update service (xmsf) gets. The hosts' binders are played here.
 */
@RunWith(StoreServerTestRunner::class)
class SystemCallersTest {

    private val host = CallerHost()
    private val app = host.app
    private val hosts = ArrayList<ComponentName>()

    @Before
    fun agree() {
        UserAgreement.notifyUserAgree()
    }

    @After
    fun removeHosts() {
        hosts.forEach { ShadowServiceBinding.hostBinders.remove(it) }
    }

    @Test
    fun launcherEventsAreTracked() {
        // two events, and one without a name, which is not tracked
        app.startService(Intent("com.miui.home.action.trace_event").setPackage(app.packageName).putExtra(
            "android.intent.extra.event_list", """[{"eventName": "click", "eventParams": {"item_type": "app", "item_id": "1001"}},
                {"eventParams": {"item_type": "app", "item_id": "1004"}},
                {"eventName": "click", "eventParams": {"item_type": "game", "item_id": "2001"}}]"""))
        host.waitFor { UserBehaviorOneTrackRecord.getClickCache().contains("2001") }
        assertEquals(listOf("2001|miui_desktop", "1001|miui_desktop"),
            UserBehaviorOneTrackRecord.getClickCache().split(",").map { it.split("|").let { f -> f[0] + "|" + f[2] } })
    }

    /** One update check answers both: the launcher's operation icons and the provider's 64-bit calls. */
    @Test
    fun updateChecksGiveLauncherOperationIconsAndProvider64BitAnswers() {
        val icons = ArrayList<String>()
        hostService("com.miui.home", "com.miui.home.launcher.operationicon.service.MarketOperationIconService",
            "com.miui.launcher.service.UPDATE_MARKET_OPERATIONICON", object : OperateIconService.Stub() {
                override fun updateOperationIcons(operateIconConfigInfo: String) { synchronized(icons) { icons.add(operateIconConfigInfo) } }
            })
        val installed = listOf("org.sample.pocketnotes", "org.sample.snapstudio", "org.sample.quicktorch")
        host.install(installed[0], 10_501, versionCode = 400)
        host.install(installed[1], 10_503, versionCode = 701)
        host.install(installed[2], 10_502, versionCode = 30)
        // the launcher gets the icons of the installed apps the store knows (each check sends them);
        // a check that comes while the icons of another are still loading is dropped: check again after them
        fun packages(configs: JSONArray) = (0 until configs.length()).map { configs.getJSONObject(it).getString("packageName") }.toSet()
        var checkedAt = -1
        host.waitFor {
            val (sent, done) = synchronized(icons) { icons.size to icons.any { packages(JSONArray(it)) == installed.toSet() } }
            if (!done && sent != checkedAt) {
                checkedAt = sent
                call("checkAppsUpdate", Bundle().apply { putStringArrayList("packageNames", ArrayList(installed)) })
            }
            done
        }
        val answer = call("checkSupport64BitPackages", Bundle().apply { putStringArrayList("packageNames", ArrayList(installed)) })
        assertEquals(listOf("org.sample.pocketnotes", "org.sample.snapstudio"), answer.getStringArrayList("packageNameList"))
        assertEquals(false, call("checkSupport64BitPackage", Bundle().apply { putString("packageName", "org.sample.quicktorch") })
            .getBoolean("result"))
    }

    @Test
    fun systemUpdateServiceGetsTheStoresConfigAndUpdateContents() {
        val configs = ArrayList<AppUpdateConfig>()
        val contents = ArrayList<String>()
        var versionsTold = false
        val updateService = object : IAppUpdateServiceFM.Stub() {
            override fun updateConfig(config: AppUpdateConfig) { synchronized(configs) { configs.add(config) } }
            override fun updateAppData(response: AppUpdateContents, updateAppMap: Map<String, AppUpdateAppInfo>) {
                synchronized(contents) { contents.add(response.useExpId) }
            }
            override fun getXmsfMarketSdkVersion() = 3L
            override fun getFrameworkHookVersion() = 2L.also { versionsTold = true }
        }
        hostService("com.xiaomi.xmsf", "com.miui.server.appupdate.AppUpdateService", null, object : IAppUpdateBinderPool.Stub() {
            override fun getBinder(binderCode: Int): IBinder? = if (binderCode == 20) updateService else null
        })

        // the store comes to the foreground: it binds the service, which has told it no versions yet
        val first = Robolectric.buildActivity(JoinActivity::class.java, Intent(Intent.ACTION_VIEW,
            android.net.Uri.parse("market://home")).setClassName(app, JoinActivity::class.java.name)).setup()
        host.waitFor { versionsTold }
        assertEquals(0, configs.size + contents.size)
        // and again, now the versions are known: config and contents are handed over
        first.pause().stop().destroy()
        Robolectric.buildActivity(JoinActivity::class.java, Intent(Intent.ACTION_VIEW,
            android.net.Uri.parse("market://home")).setClassName(app, JoinActivity::class.java.name)).setup()
        host.waitFor { configs.isNotEmpty() && contents.isNotEmpty() }
        assertEquals("xmsf3_hook2", contents[0])
    }

    private fun hostService(packageName: String, className: String, action: String?, binder: IBinder) {
        val component = ComponentName(packageName, className)
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply { this.packageName = packageName })
        packageManager.addServiceIfNotPresent(component)
        action?.let { packageManager.addIntentFilterForService(component, IntentFilter(it)) }
        ShadowServiceBinding.hostBinders[component] = binder
        hosts.add(component)
    }

    /** The store's provider as another installed app calls it, by the manifest's authority. */
    private fun call(method: String, extras: Bundle): Bundle {
        host.install(CALLER, CALLER_UID)
        ShadowBinder.setCallingUid(CALLER_UID)
        val provider = app.contentResolver.acquireContentProviderClient(AUTHORITY)!!.use { it.localContentProvider!! }
        return provider.iContentProvider.call(AttributionSource.Builder(CALLER_UID).setPackageName(CALLER).build(),
            AUTHORITY, method, null, extras)!!
    }

    private companion object {
        const val AUTHORITY = "com.xiaomi.appuniverse.dbcache"
        const val CALLER = "org.sample.homescreen"
        const val CALLER_UID = 10_200
    }
}
