/*
 * Resolves the player's cache directory. It tries Android/data/<package>/cache on mounted external
 * storage first, then Context.getCacheDir, then a fixed path under /data/data. It needs
 * PlayerManager.init to have stored a context, and getSubCacheDir adds the configured type
 * ("video" by default) as a subfolder.
 */
package com.belralin.playersdk.videoplayer.util;

import android.content.Context;
import android.os.Environment;

import com.belralin.playersdk.videoplayer.config.PlayerManager;

import java.io.File;

public class StorageUtils {

    public static File getCacheDir() {
        return getCacheDirOrFallback(true);
    }

    public static File getSubCacheDir() {
        File cacheDir = getCacheDir();
        File subDir = new File(cacheDir, PlayerManager.getInstance().getConfig().getType());
        // mkdir creates only this last level and its result is not checked, so the path is
        // returned whether or not creation succeeded.
        if (!subDir.exists()) {
            subDir.mkdir();
        }
        return subDir;
    }

    public static File getCacheDirOrFallback(final boolean externalAvailable) {
        String storageStatus = "";
        // A NullPointerException here is swallowed, so storageStatus keeps its initial value, the
        // MEDIA_MOUNTED check fails and the internal cache is used.
        try {
            storageStatus = Environment.getExternalStorageState();
        } catch (NullPointerException e) {
        }
        final Context context = PlayerManager.getInstance().getContext();
        File cacheDir = null;
        if (externalAvailable && Environment.MEDIA_MOUNTED.equals(storageStatus)) {
            cacheDir = getExternalCacheDir(context);
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        if (cacheDir == null) {
            final String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
            cacheDir = new File(cacheDirPath);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }
        return cacheDir;
    }

    private static File getExternalCacheDir(final Context context) {
        final File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        final File appCacheDir = new File(new File(dataDir, context.getPackageName()), "cache");
        if (!appCacheDir.exists()) {
            // Returning null when mkdirs fails makes the caller fall back to the internal cache.
            if (!appCacheDir.mkdirs()) {
                return null;
            }
        }
        return appCacheDir;
    }
}
