/*
 * Turns a URL into an ExoPlayer MediaSource, choosing the kind of source from the content type
 * inferred from the URL. Progressive and DASH sources read through a disk cache layered over an
 * OkHttp-backed data source factory, and they all share one SimpleCache from CacheManager. HLS
 * sources load over DefaultHttpDataSource with a retry policy and a main-thread listener that
 * shows a short toast, saying the live link has expired, on load errors. The toast counter is
 * static, so every HLS source the process creates shares it.
 */
package com.belralin.playersdk.videoplayer.core;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;

import com.belralin.playersdk.videoplayer.OkHttpHelper;
import com.belralin.playersdk.videoplayer.config.PlayerManager;
import com.belralin.playersdk.videoplayer.util.StorageUtils;

import java.io.File;
import java.io.IOException;

public class MediaSourceBuilder {
    /**
     * Resolved once when the class loads; createCacheDataSource creates the folders under it when
     * first needed.
     */
    private final static String cacheDir = StorageUtils.getSubCacheDir() + "/";
    /**
     * Only given to data sources when createBandwidthDataSourceFactory receives true;
     * createMediaSource passes false, so the meter is not attached there.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    public static MediaSource createMediaSource(String url, String channel) {
        MediaSource mediaSource;
        // The channel is used only as the DRM user agent of progressive sources.
        String userAgent = channel;
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // Built on every call, but only the progressive and DASH branches read it; HLS loads
        // through DefaultHttpDataSource.Factory instead.
        com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory cacheDataSource = createCacheDataSource(createBandwidthDataSourceFactory(false));
        Uri videoUri = Uri.parse(url);
        // Inferred from the URI path: a path ending in .m3u8 gives TYPE_HLS, .mpd gives TYPE_DASH,
        // and .mp4 falls to the default branch.
        int type = Util.inferContentType(videoUri);
        // 0: DASH, 2: HLS, 其他类型按渐进式处理
        switch (type){
            default:
                ProgressiveMediaSource.Factory progressiveFactory = new ProgressiveMediaSource.Factory(cacheDataSource, extractorsFactory);
                // Sets the user agent for DRM license requests, not for media requests.
                progressiveFactory.setDrmUserAgent(userAgent);
                mediaSource = progressiveFactory.createMediaSource(videoUri);
                break;
            case C.TYPE_HLS:
                DefaultHttpDataSource.Factory mediaDataSourceFactory = new DefaultHttpDataSource.Factory();
                com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory hlsDataSourceFactory = new com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory(mediaDataSourceFactory);

                HlsMediaSource.Factory factory = new HlsMediaSource.Factory(hlsDataSourceFactory);

                // Allows at least three retries of a failing load before it is reported as an
                // error.
                factory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3));
                // Events are delivered on the main thread, so onLoadError can show a Toast.
                final Handler handler = new Handler(Looper.getMainLooper());
                MediaSourceEventListener mediaSourceEventListener =  new MediaSourceEventListener() {
                    @Override
                    public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

                    }

                    @Override
                    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                        // The counter starts at 0 and the check passes for counts 0 through 3, so
                        // at most four toasts appear per process; nothing here resets it.
                        if(expiredToastCount <= 3)
                        {
                            Toast.makeText(PlayerManager.getInstance().getContext(), "该直播视频链接已过期，无法播放", Toast.LENGTH_SHORT).show();
                            expiredToastCount++;
                        }
                    }

                    @Override
                    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

                    }

                    @Override
                    public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

                    }

                    @Override
                    public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

                    }

                    @Override
                    public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

                    }
                };

                mediaSource = factory.createMediaSource(MediaItem.fromUri(videoUri));

                mediaSource.addEventListener(handler, mediaSourceEventListener);
                break;
            case C.TYPE_DASH:
                // Both the manifest and the segments load through the cache factory.
                mediaSource = new DashMediaSource.Factory(cacheDataSource).createMediaSource(videoUri);
                break;
        }
        return  mediaSource;
    }

    private static int expiredToastCount = 0;
    private static DataSource.Factory createHttpDataSourceFactory(DefaultBandwidthMeter transferListener) {
        // Util.getUserAgent builds an agent string with OkHttpHelper.cacheDir in its
        // application-name slot, plus app version and device details.
        String userAgent = Util.getUserAgent(PlayerManager.getInstance().getContext(), OkHttpHelper.cacheDir);
        // Uses the shared client from OkHttpHelper; a null transferListener means no bandwidth
        // reporting.
        return new com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory(OkHttpHelper.getClient(), userAgent, transferListener);
    }

    private static DataSource.Factory createDefaultDataSourceFactory(DefaultBandwidthMeter transferListener) {
        // Routes by URI scheme: local file, asset and content URIs are read directly, and network
        // URIs go to the OkHttp factory.
        return new DefaultDataSourceFactory(PlayerManager.getInstance().getContext(), transferListener,
                createHttpDataSourceFactory(transferListener));
    }

    private static com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory createCacheDataSource(DataSource.Factory upstreamFactory) {
        File simpleCacheDir = new File(cacheDir);
        simpleCacheDir.mkdirs();
        File videoCacheDir = new File(simpleCacheDir, "video");
        if (!videoCacheDir.exists())
            videoCacheDir.mkdir();

        // Only the first call fixes the cache directory; this path is the same on every call, so
        // the shared instance matches it.
        com.google.android.exoplayer2.upstream.cache.SimpleCache mediaCache = CacheManager.getOrCreateCache(videoCacheDir);
        // Cached data is written in fragment files of up to 524288 bytes (512 KiB) each.
        com.google.android.exoplayer2.upstream.cache.CacheDataSinkFactory cacheSinkFactory =
                new com.google.android.exoplayer2.upstream.cache.CacheDataSinkFactory(
                        mediaCache, 524288L);

        // Reads cached data with FileDataSource. FLAG_BLOCK_ON_CACHE makes a read wait when the
        // cached content is locked by another user, instead of reading from upstream. No event
        // listener is set.
        return
                new com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory(mediaCache, upstreamFactory,
                        new FileDataSource.Factory(), cacheSinkFactory, CacheDataSource.FLAG_BLOCK_ON_CACHE, null);
    }

    /**
     * 根据是否需要计算网速来生成不同的DataSourceFactory
     * @param shouldUseBandwidthMeter 是否需要计算网速
     */
    private static DataSource.Factory createBandwidthDataSourceFactory(boolean shouldUseBandwidthMeter) {
        return createDefaultDataSourceFactory(shouldUseBandwidthMeter ? bandwidthMeter : null);
    }


}
