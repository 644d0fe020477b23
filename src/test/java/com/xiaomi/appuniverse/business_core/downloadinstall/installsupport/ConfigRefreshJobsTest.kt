package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.SystemRuns
import com.xiaomi.appuniverse.data.WebResourceManager
import com.xiaomi.appuniverse.model.CachedConnection
import com.xiaomi.appuniverse.model.CachedKey
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfig
import com.xiaomi.appuniverse.model.RequestInfo
import com.xiaomi.appuniverse.service.CloudConfigSyncService
import com.xiaomi.appuniverse.service.CommonMarketService
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.UserAgreement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Config refresh: the self-update round's cache job (20100) stores the download and
 * app-info caches, its video job (20200) the operated home items with their posters queued for
 * download; the installer service stores the install-guard config; the web-resource check stores
 * the client config.
 */
@RunWith(StoreServerTestRunner::class)
class ConfigRefreshJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Plays the system's part: runJob cancels the pending job and calls onStartJob on a newly
     * built service, and waitFor idles the main looper and starts the services the app started.
     */
    private val system = SystemRuns()

    @Test
    fun cacheVideoAndInstallGuardJobsStoreTheirConfig() {
        UserAgreement.notifyUserAgree()
        // as SelfUpdateService.startCheckAndUpdate: the cloud config first, then both jobs, forced
        CloudConfigSyncService.sync()
        system.waitFor { CloudConfig.get().imageHostConfig != null }
        CommonMarketService.schedule(true)
        // schedule(true) only queues the jobs, and runJob throws for an id that is not pending, so
        // the test waits until JobScheduler holds both.
        system.waitFor { system.pendingJobIds().containsAll(listOf(CACHE_JOB, VIDEO_JOB)) }
        system.runJob(CACHE_JOB)
        system.runJob(VIDEO_JOB)
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Two download requests, one for each operated video item's poster, and a cached download
        // answer for each of the two app ids.
        system.waitFor { downloads.requestCount == 2 && cachedDownload("1001") != null && cachedDownload("1002") != null }
        assertEquals("org.sample.quicktorch-30.apk", JSONObject(cachedDownload("1002")!!).getString("apk"))
        assertNotNull(CachedConnection.getCached(CachedKey.APPINFO, "org.sample.pocketnotes"))
        val items = JSONObject(PrefUtils.getString("cms_video", "")).getJSONArray("list").getJSONObject(0)
            .getJSONObject("data").getJSONArray("videoList")
        assertEquals(listOf("org.sample.rivervideo", "org.sample.game.harborracer"),
            (0 until items.length()).map { items.getJSONObject(it).getString("packageName") })
        val base = System.getProperty("appuniverse.store.base")
        assertEquals(listOf("$base/img/shot_org.sample.rivervideo_1.png", "$base/img/shot_org.sample.game.harborracer_1.png"),
            (0 until downloads.requestCount).map { shadowOf(downloads.getRequest(it.toLong())).uri.toString() })

        // the same job run again unforced within its check interval fetches nothing
        val checked = PrefUtils.getLong("last_check_download_cache_time")
        // Runs the job unforced, which leaves it pending again, so the test waits for that before
        // running it.
        CommonMarketService.executeJob(CACHE_JOB)
        system.waitFor { CACHE_JOB in system.pendingJobIds() }
        system.runJob(CACHE_JOB)
        // A fixed sleep instead of waitFor: the expected outcome is that nothing changes, so there
        // is no condition to poll.
        Thread.sleep(2_000)
        assertEquals(checked, PrefUtils.getLong("last_check_download_cache_time"))

        // startService only records the start; waitFor's runStartedServices creates
        // MarketInstallerService and hands it this intent.
        app.startService(Intent(app, MarketInstallerService::class.java))
        system.waitFor { DatabaseCache.CACHE.getCallerAppInfo("org.sample.lanternreader", "") != null }
        val courier = DatabaseCache.CACHE.getCallerAppInfo("org.sample.filecourier", "")!!
        // File Courier's stored counts are 2 white and 1 black, and Coin Ledger gets no entry at
        // all.
        assertEquals(listOf(2, 1), listOf(courier.whiteCount, courier.blackCount))
        assertNull(DatabaseCache.CACHE.getCallerAppInfo("org.sample.coinledger", ""))

        // the client config the next start reads takes the store's reverse-ad page switch
        WebResourceManager.getManager().forceCheckAndUpdateWebResource()
        system.waitFor { WebResourceManager.getManager().newClientConfig.useNewReverseAdPage }
        // on this development build a config's "dev-" key stands over the plain one
        File(app.filesDir, WebResourceManager.CLIENT_CONFIG_NAME)
            .writeText("""{"versionCode":2,"useNewReverseAdPage":false,"dev-useNewReverseAdPage":true}""")
        assertTrue(WebResourceManager.getManager().newClientConfig.useNewReverseAdPage)
    }

    /**
     * Looks up the cache under the key DOWNLOAD_URL + "/" + appId, for example ".../1002", and
     * yields null until that answer is stored.
     */
    private fun cachedDownload(appId: String) =
        CachedConnection.getCached(CachedKey.DOWNLOAD, RequestInfo(Constants.DOWNLOAD_URL + "/" + appId))?.response

    private companion object {
        /**
         * The JobScheduler ids of the two jobs, as pendingJobIds reports them and runJob takes
         * them.
         */
        const val CACHE_JOB = 20100
        const val VIDEO_JOB = 20200
    }
}
