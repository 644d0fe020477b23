package com.xiaomi.appuniverse.business_ui.main

import android.app.Activity
import android.os.Looper
import android.view.View
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.business_ui.main.recommend.RecommendFloatWebActivity
import com.xiaomi.appuniverse.common.webview.WebEvent
import com.xiaomi.appuniverse.launcherIntent
import com.xiaomi.appuniverse.model.PageConfig
import com.xiaomi.appuniverse.stubs.server.StoreServer
import com.xiaomi.appuniverse.ui.ClosedBetaRegistrationHelper
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.visibleTexts
import com.xiaomi.appuniverse.webViews
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Start: the launcher opens MarketTabActivity, the user agrees to the consent dialog, the bottom
 * tabs of the page configuration show, once registered for the closed beta the home feed lists
 * the catalogue's apps, and the store's first-use recommendations open over the home.
 */
@RunWith(StoreServerTestRunner::class)
class MarketStartTest {

    @Test
    fun startAgreeAndSeeHomeFeed() {
        ClosedBetaRegistrationHelper.setRegistered(true)
        val intent = launcherIntent()
        val home = Robolectric.buildActivity(MarketTabActivity::class.java, intent).setup().get()
        idle(2)

        assertFalse(UserAgreement.allowConnectNetwork())
        val consent = ShadowDialog.getLatestDialog()
        assertTrue(consent.isShowing)
        consent.findViewById<View>(R.id.tv_positive).performClick()
        assertFalse(consent.isShowing)
        assertTrue(UserAgreement.allowConnectNetwork())

        val tabTitles = PageConfig.get().tabs.map { it.title }
        waitFor { texts(it).containsAll(tabTitles) }

        val topApp = bestRatedListedApp()
        waitFor { texts(it).contains(topApp) }

        // over the home, the store has opened its first-use recommendations on its web host: the
        // page reads the server's list through its bridge
        val recommended = shadowOf(home).nextStartedActivity
        assertEquals(RecommendFloatWebActivity::class.java.name, recommended?.component?.className)
        Robolectric.buildActivity(RecommendFloatWebActivity::class.java, recommended).setup()
        val bridge = waitFor { bridge(it) != null }.let(::bridge)!!
        assertTrue(bridge.firstRecommendInfo.contains(topApp))
    }

    private fun idle(seconds: Int) {
        repeat(seconds * 4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }
    }

    /** Idles the main looper until the current activity's screen meets the condition, up to 10 s. */
    private fun waitFor(condition: (Activity) -> Boolean): Activity {
        repeat(40) {
            val activity = ActivityMonitor.getCurrentActivity()
            if (activity != null && condition(activity)) return activity
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(50)
        }
        val activity = ActivityMonitor.getCurrentActivity()
        throw AssertionError("screen never met the condition; shows ${activity?.let(::texts)}")
    }

    private fun texts(activity: Activity) = visibleTexts(activity.window.decorView)

    private fun bridge(activity: Activity) = webViews(activity)
        .firstNotNullOfOrNull { shadowOf(it).getJavascriptInterface("market") as WebEvent? }

    /** The home feed opens with the catalogue's listed apps by rating (then downloads): the first of them. */
    private fun bestRatedListedApp(): String {
        val json = StoreServer::class.java.getResourceAsStream("catalogue.json")!!.bufferedReader().readText()
        val apps = JSONObject(json).getJSONArray("apps")
        return (0 until apps.length()).map { apps.getJSONObject(it) }
            .filter { it.optBoolean("listed", true) }
            .maxWithOrNull(compareBy({ it.getDouble("rating") }, { it.getLong("downloads") }))!!
            .getString("displayName")
    }
}
