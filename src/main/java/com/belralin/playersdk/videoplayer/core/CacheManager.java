/*
 * Lazily creates one SimpleCache shared by every caller, evicting least recently used data once it
 * holds more than 536870912 bytes (512 MiB).
 */
package com.belralin.playersdk.videoplayer.core;

import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

public class CacheManager {

    private static volatile SimpleCache cache;

    /**
     * 获取共享的缓存实例（双重检查加锁），首次调用时在给定目录创建
     */
    public static SimpleCache getOrCreateCache(File cacheDir) {
        if (cache == null) {
            synchronized (CacheManager.class) {
                if (cache == null) {
                    // Only the first caller's directory is used; later calls get this same
                    // instance whatever directory they pass.
                    cache = new SimpleCache(cacheDir,
                            new LeastRecentlyUsedCacheEvictor(536870912L));
                }
            }
        }

        return cache;
    }
}
