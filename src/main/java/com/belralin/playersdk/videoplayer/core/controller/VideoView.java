/*
 * Hosts a texture view inside an aspect-ratio layout and drives a SimpleExoPlayer that renders
 * into it, reporting playback events through the PlayerListenerDispatcher singleton.
 * setVideoParams stores the video fields and then either adopts a player handed over in the
 * MediaMetadata or builds a new one. play() records a start request; once a Surface exists,
 * playVideo binds it, prepares the media source at most once and seeks to the saved position.
 * Losing the surface or calling destroy saves position and playWhenReady, clears sourcePrepared
 * and caches or releases the player, so the next playVideo resumes from that point. The flags
 * firstReady, playRequested and pendingStart decide whether a READY state is reported as onStart
 * or onReady.
 */
package com.belralin.playersdk.videoplayer.core.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.device.DeviceInfo;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.video.VideoSize;
import com.belralin.playersdk.videoplayer.LayoutIds;
import com.belralin.playersdk.videoplayer.PlayerAspectRatioFrameLayout;
import com.belralin.playersdk.videoplayer.ViewIds;
import com.belralin.playersdk.videoplayer.config.PlayerManager;
import com.belralin.playersdk.videoplayer.core.CustomTextureView;
import com.belralin.playersdk.videoplayer.core.MediaMetadata;
import com.belralin.playersdk.videoplayer.core.MediaSourceBuilder;
import com.belralin.playersdk.videoplayer.core.PlayerControl;
import com.belralin.playersdk.videoplayer.listener.PlayerListenerDispatcher;
import com.belralin.playersdk.videoplayer.util.CodecSupport;
import com.belralin.playersdk.videoplayer.util.ViewUtils;
import com.xiaomi.appuniverse.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 业务方需要调用 {@link #setVideoParams} 方法传入视频对象，
 * 没有视频对象，视频无法播放。
 */
public class VideoView extends FrameLayout implements PlayerControl {

    /**
     * Log tag used by every log call here except the decoder-failure logs in onPlayerError.
     */
    private String tag = VideoView.class.getSimpleName();

    /**
     * Answers the position, duration, buffer and state queries and does the pause and resume work.
     * It receives each new or adopted player through setPlayer, so those queries follow whichever
     * player is current.
     */
    private final PlaybackController playerHelper = new PlaybackController(this);

    private CustomTextureView textureView = null;

    /**
     * When true, the next READY state is treated as the first one: it emits onStart if
     * playRequested is set, otherwise nothing, instead of onReady. It is set by surface
     * availability, attachPlayer and destroy, and cleared by handlePlaybackState.
     */
    public boolean firstReady = false;
    /**
     * Wraps the TextureView's SurfaceTexture. It is null until onSurfaceTextureAvailable and again
     * after onSurfaceTextureDestroyed; play() checks it to decide between playing now and waiting
     * for the texture.
     */
    private Surface surface;

    /**
     * videoId is filled from the metadata subtitle and passed with videoUrl to MediaSourceBuilder;
     * title falls back to "" when the metadata has none.
     */
    private String videoId, videoUrl, title;
    /**
     * Start position in milliseconds for seekToSavedPosition. It is first set from
     * mediaMetadata.getDuration(), then overwritten with the live position whenever the player is
     * released or fails.
     */
    private long savedPosition;
    private boolean playWhenReady;
    private boolean looping;
    /**
     * Passed as the loop count to LoopingMediaSource when looping is set; it is taken from
     * mediaMetadata.getMediaType().
     */
    private int loopCount;
    private boolean hasError;
    /**
     * True once a source has been given to the current player, so prepareMediaSource does not
     * prepare it twice. Errors, surface loss and destroy clear it; attachPlayer derives it from
     * the adopted player's state.
     */
    private boolean sourcePrepared = false;
    /**
     * Set only by attachPlayer. playVideo consumes it to replay the adopted player's current state
     * once through handlePlaybackState.
     */
    private boolean pendingStart = false;
    /**
     * Set by play() and consumed by the first READY state, so onStart is dispatched at most once
     * per request.
     */
    private boolean playRequested = false;
    private PlayerAspectRatioFrameLayout aspectRatioLayout;
    private SimpleExoPlayer player;
    /**
     * Maps to player volume 1 when true and 0 when false. It is applied when playVideo runs, or
     * immediately by setSoundEnable if a player exists.
     */
    private boolean soundEnabled = false;

    public VideoView(Context context) {
        super(context);
        initialize();
    }

    /**
     * Only builds the view tree; no player is created until setVideoParams or playVideo calls
     * initPlayer.
     */
    private void initialize() {
        initView();
    }

    /**
     * The texture listener must be attached here, because its availability callback is what
     * triggers playVideo for a play() issued before the surface exists.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(LayoutIds.player_video_view, this, true);
        textureView = findViewById(ViewIds.player_video_surface_view);
        textureView.setSurfaceTextureListener(surfaceListener);
        aspectRatioLayout = findViewById(ViewIds.player_video_view_root);
        setResizeMode(3);
        Log.d(tag, "initView: ");
        // The helper is initialised before any player exists; it gets one later through setPlayer.
        playerHelper.init();
    }

    /**
     * Creates a player only when none is held, so a player adopted through attachPlayer is kept.
     * Both builder branches share the same media source factory and track selector; only the
     * renderers factory differs.
     */
    private void initPlayer() {
        if (player == null) {
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext().getApplicationContext());
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(getContext().getApplicationContext());

            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);

            DefaultRenderersFactory rendersFactory = null;
            // A custom renderers factory is used only when CodecSupport reports no adaptive
            // playback. It prefers extension renderers and hands H.264 decoders over in reversed
            // order.
            if (!CodecSupport.supportsAdaptivePlayback()) {
                rendersFactory = new DefaultRenderersFactory(getContext());
                rendersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
                // 对 H.264 反转解码器的优先顺序
                rendersFactory.setMediaCodecSelector(new MediaCodecSelector() {
                    @Override
                    public List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
                        List<MediaCodecInfo> decoderInfos = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
                        Log.i(tag, "mimeType: " + mimeType);
                        for (int i = 0; i < decoderInfos.size(); i++) {
                            Log.i(tag, "MediaCodecInfo  " + "name: " + decoderInfos.get(i).name + ", mimeType: " + decoderInfos.get(i).mimeType);
                        }
                        // For "video/avc" a decoder list of [A, B, C] becomes [C, B, A], so the
                        // library tries C first. The copy keeps the list returned by DEFAULT
                        // unmodified; other MIME types keep the default order.
                        if ("video/avc".equals(mimeType)) {
                            List<MediaCodecInfo> reversedDecoderInfos = new ArrayList<>(decoderInfos);
                            Collections.reverse(reversedDecoderInfos);
                            return reversedDecoderInfos;
                        } else {
                            return decoderInfos;
                        }

                    }
                });
            }
            if (rendersFactory != null) {
                SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(getContext(), rendersFactory);
                playerBuilder.setMediaSourceFactory(mediaSourceFactory);
                playerBuilder.setTrackSelector(trackSelector);
                player = playerBuilder.build();
            } else {
                SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(getContext());
                playerBuilder.setMediaSourceFactory(mediaSourceFactory);
                playerBuilder.setTrackSelector(trackSelector);
                player = playerBuilder.build();
            }

            // playerListener handles state changes, errors and discontinuities; eventListener
            // handles video size changes. Both stay registered on the player this view creates.
            player.addListener(playerListener);
            player.addListener(eventListener);
            // The helper must see the new player before any query, or its position and state
            // answers would refer to the previous one.
            playerHelper.setPlayer(player);
        }
    }

    /**
     * 播放视频
     */
    private void playVideo() {
        // An empty URL is reported as an error and nothing else happens; this repeats the check in
        // setVideoParams because play() can run without it.
        if (TextUtils.isEmpty(videoUrl)) {
            Log.d(tag, "play() mPlayPath is null, do nothing");
            PlayerListenerDispatcher.getInstance().onError(CodecSupport.ErrorMessages.URL_EMPTY_MESSAGE);
            return;
        }
        if (player == null) {
            initPlayer();
        }
        // Binding the surface on every call reattaches video output after a new SurfaceTexture has
        // replaced the previous one.
        player.setVideoSurface(surface);
        player.setPlayWhenReady(playWhenReady);
        if (playerHelper != null) {
            playerHelper.updateAudioFocus(playWhenReady);
        }
        // Does nothing if the current player already has a source, which is the case for an
        // adopted player that was past STATE_IDLE.
        prepareMediaSource();

        if (player != null) {
            // pendingStart is set only by attachPlayer. A player handed over in MediaMetadata may
            // already have passed its state change, so the value of player.getPlaybackState() is replayed once as
            // the playback state to emit the start or ready callbacks.
            if (pendingStart) {
                pendingStart = false;
                handlePlaybackState(true, player.getPlaybackState());
            }
            player.setVolume(soundEnabled ? 1f : 0);
        }
        // Seeking after prepare means a restart after surface loss continues from the position
        // saved in releasePlayer; a position of 0 skips the seek.
        seekToSavedPosition();
        Log.d(tag, "playVideo: " + savedPosition);
    }

    /**
     * Only a positive position triggers a seek; zero leaves the player at its default start.
     */
    private void seekToSavedPosition() {
        if (savedPosition > 0 && player != null) {
            player.seekTo(savedPosition);
        }
    }

    /**
     * Before dropping the player, it copies playWhenReady and position from the helper so a later
     * playVideo can restore them. When PlayerManager is initialized the player is paused and
     * cached rather than released. In every case the field becomes null, so the next playVideo
     * builds a fresh player through initPlayer.
     */
    private void releasePlayer() {
        if (player == null) return;
        if (playerHelper != null) {
            playWhenReady = playerHelper.getPlayWhenReady();
            savedPosition = playerHelper.getCurrentPosition();
        }
        if (PlayerManager.getInstance().isInitialized()) {
            // 缓存 Player
            player.setPlayWhenReady(false);
            PlayerManager.getInstance().cachePlayer(player);
        } else {
            // 释放播放器
            player.release();
        }
        player = null;
    }

    /**
     * Delegates to the helper; 0 is returned only if no helper exists.
     */
    @Override
    public int getBufferPercentage() {
        if (playerHelper != null) {
            return playerHelper.getBufferPercentage();
        }
        return 0;
    }

    @Override
    public long getCurrentPosition() {
        return playerHelper != null ? playerHelper.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return playerHelper != null ? playerHelper.getDuration() : 0;
    }

    /**
     * Without a helper the state reads as STATE_IDLE, so callers see an idle player rather than a
     * missing one.
     */
    @Override
    public int getPlayerState() {
        return playerHelper != null ? playerHelper.getPlaybackState() : Player.STATE_IDLE;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public int getVideoHeight() {
        return 0;
    }

    public int getVideoWidth() {
        return 0;
    }


    /**
     * 播放视频，Surface 尚未就绪时刷新 textureView
     */
    public void play() {
        Log.d(tag, "play: ");
        playRequested = true;
        playWhenReady = true;
        if (surface != null) {
            playVideo();
        } else {
            ViewUtils.refreshTexture(textureView, true);
        }
    }

    /**
     * Adopts a player handed over through the metadata's tag. A null tag leaves the current player
     * untouched, and initPlayer then supplies one if needed.
     */
    private void attachPlayer(MediaMetadata mediaMetadata) {
        SimpleExoPlayer player = (SimpleExoPlayer) mediaMetadata.takeTag();
        if (player == null) return;
        // 换用另一个播放器时，先解绑并释放当前的播放器
        if (this.player != null && this.player != player) {
            this.player.removeListener(playerListener);
            this.player.clearVideoTextureView(this.textureView);
            releasePlayer();
        }
        this.player = player;
        // pendingStart and firstReady together make playVideo replay the adopted player's state,
        // so onStart can fire even though its READY transition happened before this view was
        // listening.
        this.pendingStart = true;
        // Taking sourcePrepared from the handed-over player (not idle once prepared) keeps prepareMediaSource from setting a new
        // source on a player that already has one.
        this.sourcePrepared = player.getPlaybackState() != Player.STATE_IDLE;
        this.firstReady = true;
        this.player.addListener(playerListener);
        playerHelper.setPlayer(player);
        this.player.addListener(eventListener);
    }

    /**
     * 销毁 VideoView
     */
    public void destroy() {
        Log.d(tag, "destroy: ");
        try {
            if (playerHelper != null) {
                playerHelper.release();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (player != null) {
                player.removeListener(playerListener);
                player.clearVideoTextureView(this.textureView);
                this.sourcePrepared = false;
                releasePlayer();
                this.pendingStart = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            this.firstReady = true;
            this.playRequested = true;
        }
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Forwards the mode to the aspect-ratio layout; initView uses this before any video size is
     * known.
     */
    public void setResizeMode(int resizeMode) {
        aspectRatioLayout.setResizeMode(resizeMode);
    }

    /**
     * The flag is stored even with no player, and playVideo applies it later. With a player,
     * volume and audio focus follow the flag immediately.
     */
    @Override
    public void setSoundEnable(boolean enable) {
        this.soundEnabled = enable;
        if (null == player) {
            return;
        }
        player.setVolume(enable ? 1F : 0F);
        if (null != playerHelper) {
            playerHelper.updateAudioFocus(enable);
        }
    }

    /**
     * Copies the metadata into fields. The subtitle becomes videoId, getMediaType() becomes
     * loopCount, getDuration() becomes the start position and isAutoPlay() becomes the sound flag.
     * On an empty URL it reports an error and returns before any player is adopted or built.
     * attachPlayer runs before initPlayer, so an adopted player stops initPlayer from creating a
     * second one.
     */
    public void setVideoParams(MediaMetadata mediaMetadata) {
        this.videoUrl = mediaMetadata.getUrl();
        this.videoId = mediaMetadata.getSubtitle();
        if (mediaMetadata.getTitle() != null) {
            this.title = mediaMetadata.getTitle().toString();
        } else {
            this.title = "";
        }
        this.looping = mediaMetadata.isLooping();
        this.loopCount = mediaMetadata.getMediaType();
        this.savedPosition = mediaMetadata.getDuration();
        this.soundEnabled = mediaMetadata.isAutoPlay();
        if (TextUtils.isEmpty(videoUrl)) {
            Log.d(tag, "play() mPlayPath is null, do nothing");
            PlayerListenerDispatcher.getInstance().onError(CodecSupport.ErrorMessages.URL_EMPTY_MESSAGE);
            return;
        }
        attachPlayer(mediaMetadata);
        initPlayer();
    }

    @Override
    public boolean isPlaying() {
        return playerHelper != null && playerHelper.isPlaying();
    }

    /**
     * Resumes through the helper; unlike play(), it does not set playRequested or wait for a
     * surface.
     */
    @Override
    public void start() {
        if (playerHelper != null) {
            playerHelper.resumePlayback();
        }
    }

    @Override
    public void seekTo(long position) {
        if (playerHelper != null) {
            playerHelper.seekTo(position);
        }
    }

    /**
     * 暂停播放视频
     */
    @Override
    public void pause() {
        if (playerHelper != null) {
            playerHelper.pausePlayback();
        }
    }

    /**
     * Lifecycle hooks for the host: they let the helper pause and later resume playback on its own
     * terms, separate from explicit pause() and start().
     */
    public void onResume() {
        if (playerHelper != null) {
            playerHelper.autoResume();
        }
    }

    public void onPause() {
        if (playerHelper != null) {
            playerHelper.autoPause();
        }
    }

    private void prepareMediaSource() {
        // Sets the source at most once until sourcePrepared is cleared by an error, a lost surface
        // or destroy. With looping set, the source is wrapped in LoopingMediaSource together with loopCount.
        if (!sourcePrepared && player != null) {
            MediaSource mediaSource = MediaSourceBuilder.createMediaSource(videoUrl, videoId);
            if (looping) {
                // LoopingMediaSource plays the child source loopCount times in a row; for example,
                // a loopCount of 3 plays the video three times.
                LoopingMediaSource loopingMediaSource = new LoopingMediaSource(mediaSource, loopCount);
                player.prepare(loopingMediaSource);
            } else {
                player.prepare(mediaSource);
            }
            sourcePrepared = true;
        }
    }

    /**
     * Maps a player state to dispatcher callbacks. For example, play() plus a fresh surface gives
     * the first READY, which emits onStart and clears both flags; a READY after later buffering
     * emits onReady. onPlayerState is dispatched for every state, including idle and unknown
     * values.
     */
    public void handlePlaybackState(boolean playWhenReady, int playbackState) {
        StringBuilder stateString = new StringBuilder()
                .append("playWhenReady=").append(playWhenReady)
                .append(", playbackState= ");
        switch (playbackState) {
            case Player.STATE_READY:
                stateString.append("ready");
                if (firstReady) {
                    firstReady = false;
                    if (playRequested) {
                        PlayerListenerDispatcher.getInstance().onStart();
                        playRequested = false;
                    }
                } else {
                    PlayerListenerDispatcher.getInstance().onReady();
                }
                break;
            case Player.STATE_ENDED:
                stateString.append("ended");
                // On end, progress is reported as complete, with duration given as both position
                // and total and the percent fixed at 100, before onComplete.
                PlayerListenerDispatcher.getInstance().onProgress(getDuration(), getDuration(), 100, getBufferPercentage());
                PlayerListenerDispatcher.getInstance().onComplete();
                break;
            case Player.STATE_BUFFERING:
                stateString.append("buffering");
                PlayerListenerDispatcher.getInstance().onBuffering();
                break;
            case Player.STATE_IDLE:
                stateString.append("idle");
                break;
            default:
                stateString.append("unknown");
                break;
        }
        Log.d(tag, stateString.toString() + "");
        PlayerListenerDispatcher.getInstance().onPlayerState(playWhenReady, playbackState);
    }

    /**
     * Drives the surface lifecycle: an available texture creates the Surface and starts playback,
     * and a destroyed texture releases both the Surface and the player.
     */
    TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.e(tag, "onSurfaceTextureAvailable  width==  " + width + " height== " + height);
            // A new surface means a new playback start, so the next READY is treated as the first
            // one again.
            VideoView.this.firstReady = true;
            setKeepScreenOn(true);
            VideoView.this.surface = new Surface(surface);
            playVideo();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.e(tag, "onSurfaceTextureSizeChanged  width==  " + width + " height== " + height);
        }

        // The Surface is released first, then the player is detached from the view and released or
        // cached. Clearing sourcePrepared makes the next playVideo prepare a source on the fresh
        // player. Returning true lets the TextureView release the SurfaceTexture itself.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            try {
                setKeepScreenOn(false);
                if (VideoView.this.surface != null) {
                    VideoView.this.surface.release();
                    VideoView.this.surface = null;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                if (player != null) {
                    player.removeListener(playerListener);
                    player.clearVideoTextureView(VideoView.this.textureView);
                    sourcePrepared = false;
                    releasePlayer();
                    pendingStart = false;
                    hasError = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

    };

    /**
     * Of all these overrides, only onVideoSizeChanged(VideoSize) adds behaviour; every other one
     * just calls the interface default.
     */
    Player.Listener eventListener = new Player.Listener() {

        @Override
        @Deprecated
        public void onSeekProcessed() {
            Player.Listener.super.onSeekProcessed();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onLoadingChanged(boolean isLoading) {
            Player.Listener.super.onLoadingChanged(isLoading);
        }

        @Override
        public void onDeviceVolumeChanged(int volume, boolean muted) {
            Player.Listener.super.onDeviceVolumeChanged(volume, muted);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int playbackState) {
            Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, playbackState);
        }

        @Override
        @Deprecated
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Player.Listener.super.onIsLoadingChanged(isLoading);
        }

        @Override
        public void onSkipSilenceEnabledChanged(boolean enabled) {
            Player.Listener.super.onSkipSilenceEnabledChanged(enabled);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Player.Listener.super.onIsPlayingChanged(isPlaying);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Player.Listener.super.onRepeatModeChanged(repeatMode);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Player.Listener.super.onPlayerError(error);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Player.Listener.super.onPlaybackStateChanged(playbackState);
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int reason) {
            Player.Listener.super.onPlaybackSuppressionReasonChanged(reason);
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onPositionDiscontinuity(int reason) {
            Player.Listener.super.onPositionDiscontinuity(reason);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.Listener.super.onTimelineChanged(timeline, reason);
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            Player.Listener.super.onMediaItemTransition(mediaItem, reason);
        }

        @Override
        public void onMediaMetadataChanged(com.google.android.exoplayer2.MediaMetadata mediaMetadata) {
            Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Player.Listener.super.onTracksChanged(trackGroups, trackSelections);
        }

        @Override
        @Deprecated
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            Player.Listener.super.onTimelineChanged(timeline, manifest, reason);
        }

        @Override
        public void onStaticMetadataChanged(List<Metadata> metadata) {
            Player.Listener.super.onStaticMetadataChanged(metadata);
        }

        @Override
        public void onRenderedFirstFrame() {
            Player.Listener.super.onRenderedFirstFrame();
        }

        @Override
        public void onMetadata(Metadata metadata) {
            Player.Listener.super.onMetadata(metadata);
        }

        @Override
        public void onVolumeChanged(float volume) {
            Player.Listener.super.onVolumeChanged(volume);
        }

        @Override
        public void onEvents(Player player, Player.Events events) {
            Player.Listener.super.onEvents(player, events);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
        }

        @Override
        public void onCues(List<Cue> cues) {
            Player.Listener.super.onCues(cues);
        }

        @Override
        public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
            Player.Listener.super.onDeviceInfoChanged(deviceInfo);
        }

        @Override
        public void onAvailableCommandsChanged(Player.Commands availableCommands) {
            Player.Listener.super.onAvailableCommandsChanged(availableCommands);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            if (aspectRatioLayout != null) {
                // A zero height gives a ratio of 1 instead of dividing by zero.
                float aspectRatio = videoSize.height == 0 ? 1 : (videoSize.width * videoSize.pixelWidthHeightRatio) / videoSize.height;
                // For example, 1920 by 1080 with a pixel ratio of 1 gives about 1.78, which the
                // layout uses to size itself according to its resize mode.
                aspectRatioLayout.setAspectRatio(aspectRatio);
            }
            PlayerListenerDispatcher.getInstance().onVideoSizeChanged(videoSize);
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            Player.Listener.super.onSurfaceSizeChanged(width, height);
        }

        @Override
        @Deprecated
        public void onVideoSizeChanged(
                int width,
                int height,
                int unappliedRotationDegrees,
                float pixelWidthHeightRatio
        ) {
            Player.Listener.super.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }

    };

    /**
     * Carries the callbacks this view acts on: legacy state changes go to handlePlaybackState,
     * errors save state and may re-prepare, and legacy discontinuities are forwarded to the
     * dispatcher.
     */
    Player.EventListener playerListener = new Player.EventListener() {

        @Override
        @Deprecated
        public void onSeekProcessed() {
            Player.EventListener.super.onSeekProcessed();
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int playbackState) {
            Player.EventListener.super.onPlayWhenReadyChanged(playWhenReady, playbackState);
        }

        /**
         * Player 状态变化回调
         *
         * @param playWhenReady
         * @param playbackState
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            handlePlaybackState(playWhenReady, playbackState);
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Player.EventListener.super.onIsLoadingChanged(isLoading);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Player.EventListener.super.onIsPlayingChanged(isPlaying);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Player.EventListener.super.onRepeatModeChanged(repeatMode);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Player.EventListener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }

        /**
         * 视频播放错误
         *
         * @param error
         */
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // The error is reported first. Clearing sourcePrepared and saving playWhenReady and
            // position lets a later playVideo prepare again and continue from the failure point.
            PlayerListenerDispatcher.getInstance().onError(error.getMessage());
            sourcePrepared = false;
            hasError = true;
            if (playerHelper != null) {
                playWhenReady = playerHelper.getPlayWhenReady();
                savedPosition = playerHelper.getCurrentPosition();
            }
            // Only decoder initialization failures get decoder details logged and player.prepare()
            // called; other errors stop after the state is saved.
            if (error.getRendererException() instanceof MediaCodecRenderer.DecoderInitializationException) {
                MediaCodecRenderer.DecoderInitializationException decoderException = (MediaCodecRenderer.DecoderInitializationException) error.getRendererException();
                MediaCodecInfo decoderInfo = decoderException.codecInfo;
                String description = "Decoder failed to initialize: " + decoderInfo.name;
                Log.d("EXO_V2", description);
                Log.d("EXO_V2", "Hardware? " + decoderInfo.hardwareAccelerated);
                Log.d("EXO_V2", "Mime type? " + decoderInfo.mimeType);
                Log.d("EXO_V2", "Is H264? " + "video/avc".equals(decoderInfo.mimeType));
                // Re-prepares the same player with its existing source; the new decoder order
                // chosen by initPlayer's selector only applies where that custom factory was used.
                player.prepare();
            }
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int reason) {
            Player.EventListener.super.onPlaybackSuppressionReasonChanged(reason);
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            Player.EventListener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onPositionDiscontinuity(int reason) {
            // Only the legacy single-argument form is forwarded; the two-position overload just
            // calls the default.
            PlayerListenerDispatcher.getInstance().onPositionDiscontinuity(reason);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.EventListener.super.onTimelineChanged(timeline, reason);
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            Player.EventListener.super.onMediaItemTransition(mediaItem, reason);
        }

        @Override
        public void onMediaMetadataChanged(com.google.android.exoplayer2.MediaMetadata mediaMetadata) {
            Player.EventListener.super.onMediaMetadataChanged(mediaMetadata);
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        @Deprecated
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
        }

        @Override
        public void onStaticMetadataChanged(List<Metadata> metadata) {
            Player.EventListener.super.onStaticMetadataChanged(metadata);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }


        @Override
        public void onEvents(Player player, Player.Events events) {
            Player.EventListener.super.onEvents(player, events);
        }

        @Override
        public void onAvailableCommandsChanged(Player.Commands availableCommands) {
            Player.EventListener.super.onAvailableCommandsChanged(availableCommands);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Player.EventListener.super.onPlaybackStateChanged(playbackState);
        }

    };

    /**
     * Captures the current frame scaled by the factor. For example, a 1080 by 1920 view with scale
     * 0.5 yields a 540 by 960 bitmap. It returns null when the view has no size yet or the capture
     * throws.
     */
    public Bitmap captureFrame(float scale) {
        try {
            if (null != textureView && 0 != textureView.getWidth() && 0 != textureView.getHeight()) {
                return textureView.getBitmap((int) (textureView.getWidth() * scale), (int) (textureView.getHeight() * scale));
            }
        } catch (Exception e) {
            //do nothing
        }

        return null;
    }

}
