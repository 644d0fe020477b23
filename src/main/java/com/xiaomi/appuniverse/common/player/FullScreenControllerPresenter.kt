/*
 * Extends the player SDK's controller presenter for the full-screen player. bind starts a
 * once-per-second timer that, while the player is playing, reports position, duration, percentage
 * and buffer to the listener, and unBind cancels it. Because a cancelled Timer accepts no new
 * tasks, each instance supports one bind/unBind cycle. The back and change-screen controls go to
 * changeScreen instead of the base click handling.
 */
package com.xiaomi.appuniverse.common.player

import android.view.View
import com.belralin.playersdk.videoplayer.core.controller.BaseControllerView
import com.belralin.playersdk.videoplayer.core.controller.ControllerPresenter
import com.xiaomi.appuniverse.R
import java.util.Timer
import java.util.TimerTask

open class FullScreenControllerPresenter(playerControllerView: BaseControllerView) : ControllerPresenter(playerControllerView) {
    private val playerTimer = Timer()

    override fun bind() {
        super.bind()
        playerTimer.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on the Timer's own thread, so posting moves the player reads and
                // the listener call onto the view's thread.
                mControllerView.post(Runnable {
                    if (mPlayer.isPlaying) {
                        val duration: Long = mPlayer.duration
                        val playPosition: Long = mPlayer.currentPosition
                        // Integer math on Longs: position 15000 of duration 60000 gives
                        // 100*15000/60000 = 25. A duration of 0 or less yields 0, which avoids
                        // dividing by zero.
                        val progress = (if (duration > 0) 100 * playPosition / duration else 0).toInt()
                        simplePlayerListener.onProgress(playPosition, duration, progress, mPlayer.bufferPercentage)
                    }
                })
            }
        }, 0, 1000L)
    }

    override fun changePlayerStatus(playerStatus: Int) {
        super.changePlayerStatus(playerStatus)
        // state 2 shows the restart icon
        if (playerStatus == 2) {
            mControllerView.setPlayImage(false, playerStatus)
        }
    }

    override fun onClickView(v: View?) {
        val id = v?.getId()
        // A null view gives a null id, which matches neither control and falls through to super.
        if (id == R.id.player_change_screen_layout || id == R.id.player_back_layout) {
            changeScreen()
        } else {
            super.onClickView(v)
        }
    }

    override fun unBind() {
        super.unBind()
        playerTimer.cancel()
    }
}
