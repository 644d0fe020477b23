package com.xiaomi.appuniverse.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.CallerHost
import com.xiaomi.appuniverse.DeviceRun
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.business_ui.today.NativeTodayDetailActivity
import com.xiaomi.appuniverse.common.compat.ActivityManagerCompat
import com.xiaomi.appuniverse.common.webview.WebEvent
import com.xiaomi.appuniverse.launcherIntent
import com.xiaomi.appuniverse.model.PageConfig
import com.xiaomi.appuniverse.settle
import com.xiaomi.appuniverse.ui.provision.ProvisionRecommendActivity
import com.xiaomi.appuniverse.ui.splash.SplashAdMsg
import com.xiaomi.appuniverse.ui.splash.SplashAdState
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.appuniverse.visibleTexts
import com.xiaomi.appuniverse.waitFor
import com.xiaomi.appuniverse.waitUntil
import com.xiaomi.appuniverse.webViews
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.lang.reflect.Proxy

/**
 * The app's own pages, each from where its user starts it: Today and a topic, a store web page with
 * its JS bridge and the requests it has the app fetch, the interests screen, the ongoing
 * notification's shortcuts (the app's own mimarket:// links among them), the voice assistant's
 * uninstall link, the first-run pages and the splash of a cold start from home.
 */
@RunWith(StoreServerTestRunner::class)
class StorePagesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val systemActivityManager = ActivityManagerCompat::class.java.getDeclaredField("sActivityManager").apply { isAccessible = true }
    private val deviceActivityManager = systemActivityManager.get(null)

    @Before
    fun agree() {
        UserAgreement.notifyUserAgree()
        ClosedBetaRegistrationHelper.setRegistered(true)
    }

    @After
    fun restoreSystem() {
        systemActivityManager.set(null, deviceActivityManager)
    }

    @Test
    fun todayListsTopicsAndOpensOne() {
        val today = open(link("mimarket://today"))
        waitUntil { texts(today).containsAll(listOf("Read more this summer", "Puzzles for the commute")) }

        // the user taps the first topic's banner
        today.window.decorView.findViewById<View>(R.id.component_recommend_banner_iv).performClick()
        val topic = open(shadowOf(today).nextStartedActivity)
        assertTrue(topic is NativeTodayDetailActivity)
        waitUntil { texts(topic).containsAll(listOf("Paper Lantern Reader", "Word Garden")) }
    }

    @Test
    fun storeWebPageAnswersThroughItsBridge() {
        val url = "https://app.market.vendor.example/hd/apm-h5-cdn/rules.html"
        val page = open(link("miappuniverse://browse?url=" + Uri.encode(url) + "&title=Rules"))
        assertTrue(page is CommonWebActivity)
        val market = waitFor { webViews(page).firstNotNullOfOrNull { shadowOf(it).getJavascriptInterface("market") } }!! as WebEvent
        assertEquals(url, shadowOf(webViews(page).first()).lastLoadedUrl)

        assertEquals(app.packageName, market.packageName)
        market.setStorage("""{"key":"visited","type":5,"value":"rules"}""")
        assertTrue(market.getStorage("""{"key":"visited","type":5}""").contains("rules"))
    }

    @Test
    fun storeWebPageRequestIsFetchedByTheApp() {
        val url = "https://app.market.vendor.example/hd/apm-h5-cdn/rules.html"
        val page = open(link("miappuniverse://browse?url=" + Uri.encode(url) + "&title=Rules"))
        val webView = waitFor { webViews(page).firstOrNull() }!!
        // the page's script asks for an app's details through the app, which fetches them itself
        val apps = JSONObject(javaClass.classLoader!!.getResource("com/xiaomi/appuniverse/stubs/server/catalogue.json")!!.readText()).getJSONArray("apps")
        val app = (0 until apps.length()).map { apps.getJSONObject(it) }.first { it.getString("packageName") == "org.sample.pocketnotes" }
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(Constants.MARKET_URL_BASE + "app/info?appId=" + app.getLong("id") + "&shouldNativeInterceptRequest=true")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = HashMap<String, String>()
        }
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)!!
        val answer = JSONObject(response.data.readBytes().decodeToString())
        assertEquals(app.getString("displayName"), answer.getJSONObject("app").getString("displayName"))
    }

    @Test
    fun storeWebPageLeftAfterAFailedLoadReportsTheNewPage() {
        val failed = "https://app.market.vendor.example/hd/apm-h5-cdn/rules.html"
        val page = open(link("miappuniverse://browse?url=" + Uri.encode(failed) + "&title=Rules"))
        val webView = waitFor { webViews(page).firstOrNull() }!!
        // the network is up, and the page fails to load
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, failed, null)
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", failed)
        // then the user goes to another page
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl("https://app.market.vendor.example/hd/apm-h5-cdn/faq.html")
        settle()
        assertEquals(shadowOf(webView).lastLoadedUrl, webView.url)
    }

    @Test
    fun homeBroughtBackFromTheLauncherNamesItsSource() {
        PrefUtils.setBoolean("firstRecommend", false, PrefUtils.PrefFile.H5_STORAGE)
        // another app opens the store's home, then the home screen brings it back
        launchedFrom("org.sample.newsreel")
        val home = Robolectric.buildActivity(MarketTabActivity::class.java, launcherIntent()).setup()
        launchedFrom("com.miui.home")
        home.newIntent(launcherIntent())
        assertEquals("com.miui.home", home.get().sourcePackage)
    }

    @Test
    fun interestsArePickedAndSent() {
        val chooser = Robolectric.buildActivity(UserHobbyChooserActivity::class.java).setup().get()
        settle()
        val first = waitFor { chooser.findViewById<RecyclerView>(R.id.content_hobby_list).findViewHolderForAdapterPosition(0) }!!
        val interest = (first.itemView.findViewById<TextView>(R.id.hobby_title)).apply { performClick() }.text.toString()
        chooser.findViewById<View>(R.id.choose_ready_tv).performClick()

        // the stand-in saves the pick; the app keeps it and closes the screen
        waitUntil { chooser.isFinishing }
        assertEquals(interest, PrefUtils.getString("content_selected", null))
    }

    @Test
    fun ongoingNotificationShortcutsOpenTheirPages() {
        launchedFrom(app.packageName)
        Robolectric.buildService(OngoingNotificationService::class.java).create()
        val pages = mapOf(
            "click" to MarketTabActivity::class.java,
            // the clean page is on the stand-in's web host, which the app does not trust: the lite web page
            "garbage" to LiteWebActivity::class.java,
            "search" to SearchActivityPhone::class.java,
            "update" to UpdateListActivity::class.java,
            "uninstall" to LocalAppsActivity::class.java,
            "setting" to MarketPreferenceActivity::class.java)
        for ((shortcut, page) in pages) {
            app.sendBroadcast(Intent("com.xiaomi.appuniverse.ongoingNotification.$shortcut"))
            settle()
            var intent = shadowOf(app).nextStartedActivity
            // the app's own links go through JoinActivity, which opens the page they name
            if (resolve(intent) == JoinActivity::class.java.name) {
                val join = Robolectric.buildActivity(JoinActivity::class.java, intent).setup().get()
                intent = shadowOf(join).nextStartedActivity
            }
            assertEquals(shortcut, page.name, resolve(intent))
        }
    }

    @Test
    fun voiceAssistantUninstallLinkDeletesTheApp() {
        // the store is a privileged system app: the system grants it the permissions its manifest requests
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        CallerHost().install("org.sample.quicktorch", 10_604)
        val device = DeviceRun()
        val page = device.open("market://uninstall?keyWord=torch&packageName=org.sample.quicktorch", LocalAppsActivity::class.java)
        device.waitFor { "Delete" in device.texts(page) }
        device.tap(page, "Delete")
        // the system carries out the deletions the store asked for
        assertTrue(device.waitFor {
            shadowOf(app.packageManager).doPendingUninstallCallbacks()
            runCatching { app.packageManager.getPackageInfo("org.sample.quicktorch", 0) }.isFailure
        })
    }

    /** The voice assistant's uninstall link with a keyword and no app searches the apps for the keyword, as sent encoded. */
    @Test
    fun voiceAssistantUninstallLinkSearchesItsKeyword() {
        CallerHost().install("org.sample.pocketnotes", 10_603)
        val device = DeviceRun()
        for ((link, keyword) in listOf("market://uninstall?keyWord=Notes" to "Notes", "market://uninstall?keyWord=Notes%2B" to "Notes+")) {
            val page = device.open(link, LocalAppsActivity::class.java)
            val shown = device.waitFor { keyword in device.texts(page) }
            assertTrue(device.texts(page).toString(), shown)
        }
    }

    @Test
    fun firstRunPagesOpen() {
        val pages = mapOf(
            "provision" to ProvisionRecommendActivity::class.java,
            "ota" to OtaRecommendActivity::class.java,
            "xspace" to XSpaceRecommendActivity::class.java)
        for ((ref, page) in pages) {
            val intent = Intent("com.xiaomi.appuniverse.FirstRecommend").putExtra("ref", ref)
                .setClassName(app, JoinActivity::class.java.name)
            open(intent)
            // the page on screen loads its recommendations (the provision page first recreates
            // itself once its configuration is known)
            val shown = waitFor { ActivityMonitor.getCurrentActivity()?.takeIf { loadedUrl(it) != null } }!!
            assertEquals(ref, page, shown.javaClass)
            assertTrue(loadedUrl(shown), loadedUrl(shown)!!.contains("redirect?urlKey="))
            // the OTA page's own bottom buttons
            if (ref == "ota") assertTrue(texts(shown).toString(), texts(shown).containsAll(listOf("Skip", "Install all")))
        }
    }

    @Test
    fun coldStartFromHomeAsksForASplashAd() {
        // the first-recommend page has run once and turned itself off, as its script does
        PrefUtils.setBoolean("firstRecommend", false, PrefUtils.PrefFile.H5_STORAGE)

        // the home screen starts the store
        launchedFrom("com.miui.home")
        val answers = SplashAnswers()
        EventBusWrapper.register(answers)
        val home = Robolectric.buildActivity(MarketTabActivity::class.java, launcherIntent()).setup().get()
        waitUntil { answers.states.isNotEmpty() }
        EventBusWrapper.unregister(answers)
        assertEquals(listOf(SplashAdState.AD_ERROR), answers.states)
        val tabs = PageConfig.get().tabs.map { it.title }
        waitUntil { texts(home).containsAll(tabs) }
    }

    /** What the ad service answered, as the app posts it. */
    class SplashAnswers {
        val states: MutableList<SplashAdState> = java.util.Collections.synchronizedList(mutableListOf())

        @Subscribe
        fun onSplash(msg: SplashAdMsg) {
            states.add(msg.state)
        }
    }

    /** The system names [launcher] as the package that started the next activities. */
    private fun launchedFrom(launcher: String) {
        val uid = if (launcher == app.packageName) app.applicationInfo.uid else 10_123
        if (launcher != app.packageName) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = launcher
                applicationInfo = ApplicationInfo().apply { packageName = launcher; this.uid = uid }
            })
        }
        shadowOf(app.packageManager).setPackagesForUid(uid, launcher)
        val manager = Class.forName("android.app.IActivityManager")
        systemActivityManager.set(null, Proxy.newProxyInstance(manager.classLoader, arrayOf(manager)) { _, method, _ ->
            when (method.name) {
                "getLaunchedFromPackage" -> launcher
                "getLaunchedFromUid" -> uid
                else -> null
            }
        })
    }

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName(app, JoinActivity::class.java.name)

    private fun resolve(intent: Intent?): String? =
        intent?.component?.className ?: intent?.let { app.packageManager.resolveActivity(it, 0)?.activityInfo?.name }

    /** Starts the activity the intent names and follows the pages it hands on to, as JoinActivity does. */
    private fun open(first: Intent): Activity {
        var intent = first
        while (true) {
            val name = resolve(intent)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(name) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent.setComponent(ComponentName(app, name))).setup().get()
            settle()
            intent = shadowOf(activity).nextStartedActivity ?: return activity
        }
    }

    private fun loadedUrl(activity: Activity) = webViews(activity).firstNotNullOfOrNull { shadowOf(it).lastLoadedUrl }

    private fun texts(activity: Activity) = visibleTexts(activity.window.decorView)
}
