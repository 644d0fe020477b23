/*
 * Warms caches before playback for feed videos. For each component that has video info, it
 * downloads the first 512000 bytes of the video into an ExoPlayer cache under the app cache's
 * "video" folder, then asks Glide to preload the app icon and the cover image. Both public entry
 * points hand their loop to ThreadUtils.runInAsyncTask. Inside that task, items are handled one
 * after another, because CacheWriter.cache() blocks until its range is written. Every download
 * gets its cache from CacheManager.getOrCreateCache with the same directory.
 */
package com.xiaomi.appuniverse.business_ui.main.homeV2

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheWriter
import com.google.android.exoplayer2.util.Util
import com.belralin.playersdk.videoplayer.core.CacheManager
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.VideoFeedComponent
import com.xiaomi.appuniverse.common.component.componentbeans.VideoFeedInfo
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.util.GlideApp
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils
import java.io.File

object VideoPreloadManager {

    const val TAG = "VideoPreloadManager"

    /**
     * Recomputed on every read: it creates the app cache directory and its "video" child if they
     * are absent, so callers get a path that exists whenever mkdir succeeds.
     */
    val cacheDir: File
        /*get cache dir*/
        get() {
            val context = AppGlobals.getContext()
            val file = context.cacheDir
            file?.mkdirs()
            val videoCache = File(file, "video")
            if (!videoCache.exists()) {
                videoCache.mkdir()
            }
            return videoCache
        }

    /*pre load video*/
    fun preloadVideo(components: List<VideoFeedComponent>) {
        // The video, icon and cover of one component are processed in order, so a slow video
        // download delays the images and the components that follow.
        ThreadUtils.runInAsyncTask {
            components.forEach { componentBean ->
                componentBean.data?.videoInfo?.let inner@{ videoInfo ->
                    preloadVideoInfo(videoInfo)
                    preloadIcon(componentBean.data)
                    preloadCover(videoInfo)
                }
            }
        }
    }

    /*pre load video list*/
    fun preloadVideoUrlList(urlList: List<String>) {
        ThreadUtils.runInAsyncTask {
            // The reference resolves to the private String overload, so each URL is cached with no
            // icon or cover.
            urlList.forEach(VideoPreloadManager::preloadVideo)
        }
    }

    private fun preloadVideoInfo(videoInfo: VideoFeedInfo) {
        val videoUrl = videoInfo.videoUrl ?: return
        preloadVideo(videoUrl)
    }

    /*pre load icon*/
    private fun preloadIcon(data: AppInfoNative?) {
        data?.appInfo?.let {
            GlideApp.with(AppGlobals.getContext())
                    .load(ImageUtils.getIconUrl(it, data.thumbnail, data.host))
                    .preload()
        }
    }

    /*pre load cover*/
    private fun preloadCover(videoInfo: VideoFeedInfo) {
        videoInfo.image?.let {
            GlideApp.with(AppGlobals.getContext())
                    .load(it)
                    .preload()
        }
    }

    /*pre load video*/
    private fun preloadVideo(videoUrl: String) {
        val uri = Uri.parse(videoUrl)
        // Requests only bytes 0 to 511999, the first 512000 bytes, with no custom cache key.
        val dataSpec = DataSpec(uri, 0, 512000L, null)
        val fileDataSourceFactory = DefaultDataSourceFactory(AppGlobals.getContext(), Util.getUserAgent(AppGlobals.getContext(), "com.xiaomi.market"))
        val cache = CacheManager.getOrCreateCache(cacheDir)
        val cacheDataSourceFactory = CacheDataSourceFactory(cache, fileDataSourceFactory).createDataSource()

        preloadVideo(dataSpec, cacheDataSourceFactory, object : CacheWriter.ProgressListener {
            override fun onProgress(contentLength: Long, bytesCached: Long, newBytesCached: Long) {
                // Logs only once the range is complete. For example, 512000 of 512000 bytes gives
                // 100.0, while 511999 gives 99.9998, which toInt truncates to 99.
                val cachedPercentage = bytesCached * 100.0 / contentLength
                if (cachedPercentage.toInt() == 100) {
                    Log.i(TAG, "has preLoad video: $videoUrl")
                }
            }
        })
    }

    /*pre load video*/
    private fun preloadVideo(dataSpec: DataSpec, cacheDataSourceFactory: CacheDataSource, listener: CacheWriter.ProgressListener) {
        try {
            // Blocks the calling thread until the range is cached, copying through a 1048576-byte
            // buffer. Any exception is only printed, so the caller's loop goes on to the next URL.
            CacheWriter(cacheDataSourceFactory, dataSpec, ByteArray(1048576), listener).cache()
        } catch (ee: Exception) {
            ee.printStackTrace()
        }

    }
}
