/*
 * Drives auto-play for the children of a horizontal RecyclerView that sits inside a parent
 * playable card. As a scroll listener, it waits for the list to go idle and checks that the parent
 * is still alive, suitably placed and playing. It then scans the visible children, starting the
 * first one that is suitably placed and wants auto-play and pausing the rest. currentPlayer holds
 * the one active child; the scan, SWITCH_PLAYER events and releasePlayer replace or clear it. Once
 * registered on the event bus, a RELEASE_ALL or STOP_ALL event unregisters it.
 */
package com.xiaomi.appuniverse.common.player

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.common.component.cards.BaseCardsItemView
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HorizontalAutoPlayManager(parentPlayable: IPlayable) : RecyclerView.OnScrollListener(), LifecycleObserver {
    /**
     * The child last started by the scan or adopted from a SWITCH_PLAYER event; null when no
     * visible child qualified or after releasePlayer.
     */
    var currentPlayer: IPlayable? = null
    /**
     * Held weakly so the manager does not keep the parent alive; once it is collected, get()
     * returns null and both the scroll handling and the event logging are skipped.
     */
    private val parentPlayableRef: WeakReference<IPlayable> = WeakReference(parentPlayable)
    private var layoutManager: LinearLayoutManager? = null

    /**
     * Does nothing when no child is current.
     */
    private fun startOrResume() {
        currentPlayer?.startOrResume()
    }

    /**
     * The cast throws ClassCastException unless the list uses a LinearLayoutManager. Example:
     * positions 3 to 5 are visible and both 4 and 5 are suitable and want auto-play; then 4 is
     * started and becomes current, while 3 and 5 are paused.
     */
    fun findPlayerToPlay(recyclerView: RecyclerView) {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        var hasStarted = false
        var i = firstVisibleItemPosition
        while (i <= lastVisibleItemPosition) {
            val child = layoutManager.findViewByPosition(i)
            if (child is IPlayable) {
                val childPlayer = child as IPlayable
                // hasStarted lets only the first qualifying child play; later qualifying children
                // are paused like unsuitable ones.
                if (childPlayer.isSuitablePositionToPlay() && childPlayer.shouldAutoPlay() && !hasStarted) {
                    currentPlayer = childPlayer
                    startOrResume()
                    hasStarted = true
                } else {
                    childPlayer.pause()
                }
            }
            if (i == lastVisibleItemPosition) {
                break
            }
            i++
        }
        // With no candidate, the previous current child is paused first and only then dropped,
        // since pause() acts on currentPlayer.
        if (!hasStarted) {
            Log.i(TAG, "not found player to play")
            pause()
            currentPlayer = null
        }

    }

    /**
     * Reacts only when scrolling settles, so inner videos are not restarted mid-fling, and only
     * while the parent card is itself placed to play and playing.
     */
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        val parent = parentPlayableRef.get()
        if (parent != null && RecyclerView.SCROLL_STATE_IDLE == newState && parent.isSuitablePositionToPlay() && parent.isPlaying()) {
            findPlayerToPlay(recyclerView)
        }
    }

    /**
     * Leaves currentPlayer set; only the scan, switchPlayer or releasePlayer change it.
     */
    fun pause() {
        log(2, TAG, "player pause")
        currentPlayer?.pause()
    }

    /**
     * EventBus delivers every PlayerEvent to all three handlers because they share the parameter
     * type, so each one filters on event.type itself; this one logs every event while the parent
     * is alive.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun releaseAll(event: PlayerEvent) {
        val parent = parentPlayableRef.get()
        parent?.let {
            AutoPlayManager.log(
                2, TAG, "player " + event.type
                        + ", currentPlayer = " + currentPlayer
                        + ", parentPlayable = " + parent
                        + ", event.player = " + event.player
            )
        }
        if (event.type == PlayerEvent.EventType.RELEASE_ALL) {
            EventBusWrapper.unregister(this)
        }
    }

    /**
     * Releases the current child and drops both references; it does not unregister from the event
     * bus.
     */
    fun releasePlayer() {
        if (currentPlayer != null) {
            currentPlayer!!.release()
        }
        layoutManager = null
        currentPlayer = null
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun stopAll(event: PlayerEvent) {
        if (event.type == PlayerEvent.EventType.STOP_ALL) {
            val parent = parentPlayableRef.get()
            parent?.let {
                AutoPlayManager.log(
                    2, TAG, "stopAll player"
                            + ", currentPlayer = " + currentPlayer
                            + ", parentPlayable = " + parent
                            + ", event.player = " + event.player
                )
            }
            EventBusWrapper.unregister(this)
        }
    }

    /**
     * Adopts event.player only when it is a BaseCardsItemView, pausing the old current first; the
     * new player is not started here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun switchPlayer(event: PlayerEvent) {
        if (event.type == PlayerEvent.EventType.SWITCH_PLAYER && event.player is BaseCardsItemView) {
            pause()
            currentPlayer = event.player
            log(
                2, TAG, "BaseCardsItemView player switched"
                        + ", currentPlayer = " + currentPlayer
            )
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
    }

    companion object {
        const val TAG = "HorizontalAutoPlayManager"
        /**
         * Messages are written under this class's TAG, with the caller's tag in brackets in front
         * of the text.
         */
        fun log(level: Int, tag: String, msg: String, tr: Throwable? = null) {
            Log.log(TAG, "[$tag]: $msg", tr, level)
        }
    }
}
