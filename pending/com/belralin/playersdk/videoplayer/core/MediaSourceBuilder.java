package com.belralin.playersdk.videoplayer.core;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.exoplayer2.j1;
import com.google.android.exoplayer2.o2.h_2;
import com.google.android.exoplayer2.source.b0;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.f0;
import com.google.android.exoplayer2.source.h0;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.m0;
import com.google.android.exoplayer2.source.x;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.n;
import com.google.android.exoplayer2.upstream.r;
import com.google.android.exoplayer2.upstream.t;
import com.google.android.exoplayer2.upstream.u;
import com.google.android.exoplayer2.upstream.v;
import com.google.android.exoplayer2.util.r0;

import com.belralin.playersdk.videoplayer.OkHttpHelper;
import com.belralin.playersdk.videoplayer.config.PlayerManager;
import com.belralin.playersdk.videoplayer.util.StorageUtils;

import java.io.File;
import java.io.IOException;

public class MediaSourceBuilder {
    /**
     * Computed once when the class loads, with a trailing slash so names can be appended.
     */
    private final static String cacheDir = StorageUtils.getSubCacheDir() + "/";
    /**
     * Shared by all sources but attached only when createBandwidthDataSourceFactory gets true;
     * createMediaSource always passes false.
     */
    private static final r bandwidthMeter = new r();

    public static f0 createMediaSource(String url, String channel) {
        f0 mediaSource;
        String userAgent = channel;
        h_2 extractorsFactory = new h_2();
        // Built on every call, but only the progressive and DASH branches read it; HLS loads
        // through u.b instead.
        com.google.android.exoplayer2.upstream.cache.e cacheDataSource = createCacheDataSource(createBandwidthDataSourceFactory(false));
        Uri videoUri = Uri.parse(url);
        int type = r0.a(videoUri);
        // 0: DASH, 2: HLS, 其他类型按渐进式处理
        switch (type){
            default:
                m0.b progressiveFactory = new m0.b(cacheDataSource, extractorsFactory);
                // The channel argument is what gets passed here as userAgent.
                progressiveFactory.a(userAgent);
                mediaSource = progressiveFactory.a(videoUri);
                break;
            case 2:
                u.b mediaDataSourceFactory = new u.b();
                com.google.android.exoplayer2.source.hls.f hlsDataSourceFactory = new com.google.android.exoplayer2.source.hls.f(mediaDataSourceFactory);

                HlsMediaSource.Factory factory = new HlsMediaSource.Factory(hlsDataSourceFactory);

                factory.a(new v(3));
                // Main-looper handler, so the listener and its Toast run on the main thread
                // whatever thread raises the event.
                final Handler handler = new Handler(Looper.getMainLooper());
                h0 mediaSourceEventListener =  new h0() {
                    @Override
                    public void a(int windowIndex, f0.a_2 mediaPeriodId, x loadEventInfo, b0 mediaLoadData) {

                    }

                    @Override
                    public void a(int windowIndex, f0.a_2 mediaPeriodId, x loadEventInfo, b0 mediaLoadData, IOException error, boolean wasCanceled) {
                        // The count is static and never reset, so with <= 3 this toast appears at
                        // most four times per process across all HLS sources.
                        if(expire_checkCount <= 3)
                        {
                            Toast.makeText(PlayerManager.getInstance().getContext(), "该直播视频链接已过期，无法播放", Toast.LENGTH_SHORT).show();
                            expire_checkCount++;
                        }
                    }

                    @Override
                    public void a(int windowIndex, f0.a_2 mediaPeriodId, b0 mediaLoadData) {

                    }

                    @Override
                    public void b(int windowIndex, f0.a_2 mediaPeriodId, b0 mediaLoadData) {

                    }

                    @Override
                    public void b(int windowIndex, f0.a_2 mediaPeriodId, x loadEventInfo, b0 mediaLoadData) {

                    }

                    @Override
                    public void c(int windowIndex, f0.a_2 mediaPeriodId, x loadEventInfo, b0 mediaLoadData) {

                    }
                };

                mediaSource = factory.a(j1.a(videoUri));

                // The listener is attached after the source is created, so only events raised from
                // then on reach it.
                mediaSource.a(handler, mediaSourceEventListener);
                break;
            case 0:
                mediaSource = new DashMediaSource.Factory(cacheDataSource).a(videoUri);
                break;
        }
        return  mediaSource;
    }

    private static int expire_checkCount = 0;
    private static n.a_2 createHttpDataSourceFactory(r transferListener) {
        String userAgent = r0.a(PlayerManager.getInstance().getContext(), OkHttpHelper.cacheDir);
        return new com.google.android.exoplayer2.n2.a.b(OkHttpHelper.getClient(), userAgent, transferListener);
    }

    private static n.a_2 createDefaultDataSourceFactory(r transferListener) {
        return new t(PlayerManager.getInstance().getContext(), transferListener,
                createHttpDataSourceFactory(transferListener));
    }

    private static com.google.android.exoplayer2.upstream.cache.e createCacheDataSource(n.a_2 upstreamFactory) {
        File simpleCacheDir = new File(cacheDir);
        // The mkdirs() result is ignored; the video subfolder is checked separately below.
        simpleCacheDir.mkdirs();
        File videoCacheDir = new File(simpleCacheDir, "video");
        if (!videoCacheDir.exists())
            videoCacheDir.mkdir();

        // Shared cache instance: only the directory from the first call in the process takes
        // effect.
        com.google.android.exoplayer2.upstream.cache.t mediuCache = CacheManager.getOrCreateCache(videoCacheDir);
        // 524288 = 512 * 1024.
        com.google.android.exoplayer2.upstream.cache.c evictor =
                new com.google.android.exoplayer2.upstream.cache.c(
                        mediuCache, 524288L);

        return
                new com.google.android.exoplayer2.upstream.cache.e(mediuCache, upstreamFactory,
                        new FileDataSource.a_2(), evictor, 1, null);
    }

    /**
     * 根据是否需要计算网速来生成不同的DataSourceFactory
     * @param shouldUseBandwidthMeter 是否需要计算网速
     */
    private static n.a_2 createBandwidthDataSourceFactory(boolean shouldUseBandwidthMeter) {
        // Passing false gives the factories a null transfer listener.
        return createDefaultDataSourceFactory(shouldUseBandwidthMeter ? bandwidthMeter : null);
    }


}
