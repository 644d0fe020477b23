package com.xiaomi.appuniverse.business_ui.settings

import android.os.Looper
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.business_ui.settings.function.FunctionSettingsFragmentActivity
import com.xiaomi.appuniverse.visibleTexts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A settings screen built on the MIUI preference and action-bar stand-ins opens with its entries. */
@RunWith(StoreServerTestRunner::class)
class FunctionSettingsScreenTest {

    @Test
    fun functionSettingsShowTheirPreferences() {
        val activity = Robolectric.buildActivity(FunctionSettingsFragmentActivity::class.java).setup().get()
        // Ten 200 ms steps give the main looper two seconds to build the preference list before
        // its texts are read.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
        val texts = visibleTexts(activity.window.decorView)
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.pref_title_function_setting)))
        // The count rules out a page that shows only its title and one other text.
        assertTrue(texts.toString(), texts.size > 2)
    }
}
