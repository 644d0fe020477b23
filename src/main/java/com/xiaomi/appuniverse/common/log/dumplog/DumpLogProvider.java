/*
 * Content provider that exposes debug log files for reading. onCreate fills mLogDir with named
 * root directories. query walks every existing root breadth-first and returns all file paths in
 * the extras of an empty cursor. openFile opens a single file read-only, and only if its canonical
 * path lies inside one of those roots. Insert, update, delete and getType do nothing.
 */
package com.xiaomi.appuniverse.common.log.dumplog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class DumpLogProvider extends ContentProvider {
    private static final String TAG = "DumpLogProvider";

    private static final String KEY_LOG_DIR = "logDir";

    /**
     * Keys are labels only; query and isInLogDir use just the values.
     */
    private final HashMap<String, File> mLogDir = new HashMap<>();

    /**
     * return base with each non-null segment appended
     */
    private static File buildPath(File base, String... segments) {
        // For example, buildPath(dir, "a", null, "b") gives dir/a/b.
        File cur = base;
        for (String seg : segments) {
            if (seg != null) {
                cur = new File(cur, seg);
            }
        }
        return cur;
    }

    private boolean isInLogDir(File file) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links, so the comparison works on the
        // real location.
        String target = file.getCanonicalPath();
        for (File base : mLogDir.values()) {
            String basePath = base.getCanonicalPath();
            // The trailing separator stops sibling names from matching: root /x/debug_log accepts
            // /x/debug_log/a.txt but not /x/debug_log2/a.txt.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (target.equals(basePath) || target.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreate() {
        // One try covers all entries, so an exception stops the later ones being added, yet the
        // provider is still created.
        try {
            // internal cache log
            mLogDir.put("default_log_cache_path",
                        buildPath(AppGlobals.getContext().getCacheDir(), "debug_log"));
            // external files log
            File externalLogDir = null;
            File[] externalCacheDirs = AppGlobals.getContext().getExternalFilesDirs(null);
            if (externalCacheDirs != null && externalCacheDirs.length > 0) {
                // The first entry of getExternalFilesDirs is the primary external storage.
                externalLogDir = externalCacheDirs[0];
            }
            if (externalLogDir != null) {
                mLogDir.put("market_external_geQ_files_log",
                            buildPath(externalLogDir, "MIUI/debug_log/com.xiaomi.appuniverse/"));
                // whole external files dir
                mLogDir.put("market_external_no_permission_files_log",
                            buildPath(externalLogDir, "/"));
                // internal persisted log
                mLogDir.put("market_internal_log",
                            buildPath(getContext().getFilesDir(), "persist_log"));
            }
            // Added even when the external files dir was unavailable.
            mLogDir.put("market_external_belowQ_files_log",
                        buildPath(Environment.getExternalStorageDirectory(), "MIUI/debug_log/com.xiaomi.appuniverse/"));

        } catch (Exception e) {
            Log.e(TAG, "create error " + e);
        }
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Decoding the whole URI first turns percent-encoded characters into literal ones before
        // the path checks run.
        String decPath = Uri.decode(uri.toString());
        Uri safeUri = Uri.parse(decPath);
        String path = safeUri.getPath();
        if (TextUtils.isEmpty(path)) {
            throw new FileNotFoundException();
        }
        // This early rejection depends on the client config flag; the canonical-path check below
        // runs either way.
        if (path.contains("../") && ClientConfig.get().checkContentProviderPath) {
            Log.e(TAG, "unsafe file path: " + path);
            OneTrackRequestUtil.trackContentProviderRequest(TAG, path);
            return null;
        }

        // Only the URI path is used as the file path; the authority and query are ignored.
        File file = new File(path);
        boolean inLogDir;
        try {
            inLogDir = isInLogDir(file);
        } catch (IOException e) {
            throw new FileNotFoundException();
        }
        if (!inLogDir) {
            Log.e(TAG, "unsafe file path: " + path);
            OneTrackRequestUtil.trackContentProviderRequest(TAG, path);
            return null;
        }

        // Always opened read-only, whatever mode was requested.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Cursor.setExtras only exists from API 23, and the result is carried only in extras.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        Queue<File> parents = new LinkedList<>();
        ArrayList<String> logPaths = new ArrayList<>();

        // A root that is itself a file is listed directly. Roots can nest, such as the whole
        // external files dir and the log dir inside it, so a file is listed once for each root
        // that contains it.
        for (Map.Entry<String, File> entry : mLogDir.entrySet()) {
            File file = entry.getValue();
            if (file.exists()) {
                parents.offer(file);
                while (parents.size() != 0) {
                    File current = parents.poll();
                    if (current != null) {
                        if (current.isFile()) {
                            logPaths.add(current.getPath());
                        } else {
                            File[] files = current.listFiles();
                            if (files != null) {
                                for (File child : files) {
                                    if (child.isFile()) {
                                        logPaths.add(child.getPath());
                                    } else if (child.isDirectory()) {
                                        parents.offer(child);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        // The cursor has zero columns; the path list travels only in the extras under "logDir".
        MatrixCursor cursor = new MatrixCursor(new String[0]);

        Bundle bundle = new Bundle();
        bundle.putStringArrayList(KEY_LOG_DIR, logPaths);
        cursor.setExtras(bundle);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
