/*
 * Ties screen events to a PlayerViewImpl. attach broadcasts a music pause command and starts a
 * ScreenMonitor whose listener pauses the view on screen-off. The listener resumes the view on
 * screen-on or unlock only while PlaybackFlags.enabled is set. detach and release stop the monitor
 * and drop it.
 */
package com.belralin.playersdk.videoplayer.core.playerview;

import android.content.Context;
import android.content.Intent;

import com.belralin.playersdk.videoplayer.core.ScreenMonitor;
import com.belralin.playersdk.videoplayer.flags.PlaybackFlags;

public class ScreenController {

    private PlayerViewImpl view;

    private ScreenMonitor screenMonitor;

    public ScreenController(Context context, PlayerViewImpl view) {
        this.view = view;
    }

    /**
     * view.onResume repeats the network and keyguard checks, so a screen-on while locked stays
     * paused until onUserPresent fires.
     */
    private ScreenMonitor.ScreenListener screenListener = new ScreenMonitor.ScreenListener() {

        @Override
        public void onUserPresent() {
            if (PlaybackFlags.enabled) {
                view.onResume();
            }
        }

        @Override
        public void onScreenOff() {
            // PlayerViewImpl.onPause clears PlaybackFlags.enabled, which the screen-on and unlock
            // handlers check before resuming.
            view.onPause();
        }

        @Override
        public void onScreenOn() {
            if (PlaybackFlags.enabled) {
                view.onResume();
            }
        }

    };

    private void init(Context context) {
        sendPauseBroadcast(context);
        createController(context);
    }

    private void createController(Context context) {
        screenMonitor = new ScreenMonitor(context, screenListener);
        screenMonitor.startMonitor();
    }

    private void sendPauseBroadcast(Context context) {
        // Asks music services that handle this command action to pause; it is sent once on each
        // attach.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        context.sendBroadcast(intent);
    }

    protected void detach(Context context) {
        release();
    }

    protected void attach(Context context) {
        init(context);
    }

    /**
     * A second call finds the monitor null and does nothing.
     */
    public void release() {
        if (screenMonitor != null) {
            screenMonitor.stopMonitor();
            screenMonitor = null;
        }
    }
}
