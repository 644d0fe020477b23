/*
 * Wraps a PlayerViewWithCover inside a ShadowLayout container so that a detail-page video card can
 * be bound, sized and auto-played as one list item. Most playback calls (pause, release,
 * isPlaying, startOrResume, shouldAutoPlay) forward straight to the inner player, which gets this
 * view as its parent playable. onBindData must run first, because it sets the bound flag and the
 * data that getItemRefInfoInterface returns. The auto-play decision combines the splash and
 * foreground checks with how much of this view is actually on screen.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.autosize.ScreenUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.player.PlayerViewWithCover
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.splash.SplashManager
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Log

class DetailPlayerViewWithCover(context: Context, attrs: AttributeSet? = null): FrameLayout(context, attrs),
    IPlayable, IBindable, ISimpleAnalyticInterface {
    /**
     * The inner player. Only this class assigns it, but callers may read it to reach the player
     * directly.
     */
    lateinit var playerViewWithCover: PlayerViewWithCover
        private set
    private lateinit var contentView: ShadowLayout
    /**
     * Stays false until onBindData runs. While it is false, startOrPauseWhenVisibilityChanged does
     * nothing.
     */
    private var hasBindData = false
    private var iNativeContext: INativeFragmentContext<BaseFragment> ?= null
    /**
     * lateinit, so getItemRefInfoInterface throws if it is called before onBindData assigns this.
     */
    private lateinit var screenShotData: DetailVideoAndScreenshot
    init {
        LayoutInflater.from(context).inflate(R.layout.detail_playerview_with_cover, this)
        playerViewWithCover = findViewById(R.id.covered_player)
        playerViewWithCover.parentPlayable = this
        contentView = findViewById(R.id.contentView)
        // The default paint colour is chosen once, when the view is inflated: black when dark mode
        // is enabled and white otherwise. This class does not update it later.
        contentView.setPaintDefaultColor(if (Client.isEnableDarkMode()) Color.BLACK else Color.WHITE )
    }

    /**
     * The adapt* overrides only run the default implementations, naming IBindable explicitly as
     * the supertype to use.
     */
    override fun adaptDarkMode() {
        super<IBindable>.adaptDarkMode()
    }

    override fun adaptTheme(context: INativeFragmentContext<BaseFragment>) {
        super<IBindable>.adaptTheme(context)
    }

    override fun adaptTheme(config: ThemeConfig) {
        super<IBindable>.adaptTheme(config)
    }


    /**
     * Sets the inner player to the full screen width and a 16:9 height using integer division. For
     * example, a 1080 px wide screen gives 1080 × 607. Nothing changes when the player has no
     * layout params.
     */
    fun adjustScreenWidth169() {
        val width = ScreenUtils.getScreenSize(AppGlobals.getContext())[0]
        playerViewWithCover.apply {
            layoutParams?.apply {
                this.width = width
            }
            layoutParams?.apply {
                this.height = width * 9 / 16
            }
        }
    }

    override fun handleScroll() {
        super<IPlayable>.handleScroll()
    }

    override fun isPlaying(): Boolean {
        return playerViewWithCover.isPlaying()
    }

    /**
     * All three checks must pass: part of this view is visible on screen, the inner player's own
     * check succeeds, and the visible height is over 10% of the player height. For example, a 600
     * px tall player needs at least 61 px showing.
     */
    override fun isSuitablePositionToPlay(): Boolean {
        val rect = Rect()

        return getGlobalVisibleRect(rect) && playerViewWithCover.isSuitablePositionToPlay() &&
                rect.height() > playerViewWithCover.height * 0.1
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Unchecked cast: any bean other than DetailVideoAndScreenshot throws ClassCastException.
        screenShotData = data as DetailVideoAndScreenshot
        this.iNativeContext = iNativeContext
        hasBindData = true
        // Only orientation 1 builds a position, records it on the ref info, and shows and binds
        // the inner player. For any other value the player's visibility is left unchanged.
        if (screenShotData.orientation == 1) {
            // The position has the form "<componentType>.video_<ordinal>", so an ordinal of 2 ends
            // in ".video_2".
            val pos = "${data.componentType}.video_${screenShotData.ordinal}"
            screenShotData.pos = pos
            screenShotData.refInfo?.addPos(pos, false)
            screenShotData.initItemPosition(position)

            playerViewWithCover.apply {
                visibility = View.VISIBLE
                onBindData(iNativeContext, screenShotData, position)
            }
        }
        // This listener is set on every bind, whatever the orientation, and replaces any earlier
        // listener. A tap shows the player's controller buttons.
        setOnClickListener {
            playerViewWithCover.showControllerButton(true)
        }
    }

    override fun pause() {
        playerViewWithCover.pause()
    }

    override fun release() {
        playerViewWithCover.onDestroy()
    }

    fun setCornerSides(sides: Int, cornerRadius: Float) {
       contentView.setCornerSides(sides, cornerRadius)
    }

    override fun shouldAutoPlay(): Boolean {
        return playerViewWithCover.shouldAutoPlay()
    }

    /**
     * 根据是否处于适合播放的位置开始或暂停播放
     */
    fun startOrPauseWhenVisibilityChanged() {
        // The splash and background checks return before any visibility check, so neither pause
        // nor start happens while either one blocks.
        if (hasBindData) {
            // 启动时的广告未结束，无权限播放
            if (SplashManager.getInstance().isDurationSplash) {
                Log.i("AutoPlay", "SplashManager.isDurationSplash == true")
                return
            }
            // App在后台，无权限播放
            if (!ActivityMonitor.isApplicationForeground()) {
                Log.i("AutoPlay", "ActivityMonitor.isApplicationForeground() == false")
                return
            }
            val suitablePosToPlay = isSuitablePositionToPlay()
            when {
                // An unsuitable position always pauses, even when nothing is playing. A suitable
                // position starts playback only when the player is not already playing and allows
                // auto-play. In every other case nothing changes.
                !suitablePosToPlay -> pause()
                suitablePosToPlay && !isPlaying() && shouldAutoPlay() -> startOrResume()
                else -> {}
            }
        }
    }

    override fun startOrResume() {
        playerViewWithCover.startOrResume()
    }

    override fun getItemRefInfoInterface(): DetailVideoAndScreenshot {
        return screenShotData
    }
}
