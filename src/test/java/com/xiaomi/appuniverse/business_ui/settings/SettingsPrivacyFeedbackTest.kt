package com.xiaomi.appuniverse.business_ui.settings

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.business_ui.feedback.DgTaskManager
import com.xiaomi.appuniverse.business_ui.feedback.FeedbackActivity
import com.xiaomi.appuniverse.business_ui.feedback.FeedbackFragment
import com.xiaomi.appuniverse.business_ui.feedback.IDiagnosticTask
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.business_ui.settings.function.FunctionSettingsFragmentActivity
import com.xiaomi.appuniverse.business_ui.settings.permission.PermissionSettingsFragmentActivity
import com.xiaomi.appuniverse.business_ui.settings.privacy.PrivacySettingsFragmentActivity
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.webview.WebEvent
import com.xiaomi.appuniverse.settle
import com.xiaomi.appuniverse.ui.ClosedBetaRegistrationHelper
import com.xiaomi.appuniverse.ui.CommonWebActivity
import com.xiaomi.appuniverse.ui.MarketPreferenceActivity
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.views
import com.xiaomi.appuniverse.visibleTexts
import com.xiaomi.appuniverse.waitFor
import com.xiaomi.appuniverse.waitUntil
import com.xiaomi.appuniverse.webViews
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.lang.reflect.Proxy

/**
 * Settings, privacy and feedback as the user works them: switches read back by the app's own
 * readers, consent withdrawn from the privacy settings, a changed policy prompted on the home
 * page, and the network diagnostics run against the store stand-in, which takes their report.
 */
@RunWith(StoreServerTestRunner::class)
@Config(qualifiers = "h1600dp")
class SettingsPrivacyFeedbackTest {

    /**
     * The Robolectric application, used here for strings and system services.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun agree() {
        UserAgreement.notifyUserAgree()
    }

    @Test
    fun switchesAreReadBackByTheApp() {
        // Deleting the package after install is on by default, and one tap on its row turns it
        // off.
        assertTrue(SettingsUtils.shouldDeleteInstalledPackage())
        tap(Robolectric.buildActivity(MarketPreferenceActivity::class.java).setup().get(), "Delete package after install")
        assertFalse(SettingsUtils.shouldDeleteInstalledPackage())

        // The benefits reader reports false before the tap and true after it.
        assertFalse(SettingsUtils.needBlockWelfare())
        tap(Robolectric.buildActivity(FunctionSettingsFragmentActivity::class.java).setup().get(), "Show benefits and activities")
        assertTrue(SettingsUtils.needBlockWelfare())
    }

    @Test
    fun permissionRowsReportTheirOwnClicks() {
        // the host has no analytics service: a tracker here keeps the click events the rows send
        val clicks = mutableListOf<String>()
        val field = AnalyticsUtils::class.java.getDeclaredField("tracker").apply { isAccessible = true }
        // The original tracker is kept so the finally block can restore it, and its class's first
        // interface becomes the proxy's type.
        val saved = field.get(null)
        field.set(null, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(saved.javaClass.interfaces[0])) { _, method, args ->
            args.orEmpty().filterIsInstance<String>().filter { it.startsWith("{") }.map { JSONObject(it) }
                .filter { it.optString("e") == "COUNT_ONLY_CLICK" }.forEach { clicks += it.getString("ref") }
            // Every call's String arguments that start with a brace are parsed as JSON, and each
            // COUNT_ONLY_CLICK event adds its ref. String-returning methods get an empty string
            // back; other methods get null.
            if (method.returnType == String::class.java) "" else null
        })
        try {
            val settings = Robolectric.buildActivity(MarketPreferenceActivity::class.java).setup().get()
            tap(settings, app.getString(R.string.pref_title_permission_setting))
            // The permission page is built from the intent that the settings row click started.
            val permissions = Robolectric.buildActivity(PermissionSettingsFragmentActivity::class.java,
                shadowOf(settings).nextStartedActivity).setup().get()
            tap(permissions, "Read installed apps")
        } finally {
            field.set(null, saved)
        }
        // Exactly two clicks are expected: the settings row's click, then the permission row's
        // click, in that order.
        assertEquals(listOf("settings_permission_settings", "settings_get_installed_app_permission_settings"), clicks)
    }

    @Test
    fun consentIsWithdrawnFromPrivacySettings() {
        val settings = Robolectric.buildActivity(PrivacySettingsFragmentActivity::class.java).setup().get()
        tap(settings, "Withdraw consent")
        val intent = shadowOf(settings).nextStartedActivity
        val page = Robolectric.buildActivity(CommonWebActivity::class.java, intent).setup().get()
        // Polls the page's WebViews for a JavaScript interface named market; the !! fails if none
        // appears.
        val market = waitFor { webViews(page).firstNotNullOfOrNull { shadowOf(it).getJavascriptInterface("market") } }!! as WebEvent

        // the withdraw page confirms: the app clears its data
        assertTrue(market.clearUserLocalData())
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        waitUntil { shadowOf(manager).isApplicationUserDataCleared }
    }

    @Test
    fun changedPrivacyPolicyIsPromptedOnHome() {
        ClosedBetaRegistrationHelper.setRegistered(true)
        // the user agreed to version 2; the stand-in's policy is version 3
        PrefUtils.setInt("pref_privacy_version", 2)
        Robolectric.buildActivity(MarketTabActivity::class.java).setup()
        // Polls the shown dialogs for one that holds the declaration text view.
        val prompt = waitFor { ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && it.findViewById<View>(R.id.tv_declare) != null } }!!
        assertTrue(visibleTexts(prompt.window!!.decorView).any { it.startsWith("The privacy policy changed") })
        assertTrue("Agree" in visibleTexts(prompt.window!!.decorView))

        prompt.findViewById<View>(R.id.tv_positive).performClick()
        // Agreeing stores the newer policy version, replacing the stored 2 with 3.
        assertEquals(3, PrefUtils.getInt("pref_privacy_version", -1))
    }

    @Test
    fun networkDiagnosticsRun() {
        // The old report is deleted first, so the wait below only passes for a report written by
        // this run.
        val report = File("target/store-uploads/network_diagnostics.log").apply { delete() }
        // the pre-check before feedback probes the network and goes on to the feedback page
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // The first feedback page, started without the network error extra, must end on
        // FeedbackFragment.
        waitUntil { feedback.supportFragmentManager.fragments.any { it is FeedbackFragment } }

        val diagnose = Robolectric.buildActivity(FeedbackActivity::class.java,
            Intent(app, FeedbackActivity::class.java).putExtra(FeedbackActivity.EXTRA_KEY_NETWORK_ERROR, true)).setup().get()
        diagnose.findViewById<View>(R.id.diagnostics_button).performClick()
        settle(5)
        // Both the task list read here and the restart below go through the instance getInstance
        // returns.
        val tasks = DgTaskManager.getInstance()
        val button = diagnose.findViewById<View>(R.id.diagnostics_button)
        // Waits until the last task is neither READY nor RUNNING and the button is enabled again.
        waitUntil { tasks.tasks.last().status() !in listOf(IDiagnosticTask.TaskStatus.READY, IDiagnosticTask.TaskStatus.RUNNING) && button.isEnabled }
        println("diagnostics: ${visibleTexts(diagnose.window.decorView)}")
        // the connectivity probe reached the stand-in's host
        assertEquals(IDiagnosticTask.TaskStatus.SUCCESS, tasks.tasks[0].status())
        // the finished report reached the stand-in, with the stand-in's answer to its API probe
        waitUntil { report.isFile }
        assertEquals(200, JSONObject(report.readText()).getJSONObject("ApiResponse").getJSONObject("api").getInt("code"))

        // starting the finished manager again (its start is package-private) keeps its result
        DgTaskManager::class.java.getDeclaredMethod("startHeavyWork").apply { isAccessible = true }.invoke(tasks)
        // After startHeavyWork is called on the finished manager, the first task still reports
        // SUCCESS.
        assertEquals(IDiagnosticTask.TaskStatus.SUCCESS, tasks.tasks[0].status())
    }

    /** Taps the settings row that shows the title. */
    private fun tap(activity: Activity, title: String) {
        // Matches the title exactly, and the !! fails when no such text appears.
        val label = waitFor { views(activity.window.decorView).firstOrNull { it is TextView && it.text.toString() == title } }!!
        var row: View = label
        while (row.parent !is RecyclerView) {
            // Climbs until the direct child of a RecyclerView, which is the row; a label outside
            // any RecyclerView ends the climb in a cast error.
            row = row.parent as View
        }
        row.performClick()
        settle(5)
    }
}
