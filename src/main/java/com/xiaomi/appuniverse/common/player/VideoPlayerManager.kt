/*
 * Keeps one video player view app-wide, attaching it to whichever container play() receives and
 * destroying the previous view first. Pausing records the playback position in an LRU cache keyed
 * by the URL's last path segment, and getCacheProgress hands that position back once so the same
 * video can resume later. The URL-taking methods act only when the URL matches the metadata from
 * the last play() call and a player view still exists.
 */
package com.xiaomi.appuniverse.common.player

import android.graphics.Color
import android.net.Uri
import android.util.LruCache
import android.view.ViewGroup
import com.belralin.playersdk.videoplayer.core.MediaMetadata
import com.belralin.playersdk.videoplayer.core.playerview.PlayerViewImpl
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.util.Log
import java.lang.ref.WeakReference

class VideoPlayerManager private constructor() {
    companion object {
        private val TAG = VideoPlayerManager::class.java.simpleName

        @JvmStatic
        val instance: VideoPlayerManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            VideoPlayerManager()
        }

        @JvmName("instanceOf")
        fun getInstance(): VideoPlayerManager = instance
    }

    /**
     * This field is not cleared on release, which is why isCurrentVideo also requires playerView
     * to be non-null.
     */
    private var currentPlayParam: MediaMetadata? = null

    private var playerView: PlayerViewImpl? = null
    private var originParent: ViewGroup? = null
    /**
     * Holds at most 100 positions; storing a new key beyond that evicts the least recently used
     * entry.
     */
    private val lastPositionCache = LruCache<String, Long>(100)

    /**
     * The key is the last path segment, e.g. .../videos/abc.mp4 gives abc.mp4. A URL with no path
     * gives null, which LruCache rejects as a key, so every caller wraps its use in try/catch.
     */
    private fun getVideoMd5ByUrl(url: String?): String? {
        return Uri.parse(url).lastPathSegment
    }

    /**
     * Nothing is stored when there is no player, because the put runs only inside playerView?.let.
     */
    private fun savePlayerPosition(saveProgress: Boolean = true) {
        if (!saveProgress) return
        val position: Long = playerView?.currentPosition ?: 0
        playerView?.let {
            try {
                lastPositionCache.put(getVideoMd5ByUrl(playerView!!.videoUrl), position)
                Log.i(
                    TAG, "savePlayerPosition -->" +
                            playerView?.title + " --> " + position + "  put --> " +
                            getVideoMd5ByUrl(playerView?.videoUrl)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Notifies the CompositeVideoLayout that holds the player, falling back to originParent; does
     * nothing if neither is one.
     */
    fun complete() {
        Log.i(TAG, "complete...")
        if (playerView?.parent != null && playerView?.parent is CompositeVideoLayout) {
            (playerView?.parent as CompositeVideoLayout).playCallback?.onComplete()
        } else if (originParent != null && originParent is CompositeVideoLayout) {
            (originParent as CompositeVideoLayout).playCallback?.onComplete()
        }
    }

    /**
     * Reading also removes the entry, so a saved position is returned once and a second call for
     * the same URL gives 0. An empty or unkeyable URL also gives 0.
     */
    fun getCacheProgress(videoUrl: String?): Long {
        if (videoUrl.isNullOrEmpty()) {
            return 0
        }

        return try {
            val position = lastPositionCache[getVideoMd5ByUrl(videoUrl)]
            if (position != null) {
                lastPositionCache.remove(getVideoMd5ByUrl(videoUrl))
                Log.i(
                    TAG,
                    "getCacheProgress --> " + videoName + "  " + position + "  --> remove --> + " + getVideoMd5ByUrl(
                        videoUrl
                    )
                )
                position
            } else {
                Log.i(
                    TAG,
                    "getCacheProgress --> " + videoName + "  " + 0 + "  --> remove --> + " + getVideoMd5ByUrl(
                        videoUrl
                    )
                )
                0
            }

        } catch (e: Exception) {
            0
        }

    }

    val currentPosition: Long
        get() = if (playerView != null) playerView!!.currentPosition else 0

    val duration: Long
        get() = if (playerView != null) playerView!!.duration else 0

    /**
     * E.g. 30000 of 120000 ms gives 25. With no player both values are 0, the division yields NaN,
     * and toInt turns it into 0.
     */
    val playProgress: Int
        get() = (currentPosition.toDouble() / duration * 100).toInt()

    fun isCurrentVideo(url: String?): Boolean {
        return playerView != null && !url.isNullOrBlank() && url == currentPlayParam?.url
    }

    var currentVideoFeed: PlayerViewForVideoFeed? = null

    var videoName: String? = null

    fun isCurrentVideoPlaying(url: String?): Boolean {
        if (isCurrentVideo(url)) {
            return playerView!!.isPlaying()
        }
        return false
    }

    /**
     * Pauses whatever video is playing, saving its position unless savaProgress is false.
     */
    fun pauseCurrentVideo(savaProgress: Boolean = true) {
        if (playerView != null && playerView!!.isPlaying()) {
            savePlayerPosition(savaProgress)
            playerView?.onPause()
            Log.i(TAG, "pauseCurrentVideo ")
        }
    }

    /**
     * This variant acts only if url is the current video and it is playing, and it always saves
     * progress.
     */
    fun pauseCurrentVideo(url: String?) {
        if (isCurrentVideoPlaying(url)) {
            savePlayerPosition()
            playerView?.onPause()
            Log.i(TAG, "pauseCurrentVideo... " + playerView?.title + " " + url)
        }
    }


    fun play(
        currentPlayParam: MediaMetadata?,
        parent: ViewGroup,
        playerViewImpl: PlayerViewImpl = PlayerViewImpl(
            AppGlobals.getContext()
        )
    ) {
        videoName = currentPlayParam?.description?.toString();
        // The old player is paused first so its position gets cached, and only then removed from
        // its parent and destroyed.
        if (playerView != null) {
            pauseCurrentVideo()
            releaseCurrentPlayer()
        }
        this.currentPlayParam = currentPlayParam

        playerView = playerViewImpl
        playerView?.setBackgroundColor(Color.BLACK)
        parent.addView(playerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        playerView?.play(currentPlayParam)
    }

    /**
     * With no player view this still resets the state, fires onReleasePlayer and clears the feed's
     * hasLoadPlayer flag.
     */
    fun releaseCurrentPlayer() {
        if (playerView != null) {
            val parent = playerView!!.parent
            if (parent != null) {
                (parent as ViewGroup).removeView(playerView)
            }
            val start = System.currentTimeMillis()
            playerView!!.destroy()
            Log.i(
                TAG,
                "Frame Time:  releaseCurrentPlayer  " + playerView?.title + " time -->  " + (System.currentTimeMillis() - start)
            )
        }
        playerView = null
        originParent = null
        videoName = null
        onReleasePlayer?.invoke()
        currentVideoFeed?.hasLoadPlayer = false

    }

    var onReleasePlayer: (() -> Unit)? = null

    fun releaseCurrentPlayer(url: String?) {
        if (isCurrentVideo(url)) {
            Log.i(TAG, "releaseCurrentPlayer --> " + playerView!!.title + "  " + url)
            releaseCurrentPlayer()
        }
    }

    /**
     * Returns true only when a player exists that is not playing; it returns false when there is
     * no player or the player is already playing.
     */
    fun resumeCurrentVideo(): Boolean {
        if (playerView?.let { !it.isPlaying() } == true) {
            playerView!!.onResume()
            return true
        }
        return false
    }

    /**
     * The position is cached even when the URL is not the current video, so the next
     * getCacheProgress for that URL returns it once.
     */
    fun seekTo(videoUrl: String?, curPos: Long) {
        if (isCurrentVideo(videoUrl)) {
            if (playerView != null) {
                playerView!!.seekTo(curPos)
            }
            Log.i(TAG, "seekTo:$curPos")
        }
        try {
            lastPositionCache.put(getVideoMd5ByUrl(videoUrl), curPos)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    var lastPlayerParamRef: WeakReference<MediaMetadata>? = null

    fun setSoundEnable(soundEnable: Boolean) {
        playerView?.setSoundEnable(soundEnable)
    }
}
