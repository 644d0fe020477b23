package com.xiaomi.appuniverse.common.image;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.util.SparseArray;

/**
 * The memory caches of decoded bitmaps, one per id, each bounded by the bytes its bitmaps take.
 * Cache 0 holds few, large bitmaps (full screen screenshots, icon style parts); the others share
 * the rest of the budget.
 */
public class BitmapCacheManager {
    private static final BitmapCacheManager sInstance = new BitmapCacheManager();

    /**
     * A memory cache of bitmaps by key.
     */
    public interface BitmapCacheInterface {
        Bitmap getCached(String key);

        void putCached(String key, Bitmap bitmap);

        void removeCached(String key);

        void clear();
    }

    private final SparseArray<BitmapCacheInterface> mCaches = new SparseArray<>();

    private BitmapCacheManager() {
    }

    public static BitmapCacheManager getManager() {
        return sInstance;
    }

    public synchronized BitmapCacheInterface getMemoryCache(int id) {
        BitmapCacheInterface cache = mCaches.get(id);
        if (cache == null) {
            // An eighth of the heap for bitmaps, a quarter of that for cache 0.
            long budget = Runtime.getRuntime().maxMemory() / 8;
            cache = new LruBitmapCache((int) Math.min(Integer.MAX_VALUE, id == 0 ? budget / 4 : budget));
            mCaches.put(id, cache);
        }
        return cache;
    }

    /**
     * Empties every cache, for example when memory runs low.
     */
    public synchronized void clearAll() {
        for (int i = 0; i < mCaches.size(); i++) {
            mCaches.valueAt(i).clear();
        }
    }

    private static class LruBitmapCache implements BitmapCacheInterface {
        private final LruCache<String, Bitmap> mCache;

        LruBitmapCache(int maxBytes) {
            mCache = new LruCache<String, Bitmap>(Math.max(1, maxBytes)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };
        }

        @Override
        public Bitmap getCached(String key) {
            if (key == null) {
                return null;
            }
            Bitmap bitmap = mCache.get(key);
            // A bitmap recycled by its user is no use anymore.
            if (bitmap != null && bitmap.isRecycled()) {
                mCache.remove(key);
                return null;
            }
            return bitmap;
        }

        @Override
        public void putCached(String key, Bitmap bitmap) {
            if (key != null && bitmap != null && !bitmap.isRecycled()) {
                mCache.put(key, bitmap);
            }
        }

        @Override
        public void removeCached(String key) {
            if (key != null) {
                mCache.remove(key);
            }
        }

        @Override
        public void clear() {
            mCache.evictAll();
        }
    }
}
