/*
 * Drives video autoplay for a feed fragment's RecyclerView through a single AutoPlayManager. That
 * manager is registered as the scroll listener, the lifecycle observer and an event bus subscriber
 * while the view exists and is not hidden. onCreateView and onHiddenChanged register it, while
 * hiding and onDestroyView unregister it. A flag makes each of these take effect once. onResume
 * posts a delayed runnable that plays a visible player, or, while a splash ad is showing, waits
 * for onDismiss to play instead. onPause cancels that runnable and pauses playback.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.common.player.AutoPlayManager
import com.xiaomi.appuniverse.ui.splash.SplashManager
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

abstract class NativeFeedVideoFragment : NativeFeedFragment(), SplashManager.SplashDismissListener {

    /**
     * One instance serves all three registrations, so scroll events, lifecycle callbacks and bus
     * events all reach the same player state.
     */
    private val mAutoPlayManager = AutoPlayManager()

    /**
     * Set by addPlayListener and cleared by removePlayListener, so repeated show or hide events
     * neither register twice nor unregister something absent.
     */
    private var isAddPlayListener = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base class builds the view first; the scroll listener below is attached only if
        // recyclerView is initialized by then.
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        // 设置当发生滑动时的自动播放
        addPlayListener()
        return rootView
    }

    /**
     * 当开屏广告结束时，查找播放器进行播放
     */
    override fun onDismiss() {
        Log.i(TAG, "autoPlayRunnable splash dismiss to play")
        if (isRecyclerViewInitialized()) {
            mAutoPlayManager.findPlayerToPlay(recyclerView)
        }
        // The splash listener is one-shot, so a later splash dismissal does not trigger another
        // play from this fragment.
        SplashManager.getInstance().removeSplashDismissListener(this)
    }

    private fun addPlayListener() {
        //确保添加或移除仅有一次，防止出现在隐藏时再次添加。
        if (isAddPlayListener) {
            return
        }
        isAddPlayListener = true
        Log.d(TAG, "addPlayListener  $this")
        if (isRecyclerViewInitialized()) {
            // When recyclerView is not yet initialized, only the scroll listener is skipped, and
            // the flag is already true, so the next attempt comes only after a hide and show
            // cycle.
            recyclerView.addOnScrollListener(mAutoPlayManager)
        }
        lifecycle.addObserver(mAutoPlayManager)
        EventBusWrapper.register(mAutoPlayManager)
    }

    inner class OnRecyclerViewGlobalLayoutListener :
        ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (isRecyclerViewInitialized()) {
                mAutoPlayManager.findPlayerToPlay(recyclerView)
                // Removed after the first pass that finds recyclerView initialized, so each
                // findPlayerToPlay call leads to at most one play search.
                recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
    }

    /**
     *
     * @param isSelect 表示FeedFragment是否已被选中
     */
    private fun onResumeAndSelectChange(isSelect: Boolean) {
        if (isSelect) {
            // Resume schedules play 500 ms later, and a pause within that window removes the
            // callback before it runs.
            if (isRecyclerViewInitialized()) {
                // 延时500ms后再执行自动播放
                recyclerView.postDelayed(autoPlayRunnable, 500)
            }
        } else {
            if (isRecyclerViewInitialized()) {
                recyclerView.removeCallbacks(autoPlayRunnable)
            }
            mAutoPlayManager.pause()
            // Drops any deferred splash request so a splash closing while paused does not start
            // playback.
            SplashManager.getInstance().removeSplashDismissListener(this)
        }
    }

    /**
     * 解除PlayListener
     */
    private fun removePlayListener() {
        if (!isAddPlayListener) {
            return
        }
        isAddPlayListener = false
        Log.d(TAG, "removePlayListener  $this")
        if (isRecyclerViewInitialized()) {
            recyclerView.removeOnScrollListener(mAutoPlayManager)
        }
        lifecycle.removeObserver(mAutoPlayManager)
        // Hiding releases the player rather than just pausing it, unlike onPause.
        mAutoPlayManager.releasePlayer()
        EventBusWrapper.unregister(mAutoPlayManager)
    }

    private val autoPlayRunnable: Runnable = object : Runnable {
        override fun run() {
            Log.i("AssembleVideoCostTime", "autoPlayRunnable run -->")
            // While a splash with a duration is showing, play is deferred by registering this
            // fragment, so onDismiss does the play search once the splash closes.
            if (SplashManager.getInstance().isDurationSplash) {
                SplashManager.getInstance().addSplashDismissListener(this@NativeFeedVideoFragment)
            } else {
                if (!isRecyclerViewInitialized()) {
                    return
                }
                val recyclerView = recyclerView
                mAutoPlayManager.findPlayerToPlay(recyclerView)
            }
        }
    }

    /**
     * 等待recyclerView完成布局后，再查找播放器进行播放
     */
    fun findPlayerToPlay() {
        // Only schedules the search; a new listener instance is added per call and does the play
        // after the next layout pass.
        if (isRecyclerViewInitialized()) {
            recyclerView.viewTreeObserver.addOnGlobalLayoutListener(
                OnRecyclerViewGlobalLayoutListener()
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        removePlayListener()
    }

    override fun onPause() {
        super.onPause()
        onResumeAndSelectChange(false)
    }

    override fun onResume() {
        super.onResume()
        onResumeAndSelectChange(true)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hide and show map onto unregister and register, so a hidden fragment keeps no scroll,
        // lifecycle or bus hooks.
        if (hidden) {
            removePlayListener()
        } else {
            addPlayListener()
        }
    }

    companion object {
        private const val TAG = "NativeFeedVideoFragment"
    }
}
