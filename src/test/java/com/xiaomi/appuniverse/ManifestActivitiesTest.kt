package com.xiaomi.appuniverse

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.AppScreenshotsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Every activity of the manifest opens from the intent its callers give: its theme, layout and
 * views let it show (or finish, when the intent names nothing to show) with no crash.
 */
@RunWith(StoreServerTestRunner::class)
class ManifestActivitiesTest {

    @Test
    @Suppress("UNCHECKED_CAST")
    fun everyActivityOpens() {
        val manifest = File("src/main/AndroidManifest.xml").readText()
        val names = Regex("<activity\\s+android:name=\"([^\"]+)\"").findAll(manifest).map { it.groupValues[1] }.toList()
        val failures = ArrayList<String>()
        for (name in names) {
            val type = Class.forName("com.xiaomi.appuniverse$name")
            try {
                val intent = Intent().setClassName("com.xiaomi.appuniverse", type.name)
                EXTRAS[name]?.invoke(intent)
                Robolectric.buildActivity(type as Class<Activity>, intent).setup()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            } catch (e: Throwable) {
                val cause = generateSequence(e) { it.cause }.last()
                failures += "$name: $cause at ${cause.stackTrace.firstOrNull { it.className.startsWith("com.xiaomi") }}"
            }
        }
        assertEquals(failures.joinToString("\n"), 0, failures.size)
    }

    /** The screenshot viewer started with no screenshots to show finishes once created (the system then neither starts nor resumes it). */
    @Test
    fun screenshotsPageWithoutScreenshotsFinishes() {
        val intent = Intent().setClassName("com.xiaomi.appuniverse", AppScreenshotsActivity::class.java.name)
        assertTrue(Robolectric.buildActivity(AppScreenshotsActivity::class.java, intent).create().get().isFinishing)
    }

    private companion object {
        /** The extras that every caller of these pages gives. */
        val EXTRAS = mapOf<String, (Intent) -> Unit>(
            ".ui.AppScreenshotsActivity" to { it.putStringArrayListExtra("screenshot", arrayListOf(System.getProperty("appuniverse.store.base") + "/shot.png")) },
            ".ui.RecommendationGridListActivity" to { it.putExtra("subjectId", "1") },
            // the reviews page gets the app's detail from the detail page
            ".business_ui.detail.AppReviewsActivity" to {
                val detail = Moshi.Builder().build().adapter(AppDetailV3::class.java).fromJson("{\"appInfo\": {\"appId\": 1004, \"packageName\": \"org.sample.lanternreader\", \"displayName\": \"Paper Lantern Reader\"}}")
                it.putExtra("pageType", "reviewList").putExtra("app_detail", detail)
            },
            // JoinActivity hands the mini card its detailmini link
            ".ui.minicard.DetailMiniCardActivity" to { it.data = Uri.parse("miappuniverse://detailmini?id=org.sample.pocketnotes") },
            ".ui.DownloadHistoryActivity" to { it.putExtra("pageRef", "notification") },
            // the app whose install met a signature mismatch is known to the app
            ".ui.SignatureCheckActivity" to {
                AppInfo.cache(AppInfo.getTemp("1").apply { packageName = "org.sample.app"; displayName = "Sample" })
                it.putExtra("appId", "1")
            },
        )
    }
}
