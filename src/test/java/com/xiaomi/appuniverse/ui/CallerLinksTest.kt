package com.xiaomi.appuniverse.ui

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.xiaomi.appuniverse.CallerHost
import com.xiaomi.appuniverse.DeviceRun
import com.xiaomi.appuniverse.IPreloadAppDetailService
import com.xiaomi.appuniverse.ShadowLaunchedFrom
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.AppInfoWrapper
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.FloatCardDataLoader
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.ILoader
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.SuperMiniCardDataLoader
import com.xiaomi.appuniverse.data.DownloadAuthManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.reverse_ad.page.WebReverseAdActivity
import com.xiaomi.appuniverse.service.OverlayService
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.ui.floatminicard.FloatMiniCardActivity
import com.xiaomi.appuniverse.ui.floatminicard.FloatMiniCardLayoutV2
import com.xiaomi.appuniverse.ui.minicard.data.SuperMiniCardAppInfo
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.util.preloadappdetail.PreloadAppDetailCacheManager
import com.xiaomi.appuniverse.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * Links other apps send the store through JoinActivity: Google Play links, direct-mail detail
 * cards with the status broadcasts their caller waits for (and a direct-mail link that starts the
 * download), and links whose detail the caller had the store preload. The pages show the store
 * stand-in's catalogue.
 */
@RunWith(StoreServerTestRunner::class)
@Config(shadows = [ShadowLaunchedFrom::class])
class CallerLinksTest {

    private val host = CallerHost()
    private val app = host.app

    @Before
    fun agree() {
        UserAgreement.notifyUserAgree()
    }

    @Test
    fun googlePlayLinksOpenTheStoresDetailPage() {
        host.install(BROWSER, 10_603)
        val opened = listOf("org.sample.quicktorch", "org.sample.wordgarden", "org.sample.nowhere").map { packageName ->
            val join = launch("https://play.google.com/store/apps/details?id=$packageName", BROWSER)
            // the store answers within the link's 600 ms: the looper's clock stays put meanwhile
            var next: Intent? = null
            repeat(60) {
                shadowOf(Looper.getMainLooper()).idle()
                next = next ?: shadowOf(join).nextStartedActivity
                Thread.sleep(50)
            }
            next
        }
        assertEquals(listOf(AppDetailActivityInner::class.java.name, AppDetailActivityInner::class.java.name),
            opened.take(2).map { it!!.component!!.className })
        assertEquals(listOf("org.sample.quicktorch", "org.sample.wordgarden"), opened.take(2).map { it!!.getStringExtra("packageName") })
        // an app the store does not have goes to a browser, and there is none here
        assertNull(opened[2])
    }

    @Test
    fun directMailCardsShowTheAppAndReportToTheirCaller() {
        host.install(CLIENT, 10_601)
        host.install(STRANGER, 10_602)
        val statuses = ArrayList<String>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                statuses.add("${intent.`package`} ${intent.getIntExtra("statusCode", intent.getIntExtra("styleCheckResult", -1))}")
            }
        }, IntentFilter("com.xiaomi.appuniverse.DIRECT_MAIL_STATUS").apply {
            addAction("com.xiaomi.appuniverse.DIRECT_MAIL_CHECK_RESULT")
        }, Context.RECEIVER_EXPORTED)

        // each link opens its card; the bottom and pop cards hand the app's page on to the full page
        val cards = mapOf(
            "details?id=org.sample.lanternreader&detailStyle=3" to listOf("AppDetailCardActivity", "AppDetailActivityInner"),
            "details?id=org.sample.coinledger&detailStyle=4" to listOf("AppDetailMiniCardActivity", "AppDetailActivityInner"),
            "details?id=org.sample.pocketnotes&detailStyle=2" to listOf("AppDetailPopupActivity"),
            "detailmini?id=org.sample.pocketnotes" to listOf("DetailMiniCardActivity"))
        val names = mapOf("lanternreader" to "Paper Lantern Reader", "coinledger" to "Coin Ledger", "pocketnotes" to "Pocket Notes")
        for ((link, pages) in cards) {
            val name = names.getValue(link.substringAfter(".sample.").substringBefore("&"))
            assertEquals(link, pages, pagesShowing(shadowOf(launch("miappuniverse://$link", CLIENT)).nextStartedActivity, name))
        }
        assertTrue(statuses.toString(), statuses.containsAll(listOf("$CLIENT 1002", "$CLIENT 0", "$CLIENT 1003")))
        // the float card is no page: the store hands it to its overlay service for the caller it grants
        open(shadowOf(launch("miappuniverse://detailfloat?id=org.sample.coinledger", CLIENT)).nextStartedActivity)
        var overlay: Intent? = null
        for (tries in 1..100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            overlay = generateSequence { shadowOf(app as Application).nextStartedService }
                .firstOrNull { it.component?.className == OverlayService::class.java.name } ?: continue
            break
        }
        assertEquals("org.sample.coinledger", overlay?.getStringExtra("packageName"))

        // a caller the store has not registered gets no grant for its card: no check result
        statuses.clear()
        pagesShowing(shadowOf(launch("miappuniverse://details?id=org.sample.stepcounter&detailStyle=3", STRANGER)).nextStartedActivity,
            "Step Counter Plus")
        assertEquals(listOf("$STRANGER 1002", "$STRANGER 1003"), statuses.distinct())

        // a style 5 link goes to the store's auth service, which shows the app it grants on a float card
        launch("miappuniverse://details?id=org.sample.coinledger&detailStyle=5", CLIENT)
        host.waitFor { windows().any { it is FloatMiniCardLayoutV2 && "Coin Ledger" in visibleTexts(it) } }

        // with startDownload the link's page downloads the app, which the system market installs; the
        // app's data then has the store prompt the user to open it
        val device = DeviceRun().apply { installSystemMarket() }
        open(shadowOf(launch("miappuniverse://details?id=org.sample.filecourier&detailStyle=1&startDownload=true", CLIENT)).nextStartedActivity)
        assertTrue(device.waitFor(30) { runCatching { app.packageManager.getPackageInfo("org.sample.filecourier", 0) }.isSuccess })
        assertTrue(device.waitFor { windows().any { "File Courier is ready" in visibleTexts(it) } })
        // and a granted style 5 link's float card starts the download it asks for without a tap
        launch("miappuniverse://details?id=org.sample.quicktorch&detailStyle=5&startDownload=true", CLIENT)
        assertTrue(device.waitFor(30) { runCatching { app.packageManager.getPackageInfo("org.sample.quicktorch", 0) }.isSuccess })
        // and the card leaves the screen once its app is installed
        assertTrue(device.waitFor(30) { windows().none { it is FloatMiniCardLayoutV2 } })
    }

    @Test
    fun detailsTheCallerHadPreloadedOpenFromTheCache() {
        host.install(CLIENT, 10_601)
        host.install(STRANGER, 10_602)
        val links = listOf("miappuniverse://details?id=org.sample.snapstudio&detailStyle=3",
            "miappuniverse://details?id=org.sample.rivervideo&detailStyle=4")
        fun preload(caller: String, uid: Int, link: String) {
            ShadowBinder.setCallingUid(uid)
            IPreloadAppDetailService.Stub.asInterface(host.bind(Intent("com.xiaomi.appuniverse.PRELOAD_APP_DETAIL")
                .setPackage(app.packageName)))!!.preloadAppDetail(link)
        }
        links.forEach { preload(CLIENT, 10_601, it) }
        // the store has no direct mail for an unregistered caller, so it keeps nothing for it
        preload(STRANGER, 10_602, links[0])
        val keys = listOf(CLIENT to links[0], CLIENT to links[1], STRANGER to links[0])
            .map { PreloadAppDetailCacheManager.getCacheKey(it.first, it.second)!! }
        host.waitFor { PreloadAppDetailCacheManager.instance.hasData(keys[1]) && PreloadAppDetailCacheManager.instance.hasData(keys[0]) }
        assertEquals(false, PreloadAppDetailCacheManager.instance.hasData(keys[2]))

        val next = shadowOf(launch(links[0], CLIENT)).nextStartedActivity
        assertEquals(keys[0], next.getStringExtra("dm_preload_key"))
        assertEquals(listOf("AppDetailCardActivity", "AppDetailActivityInner"), pagesShowing(next, "Snap Studio"))

        // the store's preload list (fetched when the store comes to the foreground) names the card
        // a plain details link of the caller opens
        host.waitFor { PrefUtils.getSharedPref(PrefUtils.PrefFile.PRELOAD_APP_DETAIL_EXP).contains("$CLIENT-org.sample.wordgarden") }
        val listed = shadowOf(launch("market://details?id=org.sample.wordgarden", CLIENT)).nextStartedActivity
        assertEquals(listOf("AppDetailCardActivity", "AppDetailActivityInner"), pagesShowing(listed, "Word Garden"))
    }

    /** A float card whose loader answers before loadData returns (as a loader may) still starts the overlay. */
    @Test
    fun floatCardWithAnAtOnceLoaderStartsTheOverlay() {
        host.install(CLIENT, 10_601)
        open(Intent(Intent.ACTION_VIEW, Uri.parse("miappuniverse://detailfloat?id=org.sample.coinledger"))
            .setClassName(app, AtOnceFloatCard::class.java.name), CLIENT)
        val overlay = generateSequence { shadowOf(app as Application).nextStartedService }
            .firstOrNull { it.component?.className == OverlayService::class.java.name }
        assertEquals("org.sample.coinledger", overlay?.getStringExtra("packageName"))
    }

    class AtOnceFloatCard : FloatMiniCardActivity() {
        override fun createLoader(): ILoader<AppInfoWrapper> =
            FloatCardDataLoader(DownloadAuthManager.DownloadAuthInfo(AppInfo(), DownloadAuthManager.DownloadGrantCode.ALWAYS))
    }

    /** The super mini card's loader takes null or unmodifiable params, as loaders may, and answers through its callback. */
    @Test
    fun superMiniCardLoaderTakesNullOrUnmodifiableParams() {
        val answers = HashMap<String, String>()
        fun answer(call: String) = object : ILoader.Callback<SuperMiniCardAppInfo> {
            override fun onLoadError(e: Exception) { synchronized(answers) { answers[call] = "error" } }
            override fun onLoadSuccess(data: SuperMiniCardAppInfo) { synchronized(answers) { answers[call] = data.appInfo.displayName } }
        }
        SuperMiniCardDataLoader().loadData(null, answer("null"))
        SuperMiniCardDataLoader().loadData(mapOf("packageName" to "org.sample.pocketnotes"), answer("unmodifiable"))
        host.waitFor { synchronized(answers) { answers.size == 2 } }
        assertEquals(mapOf("null" to "error", "unmodifiable" to "Pocket Notes"), answers)
    }

    /** A caller's preload of a details link in opaque form (no "//") returns to the caller without an error. */
    @Test
    fun preloadOfAnOpaqueDetailsLinkReturns() {
        host.install(CLIENT, 10_601)
        ShadowBinder.setCallingUid(10_601)
        IPreloadAppDetailService.Stub.asInterface(host.bind(Intent("com.xiaomi.appuniverse.PRELOAD_APP_DETAIL")
            .setPackage(app.packageName)))!!.preloadAppDetail("market:details?id=org.sample.quicktorch")
    }

    @Test
    fun reverseAdPagesGetTheStoresAds() {
        // what the page's script reads through the store's web interface, off the main thread
        fun <T> fromPage(read: () -> T?): T? {
            var result: T? = null
            val reader = Thread { result = read() }.apply { start() }
            host.waitFor { !reader.isAlive }
            return result
        }
        val ads = listOf("1001", "2002", "9999").map { id ->
            val page = open(Intent(Intent.ACTION_VIEW, Uri.parse("miappuniverse://h5.reverse.ad?reverseAdType=1&url="
                + Uri.encode("https://app.market.vendor.example/apm/reverse?identifier=$id")))
                .setClassName(app, WebReverseAdActivity::class.java.name)) as WebReverseAdActivity
            @Suppress("UNCHECKED_CAST")
            val fragment = page.supportFragmentManager.findFragmentByTag("h5.reverse.ad") as UIContext<BaseActivity>
            val ads = page.reverseAdDataManager!!.consumeReverseAdDataManager
            listOf(fromPage { ads.getReverseAdInfoSync(fragment, id) }, fromPage { ads.getReverseAdExtInfoSync(fragment, id) })
                .map { it?.optJSONObject("app")?.optString("displayName") }
        }
        // the last is no ad the store has
        assertEquals(listOf(listOf("Pocket Notes", "Pocket Notes"), listOf("Harbor Racer", "Harbor Racer"), listOf(null, null)), ads)
    }

    /** The windows on screen: the pages, and what the store shows over other apps. */
    private fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /** The caller sends the link; the pages JoinActivity starts are launched by the store itself. */
    private fun launch(link: String, caller: String): Activity =
        open(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName(app, JoinActivity::class.java.name), caller)

    private fun open(intent: Intent, caller: String? = null): Activity {
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        caller?.let { ShadowLaunchedFrom.callers[controller.get().activityToken] = it }
        return controller.setup().get()
    }

    /**
     * The pages an intent opens, following a page that hands over to another (and closes), until
     * one shows the text.
     */
    private fun pagesShowing(intent: Intent, text: String): List<String> {
        val pages = ArrayList<String>()
        var next: Intent? = intent
        while (next != null && pages.size < 3) {
            @Suppress("UNCHECKED_CAST")
            val page = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup()
            pages.add(page.get().javaClass.simpleName)
            host.waitFor { visibleTexts(page.get().window.decorView).contains(text) || page.get().isFinishing }
            if (visibleTexts(page.get().window.decorView).contains(text)) return pages
            next = shadowOf(page.get()).nextStartedActivity
            page.pause().stop().destroy()
        }
        return pages + "none shows $text"
    }

    private companion object {
        const val CLIENT = "org.sample.newsreel"
        const val STRANGER = "org.sample.flashlightplus"
        const val BROWSER = "org.sample.webbrowser"
    }
}
