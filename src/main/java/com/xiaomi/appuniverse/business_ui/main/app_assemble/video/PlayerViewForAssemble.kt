/*
 * Shows an app-assemble video whose behaviour depends on isListPage. In list mode, a play click
 * checks the network, marks the video as started by the user and not paused, and hands control to
 * onPlayBtnClick instead of the base player; the timer task is skipped. On each handleVideoInfo it
 * hides any old first-frame cover and asks AssembleVideoFrameSaveManager for a saved frame bitmap.
 * It then shows that bitmap, scaled to the screen width, in place of coverIv. onVideoStart hides
 * the cover again and clears the saved frames, and firstFrameCover stays null until
 * onFinishInflate has run.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.video

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.Toast
import com.belralin.playersdk.videoplayer.core.playerview.PlayerViewImpl
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.hide
import com.xiaomi.appuniverse.util.isShow
import com.xiaomi.appuniverse.util.show

/**
 * 应用集合使用的 PlayerView 子类，列表页与非列表页行为不同
 */
class PlayerViewForAssemble @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : BasePlayerViewForAssemble(context, attrs) {
    /**
     * Read on every call, so set it before handleVideoInfo; it decides the play-button scale
     * there.
     */
    var isListPage = true
    private var firstFrameCover: ImageView? = null
    private var isVideoStart = false

    // 播放按钮被点击
    var onPlayBtnClick: (() -> Unit)? = null

    // 播放按钮点击事件
    override fun onBtnPlayClick() {
        if (isListPage) {
            // With no connection it only shows a toast; the video-info flags and the callback are
            // left untouched.
            if (!ConnectivityManagerCompat.isConnected()) {
                MarketApp.showToast(
                    context.getString(R.string.no_network_description),
                    Toast.LENGTH_SHORT
                )
                return
            }
            // The flags are set before the callback runs, so the callback sees the video as
            // user-started and not paused.
            appInfoWithCover?.startByUser = true
            appInfoWithCover?.isUserPaused = false
            onPlayBtnClick?.invoke()
        } else {
            super.onBtnPlayClick()
        }
    }

    // 初始化定时任务，仅非列表页
    override fun initTimerTask(playerViewImpl: PlayerViewImpl) {
        if (!isListPage) {
            super.initTimerTask(playerViewImpl)
        }
    }

    override fun onVideoStart() {
        isVideoStart = true
        Log.i("PlayerViewForAssemble", "hide firstFrameCover ---->")
        // Saved frames are cleared only when the cover was visible; if it was already hidden,
        // nothing is removed.
        firstFrameCover?.also { if (it.isShow()) {
            it.hide()
            AssembleVideoFrameSaveManager.removeAllVideoFrame()
        } }
    }

    // 设置视频信息
    override fun handleVideoInfo(appVideoInfoWithCover: AppVideoInfoWithCover?) {
        super.handleVideoInfo(appVideoInfoWithCover)
        if (!isListPage) {
            btnPlay?.scaleX = 2f
            btnPlay?.scaleY = 2f
        }
        // Hidden before the async request so that a frame from the previous binding does not stay
        // on screen when no new frame arrives.
        firstFrameCover?.hide()
        // Without assembleInfo no frame is requested, and the cover stays hidden.
        val assembleInfo = appInfoNative?.assembleInfo ?: return

        // 请求第一帧图片
        AssembleVideoFrameSaveManager.getVideoFrameBitmap(
            assembleInfo.contentId,
            assembleInfo.jumpRecommendTime
        ) {
            // A zero-width bitmap is rejected here, which also keeps the scale division below from
            // dividing by zero.
            if (null == it || it.width == 0 || !ActivityMonitor.isActive(context)) {
                return@getVideoFrameBitmap
            }

            firstFrameCover?.show()
            coverIv?.hide()
            firstFrameCover?.setImageBitmap(it)

            Log.i("PlayerViewForAssemble", "show firstFrameCover ---->")
            val screenWidth = DeviceUtils.getUsableScreenWidth(context)
            // 第一帧图片按屏幕可用宽度放大
            val scale = 1f * screenWidth / it.width
            firstFrameCover?.scaleX = scale
            firstFrameCover?.scaleY = scale
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        firstFrameCover = findViewById(R.id.firstFrameCover)
    }
}
