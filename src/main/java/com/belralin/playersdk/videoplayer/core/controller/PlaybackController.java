/*
 * Wraps an ExoPlayer instance for one VideoView and routes play, pause, resume and restart
 * requests through setPlaying. setPlaying first requests or drops audio focus, then changes
 * playWhenReady inside a task posted to the player's application looper, firing the dispatcher's
 * resume or pause event when isPlaying shows the state will change. init starts a timer whose
 * ticks run updateProgress on the handler, which caches position, duration and percentages in
 * fields for ProgressHandler to report. autoPause and autoResume share autoPaused and wasPlaying,
 * so an automatic resume restores only the state an automatic pause captured. release undoes the
 * click registration, the timer and audio focus.
 */
package com.belralin.playersdk.videoplayer.core.controller;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.belralin.playersdk.videoplayer.ViewIds;
import com.belralin.playersdk.videoplayer.config.PlayerManager;
import com.belralin.playersdk.videoplayer.listener.ControlListenerAdapter;
import com.belralin.playersdk.videoplayer.listener.ControlListenerDispatcher;
import com.belralin.playersdk.videoplayer.listener.PlayerListenerDispatcher;
import com.belralin.playersdk.videoplayer.util.WeakReferenceHandler;
import com.xiaomi.appuniverse.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives play, pause, seek and audio focus for one VideoView, and relays the clicks it registers
 * for. Play-state changes are posted to the looper from player.getApplicationLooper(), so they do nothing while no
 * player is set.
 */
public class PlaybackController {
    private static final String logTag = "e";

    private VideoView videoView;
    private Timer progressTimer;
    private Handler progressHandler;

    private SimpleExoPlayer player;
    /**
     * Cached by updateProgress and read by ProgressHandler; onNetTipClick also reads
     * playbackPercent to choose between retry and resume.
     */
    private long position, duration;
    private int bufferPercent, playbackPercent;
    /**
     * autoPaused is set when autoPause's posted task runs and cleared by autoResume or a net-tip
     * click; wasPlaying holds the play state captured at that pause and starts as true.
     */
    private boolean autoPaused = false, wasPlaying = true;

    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    /**
     * Registered with ControlListenerDispatcher in init and unregistered in release; each override
     * calls super first and then acts only for its matching view ids.
     */
    ControlListenerAdapter clickListener = new ControlListenerAdapter() {
        @Override
        public void onCompleteClick(int viewId) {
            super.onCompleteClick(viewId);
            if (viewId == ViewIds.player_compete_restart) {
                restart();
            }
        }

        @Override
        public void onErrorClick(int viewId) {
            super.onErrorClick(viewId);
            if (viewId == ViewIds.player_error_retry) {
                retry();
            }
        }

        @Override
        public void onNetTipClick(int viewId) {
            super.onNetTipClick(viewId);
            // The accepted view ids are group 1 of PlayerManager's groups; a null or empty group
            // makes the click do nothing.
            ArrayList<Integer> types = PlayerManager.getInstance().getGroups().get(1);
            if (types != null && !types.isEmpty() && types.contains(viewId)) {
                // Below 1% of the duration, playback reloads through retry; for example, position
                // 500 of duration 60000 gives 500*100/60000 = 0 in integer math. Otherwise
                // playback simply resumes.
                if (playbackPercent <= 0) {
                    retry();
                } else {
                    setPlaying(true);
                }

                // Cleared so a later autoResume does not reapply the state captured before the
                // user acted.
                autoPaused = false;
            }
        }
    };

    public PlaybackController(VideoView videoView) {
        this.videoView = videoView;
        this.progressHandler = new ProgressHandler(this);
        // The focus listener keeps the controller only through a WeakReference, so audio focus
        // callbacks do not keep this object reachable.
        audioFocusListener = new AudioFocusListener(this);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Handles the empty message updateProgress sends after caching values, and reads those fields
     * from the enclosing controller. It stays silent while isPlaying is false or once
     * playbackPercent reaches 100.
     */
    private class ProgressHandler extends WeakReferenceHandler<PlaybackController> {
        public ProgressHandler(PlaybackController owner) {
            super(owner);
        }

        @Override
        protected void onMessage(Message msg, PlaybackController owner) {
            super.onMessage(msg, owner);
            if (isPlaying() && playbackPercent != 100) {
                PlayerListenerDispatcher.getInstance().onProgress(position, duration, playbackPercent, bufferPercent);
            }
        }
    }

    private static class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        private WeakReference<PlaybackController> controllerRef;

        public AudioFocusListener(PlaybackController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Permanent and transient loss both pause, while gain events are ignored, so regaining
            // focus never resumes playback. It calls dispatchPlayState rather than setPlaying, so
            // the focus state is not changed from inside the focus callback.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                PlaybackController controller = controllerRef.get();
                if (controller != null) {
                    controller.dispatchPlayState(false);
                }
            }
        }
    }

    /**
     * Used by the error-retry click and the early net-tip case; delegates to the VideoView's
     * play() instead of only toggling playWhenReady.
     */
    private void retry() {
        if (videoView != null) {
            videoView.play();
        }
    }

    /**
     * Registers the click listener and starts a once-a-second timer that reads the progress on the
     * handler's thread and reports it through ProgressHandler.
     */
    void init() {
        registerClickListener();
        // The true argument makes the timer thread a daemon; the first tick runs at delay 0, then
        // one every 1000 ms. The timer thread only posts, so the player is read on the handler's
        // looper.
        progressTimer = new Timer(true);
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                progressHandler.post(PlaybackController.this::updateProgress);
            }
        }, 0, 1000);
    }

    /**
     * Does nothing before setPlayer. A duration of 0 or below gives percent 0; position 30000 of
     * duration 120000 gives 30000*100/120000 = 25.
     */
    private void updateProgress() {
        if (player == null) {
            return;
        }
        position = player.getCurrentPosition();
        duration = player.getDuration();
        bufferPercent = player.getBufferedPercentage();
        playbackPercent = duration > 0 ? (int) (position * 100 / duration) : 0;
        progressHandler.sendEmptyMessage(0);
    }

    public boolean getPlayWhenReady() {
        return player != null && player.getPlayWhenReady();
    }

    public int getBufferPercentage() {
        return player != null ? player.getBufferedPercentage() : 0;
    }

    public long getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public int getPlaybackState() {
        return player != null ? player.getPlaybackState() : Player.STATE_IDLE;
    }

    /**
     * Also requires the calling thread to be the main thread, so from any other thread it returns
     * false even during playback.
     */
    public boolean isPlaying() {
        return player != null && isMainThread() && player.isPlaying();
    }

    public boolean isWasPlaying() {
        return wasPlaying;
    }

    void pausePlayback() {
        setPlaying(false);
    }

    public void togglePlayback() {
        if (player == null) {
            return;
        }

        // The isPlaying check and the toggle both run in the same posted task, so the state is
        // read at the moment it is flipped.
        new Handler(player.getApplicationLooper()).post(() -> {
            if (isPlaying()) {
                pausePlayback();
            } else {
                resumePlayback();
            }
        });
    }

    /**
     * seekTo takes a percentage, so 0 is the start of the media.
     */
    public void restart() {
        setPlaying(true);
        seekTo(0);
    }

    void resumePlayback() {
        setPlaying(true);
    }

    /**
     * Sets playWhenReady directly, so no pause event is dispatched. The timer is cancelled before
     * the handler is cleared, so no new tick is posted after the queue is emptied. The player
     * reference is kept.
     */
    protected void release() {
        updateAudioFocus(false);

        if (player != null) {
            player.setPlayWhenReady(false);
        }

        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }

        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }

        ControlListenerDispatcher.getInstance().unregister(clickListener);
    }

    public int getRepeatMode() {
        return player != null ? player.getRepeatMode() : Player.REPEAT_MODE_OFF;
    }

    public long getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    /**
     * Acts only after an autoPause whose posted task has run; clearing the flag makes a second
     * call a no-op.
     */
    void autoResume() {
        if (!autoPaused) {
            return;
        }
        Log.d(logTag, "autoResume: " + wasPlaying);
        setPlaying(wasPlaying);
        autoPaused = false;
    }

    protected void registerClickListener() {
        ControlListenerDispatcher.getInstance().register(clickListener);
    }

    /**
     * Audio focus changes at once on the calling thread; the player change happens later in the
     * posted task.
     */
    private void setPlaying(boolean isPlay) {
        updateAudioFocus(isPlay);

        dispatchPlayState(isPlay);
    }

    private void dispatchPlayState(boolean isPlay) {
        if (player == null) {
            return;
        }

        // The event is chosen before playWhenReady changes: onResume fires only if isPlaying was
        // false, and onPause only if it was true. The inner null check covers setPlayer(null)
        // between posting and running.
        new Handler(player.getApplicationLooper()).post(() -> {
            if (isPlay) {
                if (!isPlaying()) {
                    PlayerListenerDispatcher.getInstance().onResume();
                }
            } else {
                if (isPlaying()) {
                    PlayerListenerDispatcher.getInstance().onPause();
                }
            }

            if (player != null) {
                player.setPlayWhenReady(isPlay);
            }
        });
    }

    /**
     * The guard stops a repeated pause from overwriting wasPlaying with false. autoPaused becomes
     * true only when the posted task runs, so an autoResume called before then does nothing.
     */
    void autoPause() {
        if (autoPaused) {
            return;
        }
        if (player != null) {

            new Handler(player.getApplicationLooper()).post(() -> {
                wasPlaying = isPlaying();
                Log.d(logTag, "autoPause: " + wasPlaying);
                setPlaying(false);
                autoPaused = true;
            });
        }
    }

    /**
     * The argument is a percentage of getDuration, not milliseconds. For example, 40 with duration
     * 200000 seeks to 200000*40/100 = 80000; multiplying before dividing keeps whole-millisecond
     * precision.
     */
    public void seekTo(long percent) {  // 百分比
        Log.e(logTag, "seekTo: " + percent);
        if (player != null) {
            long duration = getDuration();
            long position = (duration * percent) / 100;
            player.seekTo(position);
        }
    }

    /**
     * Focus is requested only for play with sound enabled on the VideoView; every other case,
     * including muted playback, abandons it. The request uses STREAM_MUSIC with
     * AUDIOFOCUS_GAIN_TRANSIENT, and nothing happens while PlayerManager has no context.
     */
    public void updateAudioFocus(boolean isPlay) {
        Context context = PlayerManager.getInstance().getContext();
        if (context == null || audioFocusListener == null) {
            return;
        }

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (isPlay && videoView != null && videoView.isSoundEnabled()) {
            audio.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            audio.abandonAudioFocus(audioFocusListener);
        }
    }
}
