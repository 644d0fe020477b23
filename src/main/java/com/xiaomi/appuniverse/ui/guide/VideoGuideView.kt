/*
 * Plays a looping guide video from a raw resource behind a staged text animation, and keeps that
 * playback in step with the pause and resume of MarketTabActivity. Inflation starts the player and
 * builds application-wide activity lifecycle callbacks. Attaching to a window registers those
 * callbacks and detaching unregisters them, so pause and resume only stop and restart playback
 * while the view is attached. openPage runs the text fade-ins and then a bounce of the whole view.
 * releaseVideo unregisters the callbacks, releases the player and removes the PlayerView, after
 * which the pause and resume handlers find no PlayerView and do nothing.
 */
package com.xiaomi.appuniverse.ui.guide

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.Log

class VideoGuideView(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {

    private var videoViewScale = 1.0f

    /**
     * Set only by initVideoView and cleared by releaseVideo; it stays null when the video URI
     * could not be resolved, and then attaching registers nothing.
     */
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    /**
     * Returns null for a missing view so the caller can skip it. The end and cancel listeners pin
     * alpha to 1 so an interrupted fade never leaves a view partly transparent.
     */
    private fun getAlphaAnimation(view: View?): Animator? {
        val valueAnimation = view?: return null
        val alphaAnimation = ValueAnimator.ofFloat(0.0F, 1.0F).apply {
            duration = 750
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                // Anything other than a Float falls back to fully opaque.
                valueAnimation.alpha = it.animatedValue as? Float ?: 1.0F
            }
            addListener(object : DefaultAnimatorListener() {
                override fun onAnimationCancel(animation: Animator) {
                    valueAnimation.alpha = 1.0F
                }

                override fun onAnimationEnd(animation: Animator) {
                    valueAnimation.alpha = 1.0F
                }
            })
        }
        return alphaAnimation
    }

    /**
     * Moves the whole view from 0 to the negative offset, which is upward, and back to 0 over 800
     * ms after a 300 ms delay. The listeners reset it to 0 on end or cancel.
     */
    private fun getTranYAnimation(): Animator {
        return ObjectAnimator.ofFloat(this, "translationY", 0.0F, ANIM_TRAN_Y, 0.0F).apply {
            duration = 800
            startDelay = 300
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : DefaultAnimatorListener() {
                override fun onAnimationCancel(animation: Animator) {
                    this@VideoGuideView.translationY = 0.0F
                }

                override fun onAnimationEnd(animation: Animator) {
                    this@VideoGuideView.translationY = 0.0F
                }
            })
        }
    }

    /**
     * The fades run one after another in list order, and the bounce runs last. With all five views
     * present the set starts 1500 ms after the call, spends 5 × 750 = 3750 ms fading, then 300 +
     * 800 ms on the bounce, ending roughly 6350 ms after openPage.
     */
    private fun initTextAnim() {
        val animationList = mutableListOf<Animator>()
        val views = listOf<View>(
            findViewById<TextView>(R.id.guideOneText),
            findViewById<TextView>(R.id.guideTwoText),
            findViewById<TextView>(R.id.guideThreeText),
            findViewById<TextView>(R.id.guideFourText),
            findViewById<LinearLayout>(R.id.bottomUpLayout),
        )
        views.forEach {
            getAlphaAnimation(it)?.let { animation ->
                animationList.add(animation)
            }
        }
        animationList.add(getTranYAnimation())

        AnimatorSet().apply {
            playSequentially(animationList)
            startDelay = 1500L
            start()
        }
    }

    /**
     * Resolves the raw resource URI, builds a player that repeats forever, binds it to the
     * PlayerView when one exists, and starts playback before setting up the pause and resume
     * callbacks.
     */
    private fun initVideoView() {
        Log.e("VideoGuideView", "initViewView ---->");
        val dataSource = RawResourceDataSource(context)
        // Opening the data source is what gives dataSource.uri a value, which is read below.
        dataSource.open(DataSpec(RawResourceDataSource.buildRawResourceUri(R.raw.guide_video)))
        val player = SimpleExoPlayer.Builder(context).build()
        if (findViewById<PlayerView>(R.id.videoView) != null) {
            findViewById<PlayerView>(R.id.videoView).player = player
        }
        player.repeatMode = Player.REPEAT_MODE_ALL
        // Returning here skips both playback and the creation of lifecycleCallbacks, so no pause
        // or resume handling exists for this view.
        val uri = dataSource.uri ?: return

        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        player.play()

        // Only MarketTabActivity's pause and resume matter; events from every other activity and
        // every other callback are ignored.
        lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

                }

                override fun onActivityDestroyed(activity: Activity) {

                }

                override fun onActivityPaused(activity: Activity) {
                    if (activity is MarketTabActivity) {
                        this@VideoGuideView.onPause()
                    }

                }

                override fun onActivityResumed(activity: Activity) {
                    if (activity is MarketTabActivity) {
                        this@VideoGuideView.onResume()
                    }

                }

                override fun onActivitySaveInstanceState(
                    activity: Activity,
                    bundle: Bundle
                ) {

                }

                override fun onActivityStarted(activity: Activity) {

                }

                override fun onActivityStopped(activity: Activity) {

                }
            }
    }

    /**
     * Stops only while the player is playing. stop() leaves the player idle, which is why onResume
     * must call prepare() again before play().
     */
    private fun onPause() {
        if (findViewById<PlayerView>(R.id.videoView) != null) {
            if (findViewById<PlayerView>(R.id.videoView).player != null &&
                findViewById<PlayerView>(R.id.videoView).player!!.isPlaying
            ) {
                if (findViewById<PlayerView>(R.id.videoView) != null) {
                    if (findViewById<PlayerView>(R.id.videoView).player != null) {
                        findViewById<PlayerView>(R.id.videoView).player!!.stop()
                    }
                }
            }

        }
    }

    /**
     * Runs only when a player exists and is not already playing, so it does not restart a video
     * that is still running.
     */
    private fun onResume() {
        if (findViewById<PlayerView>(R.id.videoView) != null) {
            if (findViewById<PlayerView>(R.id.videoView).player != null &&
                !findViewById<PlayerView>(R.id.videoView).player!!.isPlaying
            ) {
                if (findViewById<PlayerView>(R.id.videoView) != null) {
                    if (findViewById<PlayerView>(R.id.videoView).player != null) {
                        findViewById<PlayerView>(R.id.videoView).player!!.prepare()
                    }
                }
                if (findViewById<PlayerView>(R.id.videoView) != null) {
                    if (findViewById<PlayerView>(R.id.videoView).player != null) {
                        findViewById<PlayerView>(R.id.videoView).player!!.play()
                    }
                }
            }

        }
    }

    /**
     * LayoutInflater calls this after inflating the children, so the PlayerView can be found here
     * and the video starts before the view is attached.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        // Consume clicks so they don't reach the views underneath
        setOnClickListener{}
        initVideoView()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // After releaseVideo the field is null, so attaching again registers nothing.
        lifecycleCallbacks?.let { MarketApp.getInstance().registerActivityLifecycleCallbacks(it) }
    }

    override fun onDetachedFromWindow() {
        lifecycleCallbacks?.let { MarketApp.getInstance().unregisterActivityLifecycleCallbacks(it) }
        super.onDetachedFromWindow()
    }

    /**
     * The text animation starts only through this call, not at inflation, so the caller decides
     * when the guide page appears.
     */
    fun openPage() {
        initTextAnim();
    }

    /**
     * Unregistering first means a later activity pause or resume cannot reach the released player.
     * The PlayerView is unbound and removed, so the later findViewById checks return null.
     */
    fun releaseVideo() {
        lifecycleCallbacks?.let { MarketApp.getInstance().unregisterActivityLifecycleCallbacks(it) }
        lifecycleCallbacks = null
        if (findViewById<PlayerView>(R.id.videoView) != null) {
            if (findViewById<PlayerView>(R.id.videoView).player != null) {
                findViewById<PlayerView>(R.id.videoView).player!!.release()
            }
            findViewById<PlayerView>(R.id.videoView).player = null
            removeView(findViewById<PlayerView>(R.id.videoView))
        }
    }

    companion object {
        /**
         * Computed once, when the companion is initialized; it is negated so the bounce goes
         * upward.
         */
        private val ANIM_TRAN_Y = -(dp2Px(36.49635f)).toFloat()
    }

}
