/*
 * Builds one process-wide OkHttpClient with a 20 s connect timeout, a 15 s read timeout, a 5 MiB
 * disk cache, a User-Agent rule and network logging, and hands it out through getClient().
 */
package com.belralin.playersdk.videoplayer;

import android.text.TextUtils;

import com.belralin.playersdk.videoplayer.config.PlayerManager;
import com.belralin.playersdk.videoplayer.util.LogInterceptor;
import com.belralin.playersdk.videoplayer.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp工具类
 */
public class OkHttpHelper {

    /**
     * Both strings read the app name once, during class initialization, so later config changes
     * are not seen. For example, app name Foo gives Foosdk-video here and Foo-sdk/1.0 below, so
     * the default agent never contains this no-cache marker.
     */
    public final static String cacheDir = PlayerManager.getInstance().getConfig().getAppName() + "sdk-video";
    public final static String userAgent = PlayerManager.getInstance().getConfig().getAppName() + "-sdk/1.0";

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .cache(new Cache(new File(StorageUtils.getSubCacheDir(),"http"), 5 * 1024 * 1024L))
            .addInterceptor(new Interceptor() {
                // A single shared noCache policy: OkHttp uses a cached response only after the
                // server revalidates it.
                private CacheControl cacheControl = new CacheControl.Builder().noCache().build();

                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    String ua = request.header("User-Agent");
                    // An empty or absent agent gets the SDK one. A caller's own agent that
                    // contains cacheDir forces revalidation instead. Any other agent passes
                    // through unchanged.
                    if (TextUtils.isEmpty(ua)) {
                        request = request.newBuilder().addHeader("User-Agent", userAgent).build();
                    } else if (ua.contains(cacheDir)) {
                        // User-Agent 中包含此标记时不使用缓存
                        request = request.newBuilder()
                                .cacheControl(cacheControl)
                                .build();
                    }
                    return chain.proceed(request);
                }
            })
            .addNetworkInterceptor(new LogInterceptor("XMOKHttpHelper_FM"))
            .build();

    public static OkHttpClient getClient() {
        return client;
    }

}
