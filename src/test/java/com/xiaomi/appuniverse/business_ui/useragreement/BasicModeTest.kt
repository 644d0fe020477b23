/*
 * Walks the consent flow from a launcher start with closed-beta registration set. The consent
 * dialog's negative button opens the reject dialog, whose neutral button starts
 * BasicModeAgreementActivity, and that page's cancel button starts the home page in basic mode.
 * nextStarted and open replay each started intent as a built activity, and idle advances the main
 * looper with short real sleeps between the steps.
 */
package com.xiaomi.appuniverse.business_ui.useragreement

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.business_ui.useragreement.basicmode.BasicModeAgreementActivity
import com.xiaomi.appuniverse.launcherIntent
import com.xiaomi.appuniverse.ui.ClosedBetaRegistrationHelper
import com.xiaomi.appuniverse.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Basic mode: Disagree on the consent dialog shows the reject dialog, its "Basic mode" opens the
 * basic-mode page, and browsing in basic mode opens the store without consent.
 */
@RunWith(StoreServerTestRunner::class)
class BasicModeTest {

    @Test
    fun disagreeThenBrowseInBasicMode() {
        ClosedBetaRegistrationHelper.setRegistered(true)
        val intent = launcherIntent()
        Robolectric.buildActivity(MarketTabActivity::class.java, intent).setup()
        // Lets the consent dialog show before getLatestDialog reads it.
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_negative).performClick()
        // The latest dialog is now the reject dialog that the negative click opened.
        val reject = ShadowDialog.getLatestDialog()
        reject.findViewById<View>(R.id.tv_neutral).performClick()

        val basicMode = open(nextStarted())
        assertEquals(BasicModeAgreementActivity::class.java, basicMode.javaClass)
        basicMode.findViewById<View>(R.id.basic_mode_cancel).performClick()

        val home = open(nextStarted())
        // The flag is checked only after the page started by cancel has been built.
        assertTrue(MarketApp.inBasicMode)
        repeat(40) {
            // Returning here ends the test as passed; after 40 idles without "Popular", the error
            // below lists what the page shows.
            if ("Popular" in visibleTexts(home.window.decorView)) return
            idle()
        }
        throw AssertionError("basic mode home shows ${visibleTexts(home.window.decorView)}")
    }

    private fun nextStarted(): Intent {
        repeat(20) {
            // Reading nextStartedActivity removes the intent from the shadow; if it is null, the
            // loop idles and retries, up to 20 times.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { return it }
            idle()
        }
        throw AssertionError("no page opened")
    }

    /** Creates the activity an intent names, as the system does for a started activity. */
    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }

    private fun idle() {
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            // Each call gives one second of looper time and 200 ms of real time, so background
            // threads can progress between steps.
            Thread.sleep(50)
        }
    }
}
