package com.xiaomi.appuniverse.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.visibleTexts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * A market://details link sent to JoinActivity ends on that app's detail page, whose header shows
 * the name, rating, downloads and category the store's catalogue holds for the package.
 */
@RunWith(StoreServerTestRunner::class)
class JoinActivityDetailsLinkTest {

    @Test
    fun detailsLinkOpensTheAppDetailPage() {
        // The router sends nothing on before the user agreement is accepted.
        UserAgreement.notifyUserAgree()

        var intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.sample.pocketnotes"))
            .setClassName("com.xiaomi.appuniverse", JoinActivity::class.java.name)
        var activity: Activity
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            val shown = activity
            val next = waitFor {
                shadowOf(shown).nextStartedActivity
                    ?: Intent().takeIf { visibleTexts(shown.window.decorView).containsAll(HEADER) }
            }
            intent = next?.takeIf { it.component != null } ?: break
        }

        val texts = visibleTexts(activity.window.decorView)
        println("detail page ${activity.javaClass.name}: $texts")
        assertTrue(texts.toString(), texts.containsAll(HEADER))
    }

    private companion object {
        // org.sample.pocketnotes in the catalogue: name, rating 4.6, 2,150,000 downloads, category
        val HEADER = listOf("Pocket Notes", "4.6 points", "215×10K downloads", "Tools")
    }

    private fun <T> waitFor(condition: () -> T?): T? {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(100) {
            looper.idleFor(Duration.ofMillis(100))
            condition()?.let { return it }
            Thread.sleep(100)
        }
        return null
    }
}
