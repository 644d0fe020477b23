package com.xiaomi.appuniverse.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bumptech.glide.Glide;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Brings images into the disk cache ("icons" in the app's cache folder): Glide downloads the url,
 * the category's processor (ImageUtils.getProcessor) turns the download into the cached file, and
 * on request the file is decoded into the image's memory cache. Callbacks come on the main thread.
 */
public class ImageFetcher {
    private static final String TAG = "ImageFetcher";
    static final String MIUI_MODE_ICON_PREFIX = "miui_";
    private static final long DOWNLOAD_TIMEOUT_SECONDS = 30;
    private static final ImageFetcher sInstance = new ImageFetcher();

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3, new java.util.concurrent.ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ImageFetcher-" + mCount.incrementAndGet());
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    });
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    // Callbacks waiting for a cache file that is being fetched, so each file is fetched once at a
    // time.
    private final Map<String, List<Image.ImageLoadCallback>> mWaiting = new HashMap<>();

    private ImageFetcher() {
    }

    public static ImageFetcher getImageFetcher() {
        return sInstance;
    }

    public File getImageCacheDir() {
        File dir = new File(AppGlobals.getContext().getCacheDir(), "icons");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
        }
        return dir;
    }

    /**
     * The cache file of the image, whether or not it has been fetched yet.
     */
    public File tryFetchCachedImage(Image image) {
        return image.getCacheFile();
    }

    /**
     * Drops the desktop icons cached for a package (Image.setImagePackageName), when the app is
     * removed.
     */
    public static void deleteMiuiModeIcon(String packageName) {
        File dir = getImageFetcher().getImageCacheDir();
        final String prefix = MIUI_MODE_ICON_PREFIX + packageName + "_";
        String[] names = dir.list((d, name) -> name.startsWith(prefix));
        if (names == null) {
            return;
        }
        for (String name : names) {
            FileUtils.remove(new File(dir, name).getAbsolutePath());
        }
    }

    /**
     * Fetches the image into the disk cache and, with decodeBitmap, into its memory cache too.
     */
    public void fetchImage(final Image image, final Image.ImageLoadCallback callback, final boolean decodeBitmap) {
        if (image == null || image.isDefault()) {
            if (callback != null) {
                mMainHandler.post(() -> callback.onImageLoadFailed(image));
            }
            return;
        }
        if (decodeBitmap && image.getMemoryCachedBitmap() != null) {
            if (callback != null) {
                mMainHandler.post(() -> callback.onImageLoadSuccessful(image));
            }
            return;
        }
        final String key = image.getCacheFileName();
        synchronized (mWaiting) {
            List<Image.ImageLoadCallback> waiting = mWaiting.get(key);
            if (waiting != null) {
                // The fetch running for the same file reports to this callback too.
                waiting.add(decodeBitmap ? new DecodingCallback(image, callback) : callback);
                return;
            }
            waiting = new ArrayList<>();
            waiting.add(decodeBitmap ? new DecodingCallback(image, callback) : callback);
            mWaiting.put(key, waiting);
        }
        mExecutor.execute(() -> {
            boolean success = fetchToCache(image);
            final List<Image.ImageLoadCallback> callbacks;
            synchronized (mWaiting) {
                callbacks = mWaiting.remove(key);
            }
            if (callbacks == null) {
                return;
            }
            for (Image.ImageLoadCallback waitingCallback : callbacks) {
                if (waitingCallback instanceof DecodingCallback) {
                    ((DecodingCallback) waitingCallback).finish(success);
                } else if (waitingCallback != null) {
                    mMainHandler.post(() -> {
                        if (success) {
                            waitingCallback.onImageLoadSuccessful(image);
                        } else {
                            waitingCallback.onImageLoadFailed(image);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the fetch thread: downloads the url unless the file is cached and lets the category's
     * processor write the cached file (a plain copy without one).
     */
    private boolean fetchToCache(Image image) {
        File cacheFile = image.getCacheFile();
        if (cacheFile.exists()) {
            image.mLoadFromServer = false;
            return true;
        }
        long start = SystemClock.elapsedRealtime();
        File downloaded;
        try {
            Context context = AppGlobals.getContext();
            downloaded = Glide.with(context).downloadOnly().load(image.getUrl()).submit()
                    .get(DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w(TAG, "download " + image + " failed: " + e);
            return false;
        }
        if (downloaded == null || !downloaded.exists()) {
            return false;
        }
        File tmpFile = new File(cacheFile.getAbsolutePath() + ".tmp");
        boolean processed;
        Image.ImageProcessor processor = ImageUtils.getProcessor(image.getCategory());
        if (processor != null) {
            processed = processor.processImage(downloaded.getAbsolutePath(), tmpFile.getAbsolutePath(), image);
        } else {
            FileUtils.copyFile(downloaded, tmpFile);
            processed = tmpFile.exists();
        }
        // Renamed into place only when complete, so readers never see half a file.
        if (!processed || !tmpFile.renameTo(cacheFile)) {
            tmpFile.delete();
            return false;
        }
        image.mLoadFromServer = true;
        image.mFileSize = cacheFile.length();
        image.mLoadTimeLength = SystemClock.elapsedRealtime() - start;
        return true;
    }

    /**
     * Decodes the fetched file into the memory cache on the fetch thread before telling the
     * callback.
     */
    private class DecodingCallback implements Image.ImageLoadCallback {
        private final Image mImage;
        private final Image.ImageLoadCallback mCallback;

        DecodingCallback(Image image, Image.ImageLoadCallback callback) {
            mImage = image;
            mCallback = callback;
        }

        void finish(boolean fetched) {
            boolean success = fetched && decode();
            if (mCallback == null) {
                return;
            }
            mMainHandler.post(() -> {
                if (success) {
                    mCallback.onImageLoadSuccessful(mImage);
                } else {
                    mCallback.onImageLoadFailed(mImage);
                }
            });
        }

        private boolean decode() {
            if (mImage.getMemoryCachedBitmap() != null) {
                return true;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = mImage.getBitmapConfig();
            Bitmap bitmap = ImageUtils.decodeFile(mImage.getCacheFile().getAbsolutePath(), options);
            if (bitmap == null) {
                // A file that does not decode is dropped, so the next load fetches it again.
                mImage.getCacheFile().delete();
                return false;
            }
            BitmapCacheManager.getManager().getMemoryCache(mImage.getMemoryCacheId())
                    .putCached(mImage.getMemoryCacheKey(), bitmap);
            return true;
        }
    }
}
