/*
 * A FrameLayout that inflates its own video layout and turns its videoData into a playback
 * request. playVideo builds MediaMetadata from the video URL, the cached progress and the mute
 * state, then passes it to the shared VideoPlayerManager together with this layout and the given
 * player view.
 */
package com.xiaomi.appuniverse.common.player

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout

import com.belralin.playersdk.videoplayer.core.MediaMetadata
import com.belralin.playersdk.videoplayer.core.playerview.PlayerViewImpl
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.util.MarketUtils

class CompositeVideoLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var mRootView: ViewGroup
    var videoData: AppVideoInfoWithCover? = null
    var playCallback: PlayCallback? = null

    init {
        mRootView = initView()
    }

    private fun initView(): ViewGroup {
        return LayoutInflater.from(context).inflate(R.layout.composite_video_layout, this, true) as ViewGroup
    }

    /**
     * Does nothing when videoData is null or its URL is empty. A debug loop count of 0 or less, or
     * one at Int.MAX_VALUE or above, becomes Int.MAX_VALUE; a count of 3 stays 3. Autoplay is on
     * only when the global mute state is off. The optional player object travels along as the
     * metadata tag.
     */
    fun playVideo(videoName: String?, playerView: PlayerViewImpl, player: Any? = null) {
        videoData?.also {
            if (!TextUtils.isEmpty(it.videoUrl)) {
                VideoPlayerManager.getInstance().videoName = videoName

                val cacheProgress = VideoPlayerManager.getInstance().getCacheProgress(it.videoUrl)

                val mediaType = if (MarketUtils.DEBUG_VIDEO_PLAY_LOOP_COUNT <= 0 || MarketUtils.DEBUG_VIDEO_PLAY_LOOP_COUNT >= Int.MAX_VALUE) {
                    Int.MAX_VALUE.toLong()
                } else {
                    MarketUtils.DEBUG_VIDEO_PLAY_LOOP_COUNT
                }
                val metadata = MediaMetadata.Builder(it.videoUrl).apply {
                    setTitle(it.coverUrl)
                    setDescription(videoName as CharSequence?)
                    setDuration(cacheProgress)
                    setAutoPlay(MuteStateManager.getMuteState().not())
                    setLooping(true)
                    setTag(player)
                    setMediaType(mediaType.toInt())
                }.build()

                VideoPlayerManager.getInstance().play(metadata, this, playerView)
            }
        }
    }

    /**
     * No-op implementation, so callers override only the callbacks they need.
     */
    class PlayCallBackAdapter : PlayCallback {
        override fun onClickPlay() {}
        override fun onComplete() {}
        override fun onReplay() {}
    }

    interface PlayCallback {

        /**
         * 点击播放回调
         */
        fun onClickPlay()


        /**
         * 当前播放视频一轮播放结束的回调
         */
        fun onComplete()

        /**
         * 重新播放回调
         */
        fun onReplay()

    }
}
