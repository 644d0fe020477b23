/*
 * Runs each caller's binder calls against the store and checks what comes back. CallerHost
 * installs the calling packages under fixed uids and binds the store's services, and
 * ShadowBinder.setCallingUid sets the uid a call is made with. Binder answers arrive
 * asynchronously, through install observers, listeners or the Results receiver, so each test polls
 * with waitFor until the expected number has landed before asserting. agree() runs before every
 * test. In the cloud-game test, DeviceRun.installSystemMarket must run before
 * pluginOpensCloudGamesOnceInstalled, whose wrapper looks up the market binder that call
 * registers.
 */
package com.xiaomi.appuniverse.data

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.IPackageInstallObserver
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import androidx.core.os.bundleOf
import com.market.pm.api.InstallCallback
import com.market.pm.api.MarketInstallObserver
import com.market.sdk.DesktopRecommendInfo
import com.market.sdk.IMarketService
import com.xiaomi.appuniverse.CallerHost
import com.xiaomi.appuniverse.DeviceRun
import com.xiaomi.appuniverse.ICloudGameIconCreateListener
import com.xiaomi.appuniverse.ICloudGameIconService
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.ShadowApkSignatures
import com.xiaomi.appuniverse.ShadowInstallerSession
import com.xiaomi.appuniverse.ShadowServiceBinding
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.business_ui.cloudgame.CloudGamePluginDownloadActivity
import com.xiaomi.appuniverse.common.component.downloadbutton.CloudGameButton
import com.xiaomi.appuniverse.service.PreloadedAppInstallService
import com.xiaomi.appuniverse.ui.DesktopRecommendAppDetailActivity
import com.xiaomi.appuniverse.ui.JoinActivity
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.util.cloudgameicon.CloudGameIconService
import com.xiaomi.appuniverse.views
import com.xiaomi.appuniverse.visibleTexts
import market.install.service.MarketService as InstallService
import miui.content.pm.IPreloadedAppManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBinder
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * What other apps ask of the store over its binders, as they call: the package installer and
 * system apps (installs, APK checks), the system's preloaded-app reinstall, the launcher's folders
 * and Game Center's cloud-game shortcuts, whose games need the cloud-game plugin the store installs.
 * Each answer comes from the store stand-in's catalogue.
 */
@RunWith(StoreServerTestRunner::class)
@Config(shadows = [ShadowApkSignatures::class, ShadowInstallerSession::class])
class MarketServiceCallersTest {

    private val host = CallerHost()
    /**
     * The application under test: services are bound by its package and class names, and started
     * activities are read from its shadow.
     */
    private val app = host.app

    @Before
    fun agree() {
        // Runs before each test, so every test begins with the user agreement accepted.
        UserAgreement.notifyUserAgree()
    }

    @Test
    fun installerServiceInstallsForSystemAppsAndMarketServiceChecksApks() {
        val apks = listOf(apk("org.sample.quicktorch-30"), apk("org.sample.filecourier-2203"))
        // The system caller is installed with the same signatures as the first APK it installs,
        // read from that archive.
        @Suppress("DEPRECATION")
        host.install(SYSTEM_CALLER, 10_401, system = true, signatures = host.archive(apks[0]).signatures)
        host.install(USER_CALLER, 10_402)
        val installer = InstallService.InstallStub.asInterface(
            host.bind(Intent("com.xiaomi.market.action.INSTALL").setPackage(app.packageName)))
        val results = ConcurrentHashMap<String, Int>()
        // Both callbacks write to one map: refusals are keyed with a "refused " prefix, so a
        // refusal and an install result for the same package stay separate entries.
        val observer = MarketInstallObserver(object : InstallCallback {
            override fun packageInstalled(packageName: String, code: Int) { results[packageName] = code }
            override fun onRefuseInstall(packageName: String?, reason: Int) { results["refused $packageName"] = reason }
            override fun onServiceDead() {}
        })
        // Each install runs on its own thread with the caller's uid set just before the call, and
        // join() waits for that thread before the next install starts.
        fun install(apk: File, caller: String, uid: Int) = Thread {
            ShadowBinder.setCallingUid(uid)
            installer.installPackage(Uri.fromFile(apk), observer, bundleOf("extra_caller_package_name" to caller))
        }.apply { start(); join() }

        apks.forEach { install(it, SYSTEM_CALLER, 10_401) }
        // an app that is no system app may not install through the store
        install(apk("org.sample.coinledger-310"), USER_CALLER, 10_402)
        // Install results reach the observer asynchronously; three entries means two installs and
        // one refusal have been reported.
        host.waitFor { results.size == 3 }
        assertEquals(mapOf("org.sample.quicktorch" to 1, "org.sample.filecourier" to 1,
            "refused org.sample.coinledger" to -299), results)

        // the package installer asks the store about APKs before installing them
        val market = host.bind(Intent().setClassName(app, MarketService::class.java.name)) as IMarketService
        val verified = market.getVerifyInfo(apks[0].path, SYSTEM_CALLER, false)
        assertEquals(listOf("1002", "3.0", 0), listOf(verified.appId, verified.versionName, verified.status))
        assertEquals("1003", market.getApkCheckInfo(apks[1].path, SYSTEM_CALLER, true).appId)
        // A text file that is not an APK makes getVerifyInfo return null.
        assertNull(market.getVerifyInfo(File(app.cacheDir, "not-an-apk").apply { writeText("text") }.path, SYSTEM_CALLER, false))
        val whiteSet = Results()
        market.getWhiteSetV2(whiteSet)
        // The white set arrives later through the receiver, so this polls until it names the first
        // APK's package.
        host.waitFor { whiteSet.data?.getString("whiteSet")?.contains("org.sample.quicktorch") == true }
    }

    @Test
    fun removedPreloadedAppIsInstalledAgainFromItsApk() {
        val preinstalled = File(app.cacheDir, "preinstalled").apply { mkdirs() }
        listOf("org.sample.stepcounter-58", "org.sample.wordgarden-130").forEach { apk(it).copyTo(File(preinstalled, "$it.apk")) }
        // Points the preinstall directory at the copied APKs; each file is named
        // "<package>-<version>.apk".
        System.setProperty("miui.preinstall.dir", preinstalled.path)
        val manager = IPreloadedAppManager.Stub.asInterface(
            host.bind(Intent().setClassName(app, PreloadedAppInstallService::class.java.name)))
        val results = ConcurrentHashMap<String, Int>()
        val observer = object : IPackageInstallObserver.Stub() {
            override fun packageInstalled(packageName: String, returnCode: Int) { results[packageName] = returnCode }
        }

        for (packageName in listOf("org.sample.stepcounter", "org.sample.wordgarden")) {
            // Each reinstall runs on its own thread and is joined before the next one starts.
            Thread { manager.reinstallPreloadedApp(packageName, observer, 0) }.apply { start(); join() }
        }
        // an app that was never preloaded is not installed: its store page opens instead
        manager.reinstallPreloadedApp("org.sample.coinledger", observer, 0)
        // Three results are expected: the two preloaded packages report 1, and coinledger reports
        // -1.
        host.waitFor { results.size == 3 }
        assertEquals(mapOf("org.sample.stepcounter" to 1, "org.sample.wordgarden" to 1, "org.sample.coinledger" to -1), results)
        // The refused reinstall started an activity on the application; building JoinActivity from
        // that intent lets it forward to the detail page, whose data carries the package as its
        // "id" parameter.
        val storePage = Robolectric.buildActivity(JoinActivity::class.java, shadowOf(app as android.app.Application).nextStartedActivity).setup().get()
        val detail = shadowOf(storePage).nextStartedActivity
        assertEquals(listOf(AppDetailActivityInner::class.java.name, "org.sample.coinledger"),
            listOf(detail.component!!.className, detail.data!!.getQueryParameter("id")))
    }

    @Test
    fun launcherFolderGetsRecommendationsCategoryConfigAndDetail() {
        host.install(LAUNCHER, 10_403)
        host.install("org.sample.pocketnotes", 10_404)
        host.install("org.sample.quicktorch", 10_405)
        val folder = listOf("org.sample.pocketnotes", "org.sample.quicktorch")
        val market = host.bind(Intent().setClassName(app, MarketService::class.java.name)) as IMarketService
        val recommended = Results()
        // The folder id 7 and name "Tools" are sent together with the packages already in the
        // folder; only File Courier is expected back.
        market.loadDesktopRecommendInfoV2(7, "Tools", folder, recommended)
        val category = Results()
        market.getCategoryV2(folder.toTypedArray(), category)
        val config = Results()
        market.getDesktopFolderConfig(config)
        val unknown = Results()
        market.getCategoryV2(arrayOf("org.sample.unknown"), unknown)
        // Results turns a null bundle into an empty one, so every answer counts as arrived here,
        // even an answer without data.
        host.waitFor { listOf(recommended, category, config, unknown).all { it.data != null } }

        val info = recommended.data!!.getParcelable<DesktopRecommendInfo>("desktopRecommendInfo")!!
        assertEquals(listOf("File Courier"), info.appInfoList.map { it.displayName })
        assertEquals(listOf(1, "Tools"), listOf(category.data!!.getInt("categoryId"), category.data!!.getString("categoryName")))
        // Reads index 7 of the config's "folders" array.
        assertEquals("Games", JSONObject(config.data!!.getString("config")!!).getJSONArray("folders").getJSONObject(7).getString("folderName"))
        // A package the store does not know gets code -1 and no category.
        assertEquals(-1, unknown.code)

        // the launcher's own request by intent is answered by broadcast, and its detail page shows the app
        val answers = ArrayList<Intent>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { answers.add(intent) }
        }, IntentFilter("com.xiaomi.appuniverse.DesktopRecommendResult").apply {
            addAction("com.xiaomi.appuniverse.DesktopRecommendIconResult")
        }, Context.RECEIVER_EXPORTED)
        app.startService(Intent("com.xiaomi.appuniverse.DesktopRecommend").setPackage(app.packageName)
            .putExtra("packageNameList", folder.toTypedArray()).putExtra("folderName", "Tools")
            .putExtra("senderPackageName", LAUNCHER).putExtra("folderId", 7L))
        host.waitFor { answers.isNotEmpty() }
        assertEquals(listOf("File Courier"), answers[0].getStringArrayExtra("titleList")!!.toList())
        // then it asks for the icons of the apps it got
        app.startService(Intent("com.xiaomi.appuniverse.DesktopRecommendIconRequest").setPackage(app.packageName)
            .putExtra("appIdList", answers[0].getStringArrayExtra("appIdList")).putExtra("senderPackageName", LAUNCHER).putExtra("folderId", 7L))
        // The second broadcast answers the icon request: the same app ids, with one content URI
        // for the single recommended app.
        host.waitFor { answers.size == 2 }
        assertEquals(answers[0].getStringArrayExtra("appIdList")!!.toList(), answers[1].getStringArrayExtra("appIdList")!!.toList())
        assertTrue(answers[1].getStringArrayExtra("uriList")!!.single().startsWith("content://"))
        val detail = Robolectric.buildActivity(DesktopRecommendAppDetailActivity::class.java,
            Intent().setClassName(app, DesktopRecommendAppDetailActivity::class.java.name).putExtra("desktopRecommendInfo", info)).setup().get()
        host.waitFor { visibleTexts(detail.window.decorView).contains("File Courier") }
    }

    @Test
    fun gameCenterMakesCloudGameShortcuts() {
        host.install("com.xiaomi.gamecenter", 10_406)
        // The calling uid is set to Game Center's before binding, so the service's calls are made
        // as that package.
        ShadowBinder.setCallingUid(10_406)
        val service = ICloudGameIconService.Stub.asInterface(host.bind(Intent().setClassName(app, CloudGameIconService::class.java.name)))
        val results = ArrayList<Boolean>()
        service.registerCreateCloudGameIconListener(object : ICloudGameIconCreateListener.Stub() {
            override fun onCreateCloudGameIconResult(result: Boolean) { synchronized(results) { results.add(result) } }
        })
        // two games, then an app the store has no cloud version of
        for ((appId, packageName) in listOf("2001" to "org.sample.game.blockcascade", "2002" to "org.sample.game.harborracer",
                "1002" to "org.sample.quicktorch")) {
            service.createCloudGameIcon(bundleOf("cloudGameData" to JSONObject(mapOf("appId" to appId,
                "gamePackage" to packageName, "scene" to "gameDetail", "fromApp" to "com.xiaomi.gamecenter",
                "launchChannelId" to "7")).toString()))
            // Waits until this game's result is in: for "2002", indexOf gives 1, so the wait ends
            // once results holds two entries.
            host.waitFor { synchronized(results) { results.size == listOf("2001", "2002", "1002").indexOf(appId) + 1 } }
        }
        assertEquals(listOf(true, true, false), results)
        assertTrue(service.isExist("2002"))
        val shortcuts = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts
        // Only the two games were pinned, in the order they were created; quicktorch got false and
        // no shortcut.
        assertEquals(listOf("Block Cascade", "Harbor Racer"), shortcuts.map { it.shortLabel.toString() })
    }

    @Test
    fun cloudGameWithoutItsPluginDownloadsThePluginThenLaunches() {
        // installSystemMarket must come before the next call, because the wrapper reads the
        // market's binder from hostBinders with getValue, which throws if it is absent.
        val device = DeviceRun().apply { installSystemMarket() }
        pluginOpensCloudGamesOnceInstalled()
        // a game's page lists the cloud game Skyline Rally among its related games, with a cloud-game button
        val page = device.open("market://details?id=org.sample.game.blockcascade", AppDetailActivityInner::class.java)
        device.waitFor { device.texts(page).contains("Related") }
        device.tap(page, "Related")
        var play: CloudGameButton? = null
        assertTrue(device.waitFor { views(page.window.decorView).filterIsInstance<CloudGameButton>().singleOrNull()?.also { play = it } != null })
        play!!.performClick()
        val download = device.pageOpened(CloudGamePluginDownloadActivity::class.java)
        // closing the plugin's download page asks first, in words
        device.tap(download, "Close")
        assertTrue(device.texts(download).contains(app.getString(R.string.cloud_game_plugin_exit_dialog_message)))
        // The condition is never true, so this simply lets its full timeout of 3 pass before
        // Continue is tapped.
        device.waitFor(3) { false } // the user reads it while the download pauses
        device.tap(download, "Continue")

        var game: Intent? = null
        // Once the plugin is installed, the page launches the game; the wait allows up to 30 for
        // the download and install.
        assertTrue(device.waitFor(30) { shadowOf(page).nextStartedActivity?.also { game = it } != null })
        assertEquals(listOf("cloud", "marketlaunchgame"), listOf(game!!.data!!.scheme, game!!.data!!.host))
        // The plugin installed from the catalogue must be at version 20302200.
        assertEquals(20302200L, app.packageManager.getPackageInfo(PLUGIN, 0).longVersionCode)
    }

    /** The market installs as DeviceRun's does; the plugin, once in, opens the cloud games the store hands it. */
    private fun pluginOpensCloudGamesOnceInstalled() {
        val market = ComponentName("com.xiaomi.market", "com.xiaomi.market.InstallService")
        // The market's original stub, which the wrapper below delegates each install to.
        val installer = ShadowServiceBinding.hostBinders.getValue(market) as InstallService.InstallStub
        ShadowServiceBinding.hostBinders[market] = object : InstallService.InstallStub() {
            override fun installPackage(uri: Uri, observer: ResultReceiver?, params: Bundle?) =
                installer.installPackage(uri, object : ResultReceiver(null) {
                    // Registers the plugin's activity, exported and with a VIEW filter on the
                    // "cloud" scheme, so the game-launch intent can resolve. It does this before
                    // forwarding the result, so the store finds the activity as soon as it hears
                    // the install finished.
                    override fun onReceiveResult(code: Int, data: Bundle?) {
                        val player = ComponentName(PLUGIN, "$PLUGIN.GameActivity")
                        shadowOf(app.packageManager).addActivityIfNotPresent(player).exported = true
                        shadowOf(app.packageManager).addIntentFilterForActivity(player, IntentFilter(Intent.ACTION_VIEW).apply {
                            addCategory(Intent.CATEGORY_DEFAULT)
                            addDataScheme("cloud")
                        })
                        observer?.send(code, data)
                    }
                }, params)
        }
    }

    /**
     * The path is relative, so it resolves against the test's working directory.
     */
    private fun apk(name: String) = File("target/store-apks/$name.apk")

    private class Results : ResultReceiver(null) {
        @Volatile var code = 0
        @Volatile var data: Bundle? = null

        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            code = resultCode
            // A null bundle is stored as an empty one, so a non-null data means an answer has
            // arrived.
            data = resultData ?: Bundle()
        }
    }

    private companion object {
        const val SYSTEM_CALLER = "org.sample.systemtools"
        const val USER_CALLER = "org.sample.notesync"
        const val LAUNCHER = "com.miui.home"
        const val PLUGIN = "com.cloudgame.plugin.mi"
    }
}
