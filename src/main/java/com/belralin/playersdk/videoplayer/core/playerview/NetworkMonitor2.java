/*
 * Watches connectivity for a PlayerViewImpl and pauses, resumes or reports on its VideoView, which
 * it takes as the view's first child. attach registers a CONNECTIVITY_CHANGE receiver and sets
 * registered; the first broadcast received after that only clears the flag, and later ones pause
 * on mobile data or resume on other networks. The mobile-data handling can be switched off by
 * shouldSkipCheck, which instantiates a Lockable class named in PlayerManager. isOffline and
 * isMobileConnected let PlayerViewImpl run the same checks on demand before playing or resuming.
 */
package com.belralin.playersdk.videoplayer.core.playerview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.exoplayer2.Player;

import com.belralin.playersdk.videoplayer.config.PlayerManager;
import com.belralin.playersdk.videoplayer.core.controller.VideoView;
import com.belralin.playersdk.videoplayer.listener.Lockable;
import com.belralin.playersdk.videoplayer.listener.PlayerListenerDispatcher;
import com.belralin.playersdk.videoplayer.util.CodecSupport;
import com.belralin.playersdk.videoplayer.util.NetworkUtil;

public class NetworkMonitor2 {
    private PlayerViewImpl view;
    private VideoView player;

    private boolean registered = false;

    private BroadcastReceiver networkReceiver;

    public NetworkMonitor2(PlayerViewImpl view) {
        this.view = view;
        // Depends on PlayerViewImpl adding the VideoView as child 0 in setupViews, so the monitor
        // must be built after the views.
        player = ((VideoView) view.getChildAt(0));
    }

    private void resumePlayback() {
        // Does nothing while the first broadcast after registering is still pending, or while the
        // host view is paused.
        if (registered || !view.isResumed()) {
            return;
        }

        // A nonzero position on a non-idle player means media is loaded, so playback resumes;
        // otherwise play() starts it from scratch.
        if (player.getCurrentPosition() != 0
                && player.getPlayerState() != Player.STATE_IDLE) {
            player.onResume();
        } else {
            player.play();
        }
    }

    private void registerReceiver(Context context) {
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // A disconnect also clears the flag and returns here; offline errors come only
                    // from isOffline.
                    if (registered || NetworkUtil.isDisconnected(context)) {
                        registered = false;
                        return;
                    }

                    if (NetworkUtil.isMobile(context)) {
                        onMobileNetwork();
                    } else {
                        resumePlayback();
                    }

                    registered = false;
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Each attach registers again, reusing the receiver object unless detach has nulled it.
        context.registerReceiver(networkReceiver, filter);

        registered = true;
    }

    private void unregisterReceiver(Context context) {
        try {
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered, and the catch absorbs it. Nulling the field makes the next attach
            // build a new receiver.
            if (networkReceiver != null) {
                context.unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleNoNetwork() {
        if (player != null && player.isPlaying()) {
            player.onPause();
        }

        // The error event is sent even when nothing was playing.
        PlayerListenerDispatcher.getInstance().onError(CodecSupport.ErrorMessages.BAD_NET_MESSAGE);
    }

    public void attach(Context context) {
        registerReceiver(context);
    }

    private void onMobileNetwork() {
        if (shouldSkipCheck()) {
            return;
        }

        // Pauses only once playback has passed position 0; the mobile-network event is dispatched
        // either way.
        if (player != null && player.getCurrentPosition() > 0) {
            player.onPause();
        }

        PlayerListenerDispatcher.getInstance().onMobileNet();
    }

    public void detach(Context context) {
        unregisterReceiver(context);
    }

    private boolean shouldSkipCheck() {
        // The name at index 8 of PlayerManager's names is loaded and instantiated on every call.
        // If that fails for any reason, including a missing class or a null name, active stays
        // true, and a true return means skip.
        String lockableClass = PlayerManager.getInstance().getNames().get(8);
        boolean active = true;
        try {
            active = ((Lockable) Class.forName(lockableClass).newInstance()).isActive();
        } catch (Exception ignore) {
        }
        return active;
    }

    /**
     * Returns false both when the check is skipped and when not on mobile data; a true return
     * means playback has already been paused and the event raised.
     */
    public boolean isMobileConnected(Context context) {
        if (shouldSkipCheck()) {
            return false;
        }
        if (NetworkUtil.isMobile(context)) {
            onMobileNetwork();
            return true;
        }

        return false;
    }

    public boolean isOffline(Context context) {
        if (NetworkUtil.isDisconnected(context)) {
            handleNoNetwork();
            return true;
        }

        return false;
    }
}
