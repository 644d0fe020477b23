/*
 * Callback contract for playback events: lifecycle changes, errors, progress ticks, seek-bar
 * interaction and raw player state. PlayerListenerDispatcher implements it to fan each call out to
 * registered listeners, and PlayerListenerAdapter gives empty defaults.
 */
package com.belralin.playersdk.videoplayer.listener;

import android.graphics.Bitmap;
import android.widget.SeekBar;

import com.google.android.exoplayer2.video.VideoSize;

//播放状态变化时的通知类
public interface PlayerListener {

    // 视频尺寸变化时通知
    void onVideoSizeChanged(final VideoSize videoSize);

    // 播放暂停时通知
    void onPause();

    // 播放结束时通知
    void onComplete();

    // 播放开始时通知
    void onStart();

    // 播放继续时通知
    void onResume();

    void onFirstLoading(final String url, final Bitmap cover);

    // 播放准备就绪时通知
    void onReady();

    // 播放器发生错误时通知
    void onError(final String msg);

    // 是否显示封面图
    void onCoverViewVisibilityChanged(final boolean isVisible);

    // 播放器产生进度变化时通知
    void onProgress(final long position, final long duration, final int progress, final int bufferPercent);

    void onMobileNet();

    // 用户停止拖动进度条时通知
    void onStopTrackingTouch(final SeekBar bar);

    // 进度条数值变化时通知
    void onSeekBarChanged(final SeekBar bar, final int value, final boolean fromUser);

    void onPositionDiscontinuity(final int reason);

    void onBuffering();

    /**
     * Raw player values: whether play is requested and the playback state code, both passed
     * through unchanged by the dispatcher.
     */
    void onPlayerState(final boolean playWhenReady, final int playbackState);

}
