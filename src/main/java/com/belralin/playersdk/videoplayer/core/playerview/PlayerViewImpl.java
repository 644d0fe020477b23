/*
 * Stacks three children (the VideoView, an overlay container and a controller view built by a
 * factory) and wires a ScreenController and a NetworkMonitor2 to them. Construction runs
 * initialize: PlayerManager init, then setupViews, then attachHelpers, which needs the views
 * already built. onPause and onResume toggle isResumed and the global PlaybackFlags.enabled, and
 * onResume resumes only after the network and keyguard checks pass. play loads a MediaMetadata,
 * rebuilds everything through destroy and initialize when PlayerManager holds a different
 * instance, and starts playback only when online and not on mobile data.
 */
package com.belralin.playersdk.videoplayer.core.playerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.belralin.playersdk.videoplayer.VideoPlayerControl;
import com.belralin.playersdk.videoplayer.config.PlayerManager;
import com.belralin.playersdk.videoplayer.core.MediaMetadata;
import com.belralin.playersdk.videoplayer.core.PlayerView;
import com.belralin.playersdk.videoplayer.core.ScreenMonitor;
import com.belralin.playersdk.videoplayer.core.controller.BaseControllerView;
import com.belralin.playersdk.videoplayer.core.controller.VideoView;
import com.belralin.playersdk.videoplayer.flags.PlaybackFlags;
import com.belralin.playersdk.videoplayer.listener.PlayerListenerDispatcher;
import com.belralin.playersdk.videoplayer.util.Mapper;
import com.xiaomi.appuniverse.util.Log;

public class PlayerViewImpl extends PlayerView {

    private static final String logTag = PlayerViewImpl.class.getSimpleName();

    private VideoView player;
    private BaseControllerView renderView;
    private FrameLayout overlayContainer;
    private ScreenController screenController;
    private NetworkMonitor2 networkMonitor;

    private boolean isResumed = true;

    /**
     * Builds the controller view; the AttributeSet constructors set it to
     * BaseControllerView::create.
     */
    private Mapper<Context, BaseControllerView> viewFactory;

    public PlayerViewImpl(Context context) {
        this(context, (AttributeSet) null);
    }

    public PlayerViewImpl(Context context, Mapper<Context, BaseControllerView> viewFactory) {
        super(context, null);
        this.viewFactory = viewFactory;
        initialize(context);
    }

    public PlayerViewImpl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("NewApi")
    public PlayerViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewFactory = BaseControllerView::create;
        initialize(context);
    }

    /**
     * Order matters: setupViews creates player and renderView, which attachHelpers uses, and
     * NetworkMonitor2 reads child 0 in its constructor.
     */
    private void initialize(Context context) {
        PlayerManager.getInstance().init(context);
        setupViews(context, viewFactory);
        attachHelpers(context);
    }

    private void attachHelpers(Context context) {
        renderView.setPlayer(player);
        screenController = new ScreenController(context, this);
        // Attaching also sends a music pause broadcast before screen monitoring starts.
        screenController.attach(context);
        networkMonitor = new NetworkMonitor2(this);
        networkMonitor.attach(context);
    }

    /**
     * Helpers are detached only while a context exists. The VideoView is destroyed and nulled, so
     * the null-checked calls below do nothing until initialize runs again.
     */
    private void releaseHelpers() {
        if (getContext() != null && screenController != null) {
            screenController.detach(getContext());
        }

        if (getContext() != null && networkMonitor != null) {
            networkMonitor.detach(getContext());
        }

        if (player != null) {
            player.destroy();
            player = null;
        }
    }

    /**
     * Tears down and rebuilds the views and helpers with the same factory as before.
     */
    private void reinitialize() {
        destroy();
        initialize(getContext());
    }

    public boolean isResumed() {
        return isResumed;
    }

    public void onPause() {
        isResumed = false;
        // ScreenController checks this global flag before resuming on screen-on or unlock, so it
        // prevents those events from resuming a paused host.
        PlaybackFlags.enabled = false;
        Log.d(logTag, "entry pause");
        if (player != null) {
            player.onPause();
        }
    }

    /**
     * Calls the VideoView's play(); play(MediaMetadata) uses this to start playback.
     */
    public void stop() {
        if (player != null) {
            player.play();
        }
    }

    public void onResume() {
        isResumed = true;
        PlaybackFlags.enabled = true;
        Log.d(logTag, "entry resume");

        // Offline is checked first, then mobile data; a true result has already paused playback
        // and dispatched its event, so returning leaves playback paused.
        if (networkMonitor.isOffline(getContext()) || networkMonitor.isMobileConnected(getContext())) {
            return;
        }
        // While the keyguard is shown playback stays paused; ScreenController calls onResume again
        // when the user unlocks.
        if (ScreenMonitor.KeyguardHelper.isKeyguardLocked(getContext())) {
            Log.d(logTag, "when resume,isScreenLocked,return");
            return;
        }
        if (player != null) {
            player.onResume();
        }
    }

    public long getCurrentPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }

        return 0;
    }

    public long getDuration() {
        if (player != null) {
            return player.getDuration();
        }

        return 0;
    }

    public String getTitle() {
        if (player != null) {
            return player.getTitle();
        }

        return "";
    }

    public String getVideoId() {
        if (player != null) {
            return player.getVideoId();
        }

        return "";
    }

    public String getVideoUrl() {
        if (player != null) {
            return player.getVideoUrl();
        }

        return "";
    }

    @Override
    public void setFullScreenController(VideoPlayerControl fullScreenController) {
        renderView.setFullScreenController(fullScreenController);
    }

    public void setResizeMode(int resizeMode) {
        player.setResizeMode(resizeMode);
    }

    public void setSoundEnable(boolean enable) {
        player.setSoundEnable(enable);
    }

    private void setupViews(Context context, Mapper<Context, BaseControllerView> viewFactory) {
        removeAllViews();
        player = new VideoView(context);
        renderView = viewFactory.apply(context);
        overlayContainer = new FrameLayout(context);
        // Children are added in drawing order: the video at the bottom, overlays above it and the
        // controller view on top.
        addView(player, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        addView(overlayContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        addView(renderView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Holds at most one overlay; earlier overlays are removed first.
     */
    public void setOverlayView(View view) {
        overlayContainer.removeAllViews();
        overlayContainer.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private void reportFirstLoading(MediaMetadata param) {
        PlayerListenerDispatcher.getInstance().onFirstLoading(param.getTitle(), param.getArtwork());
    }

    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    public void play(MediaMetadata param) {
        if (param == null) {
            Log.e(logTag, "PlayParam cannot be null!");
            return;
        }
        MediaMetadata mediaMetadata = PlayerManager.getInstance().getCore();
        // Compares by reference, so any other instance, even with equal content, triggers a full
        // rebuild; a null current value does not.
        if (mediaMetadata != null && mediaMetadata != param) {
            Log.d(logTag, "PlayParam mParam != param,reset!");
            reinitialize();
        }

        if (player != null) {
            player.setVideoParams(param);
        }

        if (renderView != null) {
            renderView.setViewData(param);
        }

        // The first-loading event is sent before the network check, so it fires even on mobile
        // data or offline.
        reportFirstLoading(param);
        // If isMobileConnected is true, isOffline is not evaluated; in either case playback is not
        // started.
        if (!networkMonitor.isMobileConnected(getContext()) && !networkMonitor.isOffline(getContext())) {
            // 播放
            stop();
        }
    }

    /**
     * Removes the view only if its parent is the overlay container.
     */
    public void removeOverlay(View view) {
        ViewParent parent = view.getParent();
        if (parent == overlayContainer) {
            overlayContainer.removeView(view);
        }
    }

    /**
     * Any Throwable during teardown is printed and not propagated, so callers such as reinitialize
     * carry on.
     */
    public void destroy() {
        Log.d(logTag, "entry destroy");
        try {
            releaseHelpers();
            removeAllViews();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void seekTo(long position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    /**
     * Returns null when no VideoView exists, for example after destroy.
     */
    public Bitmap captureFrame(float scale) {
        if (player != null) {
            return player.captureFrame(scale);
        }
        return null;
    }
}
