/*
 * Decides which list item plays video automatically as a RecyclerView scrolls, and follows the
 * host's lifecycle. It remembers one current IPlayable; when scrolling settles, it scans the
 * visible items, starts the first suitable one and pauses the rest. Stop and release are not sent
 * to players directly but posted as PlayerEvent broadcasts on the event bus. The screenshot list
 * player is tracked on its own, so that release in the app detail screen targets it.
 */
package com.xiaomi.appuniverse.common.player

import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.business_ui.detail.view.screenshot.ScreenShotListView
import com.xiaomi.appuniverse.business_ui.main.app_assemble.NativeAppAssembleView
import com.xiaomi.appuniverse.business_ui.subpage.SubpageCardActivity
import com.xiaomi.appuniverse.common.component.cards.RankCardsItemView
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.ui.splash.SplashManager
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class AutoPlayManager : RecyclerView.OnScrollListener(), LifecycleObserver {

    protected var currentPlayer: IPlayable? = null
    protected var currentContext: Context? = null
    protected var layoutManager: LinearLayoutManager? = null
    private var screenShotPlayer: IPlayable? = null
    private val tag = "AutoPlayManager"

    /**
     * Skipped while a splash screen still has to be shown. Otherwise it resumes only when the
     * remembered player is still in a position suitable to play.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        if (SplashManager.getInstance().needShowSplash(ActivityMonitor.getCurrentActivity())) {
            log(2, tag, "resume need show splash $currentPlayer")
            return
        }
        log(2, tag, "resume the player because the activity is resumed. $currentPlayer")
        currentPlayer?.let {
            if (it.isSuitablePositionToPlay()) {
                startOrResume()
            }
        }
    }

    /**
     * Posts STOP_ALL carrying the current player (possibly null) rather than calling it, so every
     * subscriber can react.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        log(2, tag, "stop the player because the activity is stopped. $currentPlayer")
        val playerEvent = PlayerEvent(PlayerEvent.EventType.STOP_ALL)
        playerEvent.player = currentPlayer
        EventBusWrapper.post(playerEvent)
    }

    fun pause() {
        currentPlayer?.pause()
    }

    fun startOrResume() {
        currentPlayer?.startOrResume()
    }

    private fun handlePlayerScroll() {
        currentPlayer?.handleScroll()
    }

    private fun isSubpageCardAct(recyclerView: RecyclerView): Boolean {
        return recyclerView.context is SubpageCardActivity
    }

    /**
     * Nothing happens during a splash or while the app is in the background. The scan range ends
     * at the last partly visible item in a SubpageCardActivity, or when the current player is a
     * screenshot list or assemble view; otherwise it ends at the last fully visible item. For
     * example, with items 3 to 7 fully shown and 8 cut off, the default scan is 3 to 7. Only the
     * first suitable item can start. Every other IPlayable in range is paused, whether it comes
     * after the winner or is unsuitable.
     */
    open fun findPlayerToPlay(recyclerView: RecyclerView) {
        if (SplashManager.getInstance().isDurationSplash) {
            Log.i(TAG, "SplashManager.isDurationSplash == true")
            return
        }
        if (!ActivityMonitor.isApplicationForeground()) {
            Log.i(TAG, "ActivityMonitor.isApplicationForeground() == false")
            return
        }
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        currentContext = recyclerView.context
        val firstVisiblePosition: Int = layoutManager.findFirstVisibleItemPosition()
        val lastVisiblePosition: Int = when {
            this.isSubpageCardAct(recyclerView) -> {
                layoutManager.findLastVisibleItemPosition()
            }
            currentPlayer is ScreenShotListView || currentPlayer is NativeAppAssembleView -> {
                layoutManager.findLastVisibleItemPosition()
            }
            else -> {
                layoutManager.findLastCompletelyVisibleItemPosition()
            }
        }

        var startPlay = false
        for (i in firstVisiblePosition..lastVisiblePosition) {
            val v = layoutManager.findViewByPosition(i)
            if (v is IPlayable) {
                // A suitable rank card or assemble view whose shouldAutoPlay is false still
                // becomes currentPlayer but leaves startPlay false. A later suitable item can
                // therefore replace it.
                if (v.isSuitablePositionToPlay() && !startPlay) {
                    if (v is ScreenShotListView) {
                        screenShotPlayer = v
                    }
                    currentPlayer = v
                    // rankcards, assemblesnativecards需要根据自己特殊的开关判断是否需要自动播放，所以需要两个判断条件
                    if (v is RankCardsItemView || v is NativeAppAssembleView) {
                        if (v.shouldAutoPlay()) {
                            startOrResume()
                            startPlay = true
                        }
                    } else {
                        startOrResume()
                        startPlay = true
                    }
                } else {
                    // 遍历列表，所有不需要播放的IPlayable都pause
                    v.pause()
                }
            }
        }
        // If nothing started, the last candidate is paused and forgotten, so onResume will not
        // restart it.
        if (!startPlay) {
            Log.i(TAG, "not found player to play")
            pause()
            currentPlayer = null
        }
    }

    /**
     * Choosing a player waits for the idle state so that flings do not start videos midway.
     * Dragging only notifies the current player.
     */
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            findPlayerToPlay(recyclerView)
        }
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            handlePlayerScroll()
        }
    }

    /**
     * Inside AppDetailActivityInner, the event names the screenshot player instead of the current
     * one. All three references are cleared afterwards.
     */
    fun releasePlayer() {
        log(2, tag, "release player.")
        val playerEvent = PlayerEvent(PlayerEvent.EventType.RELEASE_ALL)
        playerEvent.player = if (currentContext is AppDetailActivityInner) {
            screenShotPlayer
        } else {
            currentPlayer
        }
        EventBusWrapper.post(playerEvent)
        layoutManager = null
        currentPlayer = null
        screenShotPlayer = null
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun switchPlayer(playerEvent: PlayerEvent) {

    }

    companion object {
        const val TAG = "AutoPlay"

        /**
         * Every message is written under the shared "AutoPlay" tag, with the caller's tag placed
         * in brackets in front of the message.
         */
        fun log(level: Int, tag: String, msg: String, t:Throwable? = null) {
            Log.log(TAG, "[$tag]: $msg", t, level)
        }
    }
}
