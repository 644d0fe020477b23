/*
 * Gives empty implementations of every PlayerListener callback, so a subclass overrides only the
 * events it needs. Because it is a class, extending it uses up the subclass's one superclass.
 */
package com.belralin.playersdk.videoplayer.listener;

import android.graphics.Bitmap;
import android.widget.SeekBar;

import com.google.android.exoplayer2.video.VideoSize;

/**
 * Registering a bare adapter with PlayerListenerDispatcher is harmless: every event is received
 * and ignored.
 */
public class PlayerListenerAdapter implements PlayerListener {
    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onFirstLoading(String url, Bitmap cover) {

    }

    @Override
    public void onReady() {

    }

    @Override
    public void onError(String msg) {

    }

    @Override
    public void onCoverViewVisibilityChanged(boolean isVisible) {

    }

    /**
     * When called through PlayerListenerDispatcher, all four values arrive clamped to zero or
     * above.
     */
    @Override
    public void onProgress(long position, long duration, int progress, int bufferPercent) {

    }

    @Override
    public void onMobileNet() {

    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {

    }

    @Override
    public void onSeekBarChanged(SeekBar bar, int value, boolean fromUser) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onBuffering() {

    }

    /**
     * The dispatcher calls this without logging or clamping, so overrides see the raw values.
     */
    @Override
    public void onPlayerState(boolean playWhenReady, int playbackState) {

    }
}
