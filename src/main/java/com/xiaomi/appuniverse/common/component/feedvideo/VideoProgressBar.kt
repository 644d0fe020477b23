/*
 * Shows a video seek bar with elapsed/total time labels and switches it between playing, paused
 * and dragging looks, each a set of progress drawable, thumb and bar height. The host player feeds
 * it the duration through setVideoDuration, the position through setProgress and the play state
 * through setVideoStatus. The nested listener reports the user's drags back through
 * OnProgressActionListener. The bar is shown only for videos longer than 60000 ms. After the
 * finger lifts, a runnable posted with a 3000 ms delay puts the playing look back unless the video
 * is paused.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.belralin.playersdk.videoplayer.util.TimeFormatter
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.ui.DoubleTabProxyActivityWrapper
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.widget.BottomTabLayoutDelegateView

import java.lang.reflect.Field

class VideoProgressBar : RelativeLayout {

    companion object {
        /**
         * Values 0 and 1 are what setVideoStatus accepts; any other value is stored but changes no
         * style.
         */
        const val TAG = "ProgressBar"
        const val PROGRESS_BAR_STATUS_PAUSE = 0
        const val PROGRESS_BAR_STATUS_PLAYING = 1
    }

    /**
     * 进度条的触摸委托
     */
    private var delegateView: SeekBarTouchDelegateView? = null

    /**
     * 播放状态SeekBar背景
     */
    private var playingDrawable: Drawable? = null
    /**
     * 播放状态SeekBar滑块
     */
    private var playingThumbDrawable: Drawable? = null
    /**
     * 播放状态SeekBar最大高度
     */
    private var playingMaxHeight: Int = 0

    /**
     * 暂停状态SeekBar背景
     */
    private var pauseDrawable: Drawable? = null
    /**
     * 暂停状态SeekBar滑块
     */
    private var pauseThumbDrawable: Drawable? = null
    /**
     * 暂停状态SeekBar最大高度
     */
    private var pauseMaxHeight: Int = 0

    /**
     * 拖拽状态SeekBar背景
     */
    private var dragDrawable: Drawable? = null
    /**
     * 拖拽状态SeekBar滑块
     */
    private var dragThumbDrawable: Drawable? = null
    /**
     * 拖拽状态SeekBar最大高度
     */
    private var dragMaxHeight: Int = 0

    /**
     * 当前视频总时长
     */
    private var totalDuration: Long = 0
    /**
     * 进度条
     */
    private var seekBar: SeekBar? = null
    /**
     * 时长文本
     */
    private var progressDurationTv: TextView? = null
    /**
     * 播放位置文本
     */
    private var progressPositionTv: TextView? = null
    /**
     * 时长分隔符
     */
    private var progressSlashTv: TextView? = null
    /**
     * 当前播放状态
     */
    private var progressStatus = PROGRESS_BAR_STATUS_PLAYING

    /**
     * 手指是否在拖动
     */
    private var isDrag = false

    /**
     * Set by setListener; receives start/stop of a user drag and the released progress value.
     */
    private var progressActionListener: OnProgressActionListener? = null

    /**
     * 是否合辑视频
     */
    private var isAssembleVideo = false

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    /**
     * At touch down only onStartDrag is called; at release onStopDrag runs first, then setProgress
     * with the seek bar's raw progress value as a Long (0 if the bar is null).
     */
    interface OnProgressActionListener {
        fun onStartDrag()
        fun onStopDrag()
        fun setProgress(progress: Long)
    }

    /**
     * 自动恢复SeekBar的背景，3秒无操作
     */
    private val changeSeekBarBgRunnable = Runnable {
        // Runs 3000 ms after a drag ends. A short video hides the bar. A paused video keeps the
        // pause look applied at release. Otherwise the playing look returns.
        if (!needShowSeekBar()) {
            seekBar?.visibility = GONE
        } else if (progressStatus != PROGRESS_BAR_STATUS_PAUSE) {
            setPlayingStyle()
        }
    }

    /**
     * Resets to the playing look, zero progress and a hidden whole view, so the next attach starts
     * from a blank state.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        setPlayingStyle()
        seekBar?.progress = 0
        visibility = GONE
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The views are looked up here, so every method that touches them does nothing through the
        // null-safe calls until inflation has finished.
        progressDurationTv = findViewById(R.id.progress_bar_duration)
        progressPositionTv = findViewById(R.id.progress_bar_position)
        progressSlashTv = findViewById(R.id.progress_bar_slash)
        seekBar = findViewById(R.id.progress_seek_bar)
        seekBar?.run {
            setOnSeekBarChangeListener(onSeekBarChangeListener)
            progress = 0
            isEnabled = true
            // The bar starts hidden; it only becomes visible once setVideoDuration supplies a
            // duration over one minute, or a drag/pause style forces it.
            visibility = GONE
        }

        delegateView = findViewById(R.id.touch_delegate_view)
        // Gives the touch delegate the bar so touches on the delegate's area can drive it.
        delegateView?.seekBar = seekBar

        playingDrawable = context.getDrawable(R.drawable.feed_player_progress_bar_bg_playing)
        playingThumbDrawable = context.getDrawable(R.drawable.feed_player_seekbar_thumb_playing)
        playingMaxHeight = resources.getDimensionPixelSize(R.dimen.px_4)

        pauseDrawable = context.getDrawable(R.drawable.feed_player_progress_bar_bg_pause)
        pauseThumbDrawable = context.getDrawable(R.drawable.feed_player_seekbar_thumb_pause)
        pauseMaxHeight = resources.getDimensionPixelSize(R.dimen.px_6)


        dragDrawable = context.getDrawable(R.drawable.feed_player_progress_bar_bg_drag)
        dragThumbDrawable = context.getDrawable(R.drawable.feed_player_seekbar_thumb_drag)
        dragMaxHeight = resources.getDimensionPixelSize(R.dimen.px_20)

        hideProgressDesc()
        // With totalDuration still 0, needShowSeekBar is false here, so this applies the playing
        // drawables and keeps the bar GONE.
        setPlayingStyle()
    }

    /**
     * 合辑视频样式设置
     */
    fun setAssembleProgressStyle() {
        isAssembleVideo = true
        setPlayingStyle()
        // Both casts are non-null casts, so this needs delegateView and seekBar already found by
        // onFinishInflate and laid out with margin params.
        var surfaceViewGroupLayoutParams = delegateView?.layoutParams as ViewGroup.MarginLayoutParams
        surfaceViewGroupLayoutParams.height = resources.getDimensionPixelSize(R.dimen.px_100)
        delegateView?.layoutParams = surfaceViewGroupLayoutParams

        var seekBarGroupLayoutParams = seekBar?.layoutParams as ViewGroup.MarginLayoutParams
        seekBarGroupLayoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.px_56)
        seekBar?.layoutParams = seekBarGroupLayoutParams
    }

    fun setListener(listener: OnProgressActionListener) {
        this.progressActionListener = listener
    }

    /**
     * 由外部调用在视频播放中更新[progress]进度
     * 手指按压时不更新
     */
    fun setProgress(progress: Int) {
        // While a finger holds the thumb, playback updates are dropped so they do not pull the
        // thumb away from the finger.
        if (isDrag) return
        this.seekBar?.progress = progress
    }

    /**
     * 设置手势的点击区域
     */
    fun setTargetClickView(view: View?) {
        delegateView?.clickView = view
    }

    /**
     * 由外部调用，设置视频总时长
     */
    fun setVideoDuration(duration: Long) {
        if (duration <= 0) return
        // A repeated positive duration returns early, skipping the text reformat and the
        // visibility check.
        if (totalDuration > 0 && totalDuration == duration) return
        totalDuration = duration
        progressDurationTv?.text = TimeFormatter.formatDuration(duration)
        showIfNeed()
    }

    /**
     * 设置进度条状态是播放还是暂停
     */
    fun setVideoStatus(status: Int) {
        // The status is stored even during a drag, so the runnable posted at release sees the
        // latest state; only the immediate style change waits.
        progressStatus = status
        if (isDrag) return
        when (status) {
            PROGRESS_BAR_STATUS_PAUSE -> setPauseStyle()
            PROGRESS_BAR_STATUS_PLAYING -> setPlayingStyle()
        }
    }

    /**
     * 视频时长不超过一分钟，不展示进度条
     */
    fun needShowSeekBar(): Boolean {
        // Durations are compared in milliseconds: 60000 gives false (hidden), 60001 gives true.
        return totalDuration > 0 && totalDuration > 1 * 60 * 1000
    }

    /**
     * 视频时长不超过一分钟，不展示进度条
     */
    fun showIfNeed() {
        if (needShowSeekBar()) {
            seekBar?.visibility = VISIBLE
        } else {
            seekBar?.visibility = GONE
        }
    }

    /**
     * 将进度条设置为底部tab栏的委托视图
     */
    fun startOrResume() {
        // Does nothing unless the bar exists and the context is a MarketTabActivity holding a
        // DoubleTabProxyActivityWrapper.
        val itemSeekBar = seekBar ?: return
        (context as? MarketTabActivity)?.getWrapper<DoubleTabProxyActivityWrapper>()?.let {
            it.bottomTabLayoutDelegateView?.setDelegateView(itemSeekBar)
        }
    }

    /**
     * 设置拖动时的滑块UI
     */
    private fun setDragStyle() {
        // The drag and pause looks force the bar visible even for short videos, unlike
        // setPlayingStyle.
        seekBar?.visibility = VISIBLE
        setSeekBarDrawable(dragDrawable, dragThumbDrawable, dragMaxHeight)
    }

    /**
     * 设置暂停时的滑块UI
     */
    private fun setPauseStyle() {
        seekBar?.visibility = VISIBLE
        setSeekBarDrawable(pauseDrawable, pauseThumbDrawable, pauseMaxHeight)
    }

    /**
     * 设置播放时的滑块UI
     */
    private fun setPlayingStyle() {
        if (needShowSeekBar()) {
            seekBar?.visibility = VISIBLE
        } else {
            seekBar?.visibility = GONE
        }
        setSeekBarDrawable(playingDrawable, playingThumbDrawable, playingMaxHeight)
    }

    /**
     * 设置SeekBar的背景，滑块和弹性高度值
     */
    private fun setSeekBarDrawable(progressDrawable: Drawable?, thumbDrawable: Drawable?, maxHeight: Int) {
        // Drawables are assigned before the reflective step, so they still apply if setting the
        // height fails.
        val seekBarTarget = seekBar ?: return
        seekBarTarget.progressDrawable = progressDrawable
        seekBarTarget.thumb = thumbDrawable

        try {
            // For a bar whose runtime class is SeekBar itself, two superclass steps reach
            // android.widget.ProgressBar, whose private mMaxHeight caps the drawn bar height.
            val superClassWidget = seekBar?.javaClass?.superclass
            val superClassAbsSeekBar = superClassWidget?.superclass
            if (superClassAbsSeekBar != null) {
                val maxHeightField: Field = superClassAbsSeekBar.getDeclaredField("mMaxHeight")
                maxHeightField.isAccessible = true
                maxHeightField.set(seekBar, maxHeight)
            }
        } catch (e: NoSuchFieldException) {
            // Reflection failures are only logged; the bar keeps its previous maximum height.
            Log.e(
                seekBarTarget.javaClass.simpleName,
                "NoSuchFieldException"
            )
        } catch (e: IllegalAccessException) {
            Log.e(
                seekBarTarget.javaClass.simpleName,
                "IllegalAccessException"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 滑块按下时，显示SeekBar上的时间刻度
     */
    private fun showProgressDesc() {
        progressDurationTv?.visibility = View.VISIBLE
        progressPositionTv?.visibility = View.VISIBLE
        progressSlashTv?.visibility = View.VISIBLE
    }

    /**
     * 普通状态，隐藏SeekBar上的时间刻度
     */
    private fun hideProgressDesc() {
        progressDurationTv?.visibility = View.GONE
        progressPositionTv?.visibility = View.GONE
        progressSlashTv?.visibility = View.GONE
    }

    private val onSeekBarChangeListener: SeekBar.OnSeekBarChangeListener =
        object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only finger-driven changes update the position label; setProgress calls from
                // playback do not.
                if (!fromUser) return
                try {
                    // Treats progress as a percentage of totalDuration: progress 30 with 200000 ms
                    // gives 30 * 200000 / 100 = 60000 ms, computed in Long.
                    progressPositionTv?.text =
                        TimeFormatter.formatDuration(progress * totalDuration / 100)
                } catch (e: Exception) {
                    Log.e(
                        TAG,
                        "set progress pos error: " + e.message
                    )
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isDrag = true
                // Cancelling the pending restore keeps a delayed runnable from a previous release
                // from swapping the drag look mid-drag.
                ThreadUtils.cancelRun(changeSeekBarBgRunnable)
                setDragStyle()
                // Resets any vertical offset so the enlarged drag bar sits in its laid-out place.
                seekBar?.translationY = 0f
                showProgressDesc()

                progressActionListener?.onStartDrag()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                hideProgressDesc()
                isDrag = false
                // Leaves the pause look for 3000 ms and then lets the runnable decide the final
                // look from the stored status.
                setPauseStyle()
                ThreadUtils.runOnMainThreadDelayed(changeSeekBarBgRunnable, 3000L)
                progressActionListener?.onStopDrag()
                progressActionListener?.setProgress(seekBar?.progress?.toLong() ?: 0L)
            }
        }
}
