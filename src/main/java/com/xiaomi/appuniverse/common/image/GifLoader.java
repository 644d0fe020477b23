/*
 * Downloads run one at a time on a single worker thread: it waits on Glide for the cached file,
 * reads all its bytes, and posts the outcome to the main thread. The bytes are stored in the
 * GifImage before onGifLoadSuccess, so the callback can read them at once.
 */
package com.xiaomi.appuniverse.common.image;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Loads the bytes of animated images through Glide's download cache.
 */
public class GifLoader {
    private static final String TAG = "GifLoader";
    private static final long DOWNLOAD_TIMEOUT_SECONDS = 30;
    private static final GifLoader sInstance = new GifLoader();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "GifLoader"));
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private GifLoader() {
    }

    public static GifLoader get() {
        return sInstance;
    }

    public void loadGif(final GifImage gifImage, final GifLoadCallback callback) {
        if (gifImage == null || TextUtils.isEmpty(gifImage.getUrl())) {
            // Even a bad request is answered through the main handler, so the callback never runs
            // inside the caller's own call.
            mMainHandler.post(() -> callback.onGifLoadFailed(gifImage));
            return;
        }
        mExecutor.execute(() -> {
            byte[] bytes = null;
            try {
                // Blocks the worker for up to 30 seconds; a timeout throws and counts as a
                // failure, holding up later loads meanwhile.
                File file = Glide.with(AppGlobals.getContext()).downloadOnly().load(gifImage.getUrl()).submit()
                        .get(DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (file != null && file.exists()) {
                    bytes = Files.readAllBytes(file.toPath());
                }
            } catch (Exception e) {
                Log.w(TAG, "load " + gifImage.getUrl() + " failed: " + e);
            }
            final byte[] loaded = bytes;
            mMainHandler.post(() -> {
                // An empty file is treated like a missing one.
                if (loaded != null && loaded.length > 0) {
                    gifImage.setBytes(loaded);
                    callback.onGifLoadSuccess(gifImage);
                } else {
                    callback.onGifLoadFailed(gifImage);
                }
            });
        });
    }
}
