/*
 * Full-screen controller view built on the SDK's small-screen controller. Its presenter's
 * changeScreen finishes the host activity and tracks "screenbut", and the presenter sends both
 * back and change-screen clicks there. A mute button toggles the shared MuteStateManager, then
 * refreshes its icon and the player's sound from that state. Subclasses supply trackItemClick for
 * analytics.
 */
package com.xiaomi.appuniverse.common.player

import android.app.Activity
import android.view.View
import android.widget.ImageView
import com.belralin.playersdk.videoplayer.core.controller.SmallScreenControllerView
import com.xiaomi.appuniverse.R

abstract class FullScreenPlayControllerView(activity: Activity) : SmallScreenControllerView(activity) {
    val activity: Activity
    private lateinit var muteView: ImageView

    init {
        this.activity = activity
    }

    private fun updateMuteState() {
        if (MuteStateManager.getMuteState()) {
            muteView.setImageResource(R.drawable.exo_voice_mute)
            muteView.setContentDescription(context.getString(R.string.native_app_video_open_image_description))
        } else {
            muteView.setImageResource(R.drawable.exo_voice_enable)
            muteView.setContentDescription(context.getString(R.string.native_app_video_close_image_description))
        }
    }

    override fun initData() {
        // Overriding changeScreen here is what makes the back and change-screen buttons close the
        // activity.
        mPresenter = object : FullScreenControllerPresenter(this@FullScreenPlayControllerView) {
            override fun changeScreen() {
                activity.finish()
                trackItemClick("screenbut")
            }
        }
        mPresenter.enableClickMenu()
    }

    override fun initView() {
        super.initView()
        // muteView must be assigned before updateMuteState runs, which happens at the end of this
        // method through updateControllerView.
        muteView = findViewById(R.id.player_mute)
        muteView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The state is switched first, so the tracked name, the icon and the sound flag
                // all read the new value. Sound is enabled exactly when not muted.
                MuteStateManager.switchMuteState()
                trackItemClick(if (MuteStateManager.getMuteState()) "voicebut_shut" else "voicebut_open")
                updateMuteState()
                mPresenter.setSoundEnable(!MuteStateManager.getMuteState())
            }
        })

        updateControllerView(true)
    }

    override fun getLayoutId(): Int {
        return R.layout.detail_app_video_detail
    }

    override fun setPlayImage(isPlaying: Boolean, playState: Int) {
        // State 2 takes priority over isPlaying, so the restart icon shows even if the player
        // still reports playing.
        if (playState == 2) {
            mPlayPauseImg.setImageResource(R.drawable.exo_restart_big)
        } else {
            if (isPlaying) {
                mPlayPauseImg.setImageResource(R.drawable.exo_pause_big)
            } else {
                mPlayPauseImg.setImageResource(R.drawable.exo_play_big)
            }
        }
    }

    /**
     * The flag is ignored, so every call just re-syncs the mute icon with MuteStateManager.
     */
    override fun updateControllerView(isFullScreen: Boolean) {
        updateMuteState()
    }

    abstract fun trackItemClick(itemName: String)
}
