/*
 * Singleton that implements PlayerListener by forwarding each event to every registered listener
 * in registration order. Values pass through unchanged, except that onProgress clamps them. Unlike
 * the control dispatcher, it refuses duplicate registrations, so each listener gets an event at
 * most once. Most events write one debug log line per listener before delivering it.
 */
package com.belralin.playersdk.videoplayer.listener;

import android.graphics.Bitmap;
import android.widget.SeekBar;

import com.google.android.exoplayer2.video.VideoSize;
import com.xiaomi.appuniverse.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerListenerDispatcher implements PlayerListener {

    private static final String tag = "e";

    private static final PlayerListenerDispatcher instance = new PlayerListenerDispatcher();

    /**
     * Copy-on-write: each register or unregister copies the array, while dispatch iterates over a
     * snapshot. A listener that unregisters itself inside a callback causes no error, and the
     * remaining listeners in that round still receive the event.
     */
    private CopyOnWriteArrayList<PlayerListener> listeners = new CopyOnWriteArrayList<>();

    private PlayerListenerDispatcher() {

    }

    public static PlayerListenerDispatcher getInstance() {
        return instance;
    }

    /**
     * Null is ignored, and a listener already present by equals is logged as an error and not
     * added again.
     */
    public void register(final PlayerListener listener) {
        if (listener != null) {
            if (listeners.contains(listener)) {
                Log.e(tag, "register: already registered..");
            }else{
                listeners.add(listener);
                Log.d(tag, "register: " + listener + "  size= " + listeners.size());
            }
        }
    }

    /**
     * Does nothing for a listener that is not registered; since duplicates are never added, one
     * remove clears it completely.
     */
    public void unregister(PlayerListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
            Log.d(tag, "unRegister: " + listener + "  size= " + listeners.size());
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // The log call sits inside the loop, so the message appears once per registered listener
        // and not at all when none are registered.
        for (PlayerListener listener : listeners) {
            Log.d(tag, "onVideoSizeChanged: ");
            listener.onVideoSizeChanged(videoSize);
        }
    }

    @Override
    public void onPause() {
        for (PlayerListener listener : listeners) {
            Log.d(tag, "onPause: ");
            listener.onPause();
        }
    }

    @Override
    public void onComplete() {
        for (PlayerListener listener : listeners) {
            Log.d(tag, "onComplete: ");
            listener.onComplete();
        }
    }

    @Override
    public void onStart() {
        for (PlayerListener listener : listeners) {
            Log.d(tag, "onStart: ");
            listener.onStart();
        }
    }

    @Override
    public void onResume() {
        for (PlayerListener listener : listeners) {
            Log.d(tag, "onPlay: ");
            listener.onResume();
        }
    }

    @Override
    public void onFirstLoading(String url, Bitmap cover) {
        for (PlayerListener listener : listeners) {
            // Delivered without logging, as are the seek-bar, touch-release and player-state
            // events.
            listener.onFirstLoading(url, cover);
        }
    }

    @Override
    public void onReady() {
        for (PlayerListener listener : listeners) {
            Log.d(tag, "onStart: ");
            listener.onReady();
        }
    }

    @Override
    public void onError(String msg) {
        for (PlayerListener listener : listeners) {
            Log.d(tag, "onError: ");
            listener.onError(msg);
        }
    }

    @Override
    public void onCoverViewVisibilityChanged(boolean isVisible) {
        for (PlayerListener listener : listeners) {
            Log.d(tag, "onCoverViewVisibilityChanged: " + isVisible);
            listener.onCoverViewVisibilityChanged(isVisible);
        }
    }

    @Override
    public void onProgress(long position, long duration, int progress, int bufferPercent) {
        for (PlayerListener listener : listeners) {
            // Each value is clamped with Math.max(0, x), and the same clamped values are logged
            // and delivered; for example, position -1 and duration 5000 reach listeners as 0 and
            // 5000.
            Log.d(tag, "onProgress: " + "currentPos= " + Math.max(0, position) + " duration= " + Math.max(0, duration) + " progress= " + Math.max(0, progress) + " bufferedPercentage= " + Math.max(0, bufferPercent));
            listener.onProgress(Math.max(0, position), Math.max(0, duration), Math.max(0, progress), Math.max(0, bufferPercent));
        }
    }

    @Override
    public void onMobileNet() {
        for (PlayerListener listener : listeners) {
            Log.d(tag, "onComplete: ");
            listener.onMobileNet();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        for (PlayerListener listener : listeners) {
            listener.onStopTrackingTouch(bar);
        }
    }

    @Override
    public void onSeekBarChanged(SeekBar bar, int value, boolean fromUser) {
        for (PlayerListener listener : listeners) {
            listener.onSeekBarChanged(bar, value, fromUser);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        for (PlayerListener listener : listeners) {
            Log.d(tag, "onPositionDiscontinuity: " + reason);
            listener.onPositionDiscontinuity(reason);
        }
    }

    @Override
    public void onBuffering() {
        for (PlayerListener listener : listeners) {
            Log.d(tag, "onBuffering: ");
            listener.onBuffering();
        }
    }

    @Override
    public void onPlayerState(boolean playWhenReady, int playbackState) {
        for (PlayerListener listener : listeners) {
            listener.onPlayerState(playWhenReady, playbackState);
        }
    }

}
