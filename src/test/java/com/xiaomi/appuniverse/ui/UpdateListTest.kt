package com.xiaomi.appuniverse.ui

import android.app.Activity
import android.widget.TextView
import com.xiaomi.appuniverse.DeviceRun
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionDownloadView
import com.xiaomi.appuniverse.model.UpdateAppList
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * market://update with two catalogue apps installed at older versions: both are listed (the update
 * list in the store's priority order), one is updated through the system market's install service,
 * the other ignored; the ignored list and the update history show them.
 */
@RunWith(StoreServerTestRunner::class)
@Config(qualifiers = "h1500dp")
class UpdateListTest {

    private val device = DeviceRun()

    @Test
    fun updateListUpdatesOneIgnoresOneAndKeepsTheHistory() {
        UserAgreement.notifyUserAgree()
        device.installApp(NOTES, 400)
        device.installApp(TORCH, 20)
        device.installSystemMarket()
        device.wifi()

        val list = device.open("market://update", UpdateListActivity::class.java)
        assertTrue(device.waitFor { device.texts(list).containsAll(listOf("Other updates (2)", "Pocket Notes", "Quick Torch")) })
        // the update list takes the stand-in's priority order (the better-rated first)
        assertEquals(listOf(NOTES, TORCH), UpdateAppList.getInstance().updatePkgList)

        assertTrue(device.waitFor { button(list, "Pocket Notes").itemsTextViewText == "Update" })
        button(list, "Pocket Notes").performClick()
        assertTrue(device.waitFor(30) { device.context.packageManager.getPackageInfo(NOTES, 0).longVersionCode == 412L })

        views(row(list, "Quick Torch")).first { it.id == R.id.ignore_this }.performClick()
        assertTrue(device.waitFor { "Quick Torch" !in device.texts(list) })

        assertTrue(opened(list, "Show ignored updates").let { device.waitFor { "Quick Torch" in device.texts(it) } })
        val history = opened(list, "Show update history")
        assertTrue(device.waitFor { "Pocket Notes" in device.texts(history) } && "Refresh" !in device.texts(history))
    }

    /** The row of the app named name (not one listing it among related apps). */
    private fun row(list: Activity, name: String) = views(list.window.decorView)
        .filterIsInstance<UpdateAppItem>().first { it.findViewById<TextView>(R.id.name).text == name }

    /** The row's action button, whose label is drawn, not held in a TextView. */
    private fun button(list: Activity, name: String) =
        row(list, name).findViewById<ActionContainer>(R.id.download_progress_btn).getItemAction() as ActionDownloadView

    /** The page a tap on the text opens. */
    private fun opened(list: Activity, text: String): Activity {
        device.tap(list, text)
        return device.start(shadowOf(list).nextStartedActivity)
    }

    private companion object {
        const val NOTES = "org.sample.pocketnotes"
        const val TORCH = "org.sample.quicktorch"
    }
}
