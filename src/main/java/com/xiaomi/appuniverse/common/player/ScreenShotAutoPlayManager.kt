/*
 * Drives autoplay among the playable items of a RecyclerView nested inside a parent playable. As a
 * scroll listener it picks the item to play when scrolling settles, and pauses the current item
 * once it leaves a suitable position. currentPlayer is the shared state that every path reads or
 * replaces. The release and stop event handlers act only when the event targets this manager's
 * parent or its current item, and the release handler also unregisters the manager from the bus.
 */
package com.xiaomi.appuniverse.common.player

import android.view.View
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.business_ui.detail.view.screenshot.ScreenShotVideoItemView
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * parentPlayable gates playback: items are searched for and started after a scroll only while the
 * parent is itself playing in a suitable position.
 */
class ScreenShotAutoPlayManager(private val parentPlayable: IPlayable) : RecyclerView.OnScrollListener(),
    LifecycleObserver {
    companion object {
        const val TAG = "ScreenShotAutoPlayManager"
        fun log(level: Int, tag: String, msg: String, exception: Throwable? = null) {
            Log.log(TAG, "[$tag]: $msg", exception, level)
        }
    }

    private val tag: String = TAG

    private var layoutManager: LinearLayoutManager? = null
    /**
     * The item chosen to play, or null when none qualified on the last search or after release; it
     * is public, so callers may set it too.
     */
    var currentPlayer: IPlayable? = null

    fun shouldAutoPlay(): Boolean {
        return currentPlayer?.shouldAutoPlay() ?: false
    }

    private fun startOrResume() {
        currentPlayer?.startOrResume()
    }

    fun findPlayerToPlay(recyclerView: RecyclerView) {
        // The cast is unconditional, so a RecyclerView with any other layout manager throws
        // ClassCastException here.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        var startPosition = layoutManager.findFirstVisibleItemPosition()
        val endPosition = layoutManager.findLastVisibleItemPosition()
        var hasFindPlayer = false
        // Only the first visible item that is both in a suitable position and wants autoplay is
        // started; every other playable in the range is paused. E.g. with visible positions 2..4
        // where items 2 and 3 both qualify, item 2 plays and item 3 is paused.
        while (startPosition <= endPosition) {
            val child = layoutManager.findViewByPosition(startPosition)
            if (child is IPlayable) {
                val playable: IPlayable = child
                if (playable.isSuitablePositionToPlay() && playable.shouldAutoPlay() && !hasFindPlayer) {
                    currentPlayer = playable
                    startOrResume()
                    hasFindPlayer = true
                } else {
                    playable.pause()
                }
            }
            if (startPosition == endPosition) {
                break
            }
            startPosition++
        }
        // No item qualified, so the previously chosen player is paused before it is forgotten, so
        // it does not keep playing.
        if (!hasFindPlayer) {
            Log.i("AutoPlay", "not found player to play")
            pause()
            currentPlayer = null
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // Without this check, items could start while the enclosing player is stopped or out
            // of a suitable position.
            if (parentPlayable.isSuitablePositionToPlay() && parentPlayable.isPlaying()) {
                findPlayerToPlay(recyclerView)
            }
        }
    }

    /**
     * Runs on every scroll frame but only ever pauses; starting another item waits for the idle
     * state.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (currentPlayer != null) {
            val isPlaying = currentPlayer!!.isPlaying()
            if (isPlaying && !currentPlayer!!.isSuitablePositionToPlay()) {
                log(2, tag, "current player not suitable to play, pause it.")
                pause()
            } else {
                val finalDetail: String = if (isPlaying) "suitable to play." else "already paused."
                log(4, tag, "current player not paused because it is $finalDetail")
            }
        }
    }

    fun pause() {
        log(2, tag, "player pause")
        if (currentPlayer != null) {
            currentPlayer!!.pause()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun releaseAll(playerEvent: PlayerEvent) {
        AutoPlayManager.log(
            2, tag, "player ${playerEvent.type}, currentPlayer = $currentPlayer, " +
                    "parentPlayable = $parentPlayable, event.player = ${playerEvent.player}"
        )
        // Acts only for RELEASE_ALL aimed at this manager's parent or current item; other managers
        // on the bus ignore it.
        if (playerEvent.type === PlayerEvent.EventType.RELEASE_ALL
            && (parentPlayable == playerEvent.player || currentPlayer == playerEvent.player)
        ) {
            AutoPlayManager.log(
                2, tag, "player released, currentPlayer = $currentPlayer, " +
                        "parentPlayable = $parentPlayable, event.player = ${playerEvent.player}"
            )
            // A screenshot video item also holds a cover player view, which is destroyed before
            // the generic release.
            if (currentPlayer is ScreenShotVideoItemView) {
                val itemView = currentPlayer as ScreenShotVideoItemView
                val playerViewWithCover: PlayerViewWithCover? = itemView.getPlayerViewWithCover()
                playerViewWithCover?.onDestroy()
            }
            releasePlayer()
            // After this, the manager receives no further stop, switch or release events.
            EventBusWrapper.unregister(this)
        }
    }

    /**
     * Clearing currentPlayer makes later onScrolled calls do nothing until a new item is chosen.
     */
    fun releasePlayer() {
        if (currentPlayer != null) {
            currentPlayer!!.release()
        }
        layoutManager = null
        currentPlayer = null
    }

    /**
     * Pauses without clearing currentPlayer, so the same item stays current.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun stopAll(playerEvent: PlayerEvent) {
        if (playerEvent.type === PlayerEvent.EventType.STOP_ALL
            && (parentPlayable == playerEvent.player || currentPlayer == playerEvent.player)
        ) {
            AutoPlayManager.log(
                2, tag, "player paused, currentPlayer = $currentPlayer, " +
                        "parentPlayable = $parentPlayable, event.player = ${playerEvent.player}"
            )
            pause()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun switchPlayer(playerEvent: PlayerEvent) {
        // Every registered manager pauses its player, but only a manager whose parent holds the
        // ScreenShotVideoItemView adopts it.
        if (playerEvent.type === PlayerEvent.EventType.SWITCH_PLAYER &&
            playerEvent.player is ScreenShotVideoItemView
        ) {
            pause()
            // Walks the view's parent chain upward; the sequence ends where parent becomes null at
            // the root.
            val ancestors = generateSequence((playerEvent.player as View).parent) { it.parent }
            if (ancestors.none { it === parentPlayable }) return
            currentPlayer = playerEvent.player
            log(
                2, tag, "ScreenShotVideoItemView player switched, currentPlayer" +
                        " = $currentPlayer"
            )
        }
    }
}
