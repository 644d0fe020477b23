/*
 * Exposes files under the "icons" and "share_image" cache subdirectories to other apps as
 * read-only content URIs. getUriForFile turns an existing file inside those directories into a URI
 * whose path is the file's canonical path. openFile does the reverse: it checks the caller, treats
 * the URI path as a file path and re-checks it against the same prefixes before opening. The other
 * provider operations do nothing.
 */
package com.xiaomi.appuniverse.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.SystemAppWhiteSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class MarketFileProvider extends ContentProvider {
    private static final String TAG = "MarketFileProvider";

    /**
     * Canonical directory paths filled once by the static block; checkFilePath compares file paths
     * against them by plain string prefix.
     */
    private static final List<String> VALID_FILE_PATH_PREFIX = CollectionUtils.newArrayList();

    /**
     * The file is canonicalized through FileUtils before matching, so the comparison uses the same
     * form as the stored prefixes. With an empty prefix list every file is rejected.
     */
    private static boolean checkFilePath(File file) {
        String path = FileUtils.getCanonicalPath(file);
        for (String prefix : VALID_FILE_PATH_PREFIX) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects an empty calling package and any package LocalAppManager does not know. Otherwise it
     * allows system apps and apps in SystemAppWhiteSet.
     */
    private boolean checkPermission(String callingPackage) {
        if (TextUtils.isEmpty(callingPackage)) {
            return false;
        }
        LocalAppInfo app = LocalAppManager.getManager().getLocalAppInfo(callingPackage, true);
        if (app == null) {
            return false;
        }
        return app.isSystem || SystemAppWhiteSet.contains(app);
    }

    static {
        // Prefixes are computed once, when the class is first loaded, from the app's cache
        // directory.
        File cacheDir = AppGlobals.getContext().getCacheDir();
        VALID_FILE_PATH_PREFIX.add(FileUtils.getCanonicalPath(new File(cacheDir, "icons")));
        VALID_FILE_PATH_PREFIX.add(FileUtils.getCanonicalPath(new File(cacheDir, "icons")));
        VALID_FILE_PATH_PREFIX.add(FileUtils.getCanonicalPath(new File(cacheDir, "share_image")));
        VALID_FILE_PATH_PREFIX.add(FileUtils.getCanonicalPath(new File(cacheDir, "share_image")));
    }

    /**
     * The file must exist and lie under an allowed prefix. For example, a file at
     * <cache>/icons/a.png becomes a "content" URI with the fixed authority and path
     * <cache>/icons/a.png, appended without further encoding. Returns null if a check fails or
     * canonicalization throws.
     */
    public static Uri getUriForFile(File file) {
        if (!FileUtils.checkFileExists(file) || !checkFilePath(file)) {
            Log.e(TAG, "invalid file path to build uri: " + file.getAbsolutePath());
            return null;
        }
        try {
            String canonicalPath = file.getCanonicalPath();
            Uri.Builder builder = new Uri.Builder();
            return builder.scheme("content").authority("com.xiaomi.appuniverse.files").appendEncodedPath(canonicalPath).build();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Checks run in order: caller permission, a non-empty path, the "../" check, then the
        // prefix and existence checks. A refusal returns null rather than throwing.
        if (!checkPermission(getCallingPackage())) {
            return null;
        }
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // This traversal check applies only while ClientConfig enables it. A rejected path is
        // logged and reported through OneTrackRequestUtil.
        if (path.contains("../") && ClientConfig.get().checkContentProviderPath) {
            Log.e(TAG, "unsafe file path: " + path);
            OneTrackRequestUtil.trackContentProviderRequest(TAG, path);
            return null;
        }
        File file = new File(path);
        if (checkFilePath(file) && FileUtils.checkFileExists(file)) {
            // The requested mode is ignored.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        Log.e(TAG, "invalid file path to build uri: " + file.getAbsolutePath());
        return null;
    }
}
