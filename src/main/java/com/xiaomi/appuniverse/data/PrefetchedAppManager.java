/*
 * Keeps an index of APK files in the app's cache subdirectory "prefetch" and seeds that directory
 * from bundled assets when it is empty. The singleton scans on construction and on every
 * getAllPrefetchedApks call, rebuilding two maps (one keyed by package name, one by file path) and
 * swapping them in whole. A task listener registered in the constructor deletes a package's file
 * once its install succeeds or fails unrecoverably. Any scan also deletes files whose package is
 * already installed.
 */
package com.xiaomi.appuniverse.data;

import android.content.pm.PackageInfo;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants;
import com.xiaomi.appuniverse.business_core.downloadinstall.TaskManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PkgUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

@Deprecated
public class PrefetchedAppManager {
    private static final String PREFETCH_ASSET_PATH = "prefetch";
    private static final String PREFETCH_CACHE_PATH = "prefetch";
    private static final String TAG = "PrefetchedAppManager";
    private static PrefetchedAppManager sInstance;
    /**
     * Keyed by file path, so a rescan reuses an entry whose size and modification time are
     * unchanged instead of parsing the archive again.
     */
    private ConcurrentHashMap<String, PrefetchedApkInfo> prefetchedApkFiles = new ConcurrentHashMap<>();
    /**
     * Keyed by package name; this is the map that callers and deletePrefetchedApk look up.
     */
    private ConcurrentHashMap<String, PrefetchedApkInfo> prefetchedApks = new ConcurrentHashMap<>();

    public static class PrefetchedApkInfo {
        public long lastModified;
        public String packageName;
        public String path;
        public long size;
        public int versionCode;
    }

    /**
     * Lazily creates the single instance on first call, which runs the initial scan and registers
     * the listener on the calling thread.
     */
    public static synchronized PrefetchedAppManager getInstance() {
        PrefetchedAppManager prefetchedAppManager;
        synchronized (PrefetchedAppManager.class) {
            if (sInstance == null) {
                sInstance = new PrefetchedAppManager();
            }
            prefetchedAppManager = sInstance;
        }
        return prefetchedAppManager;
    }

    private PrefetchedAppManager() {
        scanExistingApk();
        TaskManager.get().registerTaskListener(new TaskManager.TaskListener() {
            @Override
            public void onInstallSuccess(DownloadInstallInfo info) {
                PrefetchedAppManager.this.deletePrefetchedApk(info.packageName);
            }

            @Override
            public void onInstallFailed(DownloadInstallInfo info) {
                // Recoverable failure codes leave the file and its entry in place.
                if (!DownloadConstants.isRecoverableFail(info.getErrorCode())) {
                    PrefetchedAppManager.this.deletePrefetchedApk(info.packageName);
                }
            }
        });
    }

    private File getPrefetchDir() {
        File cacheDir = new File(AppGlobals.getContext().getCacheDir(), "prefetch");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    private synchronized void scanExistingApk() {
        File dir = getPrefetchDir();
        if (dir != null) {
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                // Seeding from assets happens only when the directory is empty or cannot be
                // listed, so deleted files are not restored while others remain.
                if (files == null || files.length == 0) {
                    unzipPrefetchedApk(dir);
                }
                ConcurrentHashMap<String, PrefetchedApkInfo> newApks = new ConcurrentHashMap<>();
                ConcurrentHashMap<String, PrefetchedApkInfo> fileApks = new ConcurrentHashMap<>();
                // Lists again so that files just copied from assets are included.
                for (File file : dir.listFiles()) {
                    PrefetchedApkInfo info = this.prefetchedApkFiles.get(file.getPath());
                    if (info == null || info.size != file.length() || info.lastModified != file.lastModified()) {
                        info = new PrefetchedApkInfo();
                        info.path = file.getPath();
                        info.size = file.length();
                        info.lastModified = file.lastModified();
                        PackageInfo pkgInfo = PkgUtils.getPackageArchiveInfo(file.getPath(), 0);
                        // Files that do not parse as a package are skipped: they stay on disk,
                        // enter neither map, and are parsed again on each scan.
                        if (pkgInfo == null) {
                            continue;
                        }
                        info.packageName = pkgInfo.packageName;
                        info.versionCode = pkgInfo.versionCode;
                    }
                    // Already-installed packages lose their file on every scan.
                    if (LocalAppManager.getManager().isInstalled(info.packageName, true)) {
                        FileUtils.remove(info.path);
                    } else {
                        // If two files hold the same package, the later-listed one wins in the
                        // package map while both stay in the path map.
                        newApks.put(info.packageName, info);
                        fileApks.put(info.path, info);
                    }
                }
                // The fresh maps replace the old ones whole, so readers see one complete scan or
                // the other.
                this.prefetchedApks = newApks;
                this.prefetchedApkFiles = fileApks;
            }
        }
    }

    private void unzipPrefetchedApk(File dir) {
        try {
            String[] names = AppGlobals.getContext().getAssets().list("prefetch");
            if (names == null || names.length == 0) {
                return;
            }
        } catch (IOException e) {
            Log.e(TAG, "unzipPrefetchedApk: ", e);
        }
        FileUtils.copyFolderFromAssets(AppGlobals.getContext().getAssets(), "prefetch", dir.getAbsolutePath());
        // 0771 for the directory, 0644 for each file in it
        FileUtils.chmod(dir.getAbsolutePath(), 505);
        for (File file : dir.listFiles()) {
            FileUtils.chmod(file.getAbsolutePath(), 420);
        }
    }

    /**
     * Removes only the package-map entry and the file; the path map keeps its entry until the next
     * scan rebuilds it. Unknown packages are ignored.
     */
    public synchronized void deletePrefetchedApk(String pkg) {
        PrefetchedApkInfo info = this.prefetchedApks.get(pkg);
        if (info == null) {
            return;
        }
        this.prefetchedApks.remove(pkg);
        FileUtils.remove(info.path);
    }

    /**
     * Rescans before returning, so each call does disk and archive-parsing work; the returned view
     * belongs to the map installed by that scan.
     */
    public Collection<PrefetchedApkInfo> getAllPrefetchedApks() {
        scanExistingApk();
        return this.prefetchedApks.values();
    }

    /**
     * Does not rescan; returns the entry from the latest scan, or null.
     */
    public PrefetchedApkInfo getPrefetchedApk(String pkg) {
        return this.prefetchedApks.get(pkg);
    }
}
