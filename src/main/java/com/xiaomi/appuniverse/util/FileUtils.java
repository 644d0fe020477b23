/*
 * Static helpers for files on Android: copying, moving, deleting, zipping and unzipping, hashing,
 * reading and writing files, plus finding and creating the app's download, icon, share-image and
 * log directories and estimating free space. Directory locations are cached in volatile static
 * fields. Each is filled lazily by an ensure method that double-checks under a lock and looks the
 * directory up again whenever the cached one no longer exists. The public getters call these first
 * and return an empty string or null when they fail. Space checks combine getDiskSpace,
 * getDiskThreshold and isStorageMerged. Most I/O helpers catch exceptions, log them, and report
 * failure as false, an empty string, null or -1.
 */
package com.xiaomi.appuniverse.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.MarketPackageManager;
import com.xiaomi.appuniverse.common.compat.PackageInstallerCompat;
import com.xiaomi.appuniverse.common.utils.DecompressUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
    public static final String PATH_SEGMENT_AUTO_UPDATE = "AutoUpdate";
    public static final String SHARE_IMAGE_PATH = "share_image";
    /**
     * Upper bound for the reserved free-space margin: 524288000 bytes is 500 * 1024 * 1024, that
     * is 500 MiB.
     */
    private static final long DEFAULT_THRESHOLD_MAX_BYTES = 524288000;
    private static final String EXTERNAL_SUB_FILE_PATH_ICON = "icons";
    private static final String TAG = "FileUtils";
    /**
     * The cached directories below are volatile so the unlocked first check in each ensure method
     * sees a value fully published by another thread. They are reset whenever the cached directory
     * has disappeared.
     */
    private static volatile File EXTERNAL_DOWNLOAD_FILE_DIR = null;
    private static volatile File ICON_DIR = null;
    private static volatile File INTERNAL_DOWNLOAD_FILE_DIR = null;
    private static volatile File SHARE_IMAGE_DIR = null;
    private static volatile File SPEEDINSTALL_DOWNLOAD_FILE_DIR = null;
    /**
     * One lock guards the external download, icon and share-image directories alike. Internal and
     * speed-install directories have their own locks. sExternalObbLock is not referenced by any
     * method here.
     */
    private static Object sExternalLock = new Object();
    private static Object sExternalObbLock = new Object();
    private static Object sInternalLock = new Object();
    private static Object sSpeedInstallLock = new Object();
    /**
     * Resolved on first get() and reused afterwards. Below API Q with write permission the log
     * goes under shared storage; otherwise it goes to "log" under the app-specific external files
     * directory.
     */
    public static LazyInitObject<String> EXTERNAL_LOG_STORAGE_DIR = new LazyInitObject<String>() {
        @Override
        protected String init() {
            File file;
            if (FileUtils.canWriteExternalStorage()) {
                file = new File(FileUtils.getExternalStorageDirectory(), "/MIUI/debug_log/" + AppGlobals.getPkgName());
            } else {
                file = new File(AppGlobals.getContext().getExternalFilesDir(null).getAbsolutePath(), "/log");
            }
            // mkdirs failure is not treated as an error here. The exists() check below decides
            // which path is returned.
            try {
                if (!file.exists()) {
                    file.mkdirs();
                }
            } catch (Exception e) {
                Log.e(FileUtils.TAG, "init log file with exception", e);
            }
            // If the chosen directory still does not exist, the "persist_log" path under the
            // internal files directory is returned. That fallback path is only built, not created.
            return (!file.exists() ? new File(AppGlobals.getFilesDir(), "persist_log") : file).getAbsolutePath();
        }
    };

    /**
     * Result codes returned by move(): 1 for empty arguments, 2 when a plain rename worked, 3 when
     * a copy of equal length was made, 4 when copying did not produce such a copy.
     */
    public static class MoveFileResult {
        public static final int COPY_FAILED = 4;
        public static final int COPY_SUCCESS = 3;
        public static final int FILE_NOT_EXIST = 1;
        public static final int RENAME_SUCCESS = 2;
    }

    /**
     * Direct writes to shared storage are only attempted below API level Q, and only when
     * WRITE_EXTERNAL_STORAGE is granted. On later levels this is always false, so callers use
     * app-specific directories.
     */
    public static boolean canWriteExternalStorage() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && hasWriteExternalPermission();
    }

    public static boolean checkFileExists(File file) {
        return file != null && file.exists();
    }

    /**
     * Returns true only when the reflective call runs and returns 0. Reflection errors are printed
     * and reported as false rather than thrown.
     */
    public static final boolean chmod(String path, int mode) {
        boolean success = false;
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            // android.os.FileUtils is hidden, so setPermissions is called reflectively
            if (((Integer) Class.forName("android.os.FileUtils").getMethod("setPermissions", String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE).invoke(null, path, Integer.valueOf(mode), -1, -1)).intValue() == 0) {
                success = true;
            }
            return success;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing when storage is not mounted or the app has no external cache directory.
     * Otherwise the whole cache tree is removed through remove().
     */
    public static void cleanExternalCache(Context context) {
        if (hasExternalStorage()) {
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null && externalCacheDir.exists()) {
                remove(externalCacheDir.getAbsolutePath());
            }
        }
    }

    /**
     * Resolves fileName inside dirStr and returns the canonical path only if it is dirStr itself
     * or lies beneath it. Example: dir "/data/a" with "../b" gives "/data/b", which does not start
     * with "/data/a/", so IllegalArgumentException is thrown.
     */
    public static String concatFileName(String dirStr, String fileName) throws IllegalArgumentException, IOException {
        File dir = new File(dirStr);
        File file = new File(dir, fileName);
        String validFilePath;
        try {
            validFilePath = file.getCanonicalPath();
            String dirCanonicalPath = dir.getCanonicalPath();
            // Appending the separator keeps a sibling such as "/data/ab" from passing as a child
            // of "/data/a".
            if (validFilePath.equals(dirCanonicalPath) || validFilePath.startsWith(dirCanonicalPath + File.separator)) {
                return validFilePath;
            }
        } catch (Exception e) {
            Log.e(TAG, "concatFileName dirStr: " + dirStr + ", fileName: " + fileName + ", error: " + e.toString());
            validFilePath = file.getAbsolutePath();
            if (validFilePath.startsWith(dir.getAbsolutePath())) {
                return validFilePath;
            }
        }
        throw new IllegalArgumentException("Invalid file path: " + validFilePath);
    }

    /**
     * Same check as concatFileName, but any failure, including a rejected path, is logged and
     * turned into an empty string. Callers must test for "".
     */
    public static String concatFileNameIgnoreException(String dirStr, String fileName) {
        try {
            return concatFileName(dirStr, fileName);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    /**
     * Returns false on an empty argument. Otherwise the result is whatever the library copyFile
     * reports.
     */
    public static boolean copy(String src, String target) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(target)) {
            return false;
        }
        File file = new File(src);
        File targetFile = new File(target);
        UiThreadEventChecker.Companion.checkEventIfUiThread();
        return miuix.core.util.FileUtils.copyFile(file, targetFile);
    }

    /**
     * Recursively mirrors srcPath into desPath and returns false only when an argument is empty or
     * the source is not a directory. Failures while copying nested files do not change the true
     * result.
     */
    public static boolean copyDir(String srcPath, String desPath) {
        if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(desPath)) {
            return false;
        }
        File srcDir = new File(srcPath);
        File desDir = new File(desPath);
        if (!srcDir.isDirectory()) {
            return false;
        }
        // An existing target is deleted before mkdirs. File.delete succeeds only on a file or an
        // empty directory, so a populated target stays, and copied files land in it.
        if (desDir.exists()) {
            UiThreadEventChecker.Companion.checkEventIfUiThread();
            desDir.delete();
        }
        desDir.mkdirs();
        String[] files = srcDir.list();
        if (files != null && files.length != 0) {
            for (String file : files) {
                File srcFile = new File(srcPath, file);
                File desFile = new File(desDir, file);
                if (srcFile.isDirectory()) {
                    copyDir(srcFile.getAbsolutePath(), desFile.getAbsolutePath());
                } else {
                    UiThreadEventChecker.Companion.checkEventIfUiThread();
                    miuix.core.util.FileUtils.copyFile(srcFile, desFile);
                }
            }
        }
        return true;
    }

    /**
     * Streams the file in 4096-byte chunks. Errors are only logged, so a partial target file may
     * remain and the caller gets no signal.
     */
    public static void copyFile(File srcFile, File desCopy) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            UiThreadEventChecker.Companion.checkEventIfUiThread();
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(desCopy);
            byte[] buffer = new byte[4096];
            while (true) {
                int read = fis.read(buffer);
                if (read < 0) {
                    break;
                }
                fos.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Copies a single asset entry to desFile and returns false on any IOException, including a
     * missing asset.
     */
    private static boolean copyFileFromAssets(AssetManager assets, String assetFile, String desFile) {
        InputStream input = null;
        try {
            UiThreadEventChecker.Companion.checkEventIfUiThread();
            input = assets.open(assetFile);
            miuix.core.util.FileUtils.copyToFile(input, new File(desFile));
            return true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * Recursive copy that logs and returns, without throwing, when the source is missing or not a
     * directory or when the target cannot be used as a directory. Files are copied through
     * copyFile, which also swallows errors.
     */
    public static void copyFolder(String oldPath, String newPath) throws Exception {
        File fodler_old = new File(oldPath);
        File fodler_new = new File(newPath);
        if (!fodler_old.exists()) {
            Log.d(TAG, "文件夹不存在");
        } else if (!fodler_old.isDirectory()) {
            Log.d(TAG, "源文件夹不是目录");
        } else {
            if (!fodler_new.exists()) {
                fodler_new.mkdirs();
            }
            if (!fodler_new.isDirectory()) {
                Log.d(TAG, "目标文件夹不是目录");
                return;
            }
            File[] file = fodler_old.listFiles();
            if (file != null && file.length != 0) {
                for (File f : file) {
                    String filepath = fodler_new + File.separator + f.getName();
                    if (f.isDirectory()) {
                        copyFolder(f.getAbsolutePath(), filepath);
                    } else {
                        copyFile(f, new File(filepath));
                    }
                }
            }
        }
    }

    /**
     * Recursively copies an asset path to pathTo. A path whose listing is empty is treated as one
     * file. A directory target is wiped first, and copying stops at the first failed child with
     * false.
     */
    public static boolean copyFolderFromAssets(AssetManager assets, String pathFrom, String pathTo) {
        if (assets == null || TextUtils.isEmpty(pathFrom) || TextUtils.isEmpty(pathTo)) {
            return false;
        }
        try {
            String[] fileNames = assets.list(pathFrom);
            // AssetManager.list returns an empty array both for a plain file and for a missing
            // path. The missing case then fails inside copyFileFromAssets.
            if (fileNames.length == 0) {
                return copyFileFromAssets(assets, pathFrom, pathTo);
            }
            File desFile = new File(pathTo);
            if (desFile.exists()) {
                remove(pathTo);
            }
            desFile.mkdirs();
            for (String fileName : fileNames) {
                if (!copyFolderFromAssets(assets, pathFrom + "/" + fileName, new File(desFile, fileName).getAbsolutePath())) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            Log.i(TAG, "Failed to get asset file list", e);
            return false;
        }
    }

    /**
     * String overload: empty input returns false. Otherwise the string is parsed into a Uri and
     * handed to the Uri overload.
     */
    public static boolean copyFromUri(String uriStr, String desFile) {
        if (TextUtils.isEmpty(uriStr) || TextUtils.isEmpty(desFile)) {
            return false;
        }
        return copyFromUri(Uri.parse(uriStr), desFile);
    }

    /**
     * Copies the content behind the Uri through the app content resolver into desFile. It returns
     * true as soon as the input reports end of stream; the finally block flushes and closes both
     * streams.
     */
    public static boolean copyFromUri(Uri uri, String desFile) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        if (uri == null || TextUtils.isEmpty(desFile)) {
            return false;
        }
        try {
            UiThreadEventChecker.Companion.checkEventIfUiThread();
            bis = new BufferedInputStream(AppGlobals.getContentResolver().openInputStream(uri));
            bos = new BufferedOutputStream(new FileOutputStream(desFile));
            byte[] buffer = new byte[4096];
            while (true) {
                int read = bis.read(buffer);
                if (read == -1) {
                    return true;
                }
                bos.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } finally {
            IOUtils.closeQuietly(bis);
            IOUtils.closeQuietly(bos);
        }
    }

    /**
     * The current time in milliseconds as text, so two calls within the same millisecond give the
     * same name.
     */
    public static String createNameByTimeStamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Recursively deletes a directory tree and returns the result of deleting the top directory.
     * Example: a child that cannot be removed leaves the top directory non-empty, so the final
     * delete returns false.
     */
    public static boolean deleteDirectory(String filePath) {
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        File[] listFiles = dirFile.listFiles();
        // listFiles returns null when the directory cannot be listed. In that case it simply tries
        // to delete the directory itself.
        if (listFiles == null) {
            UiThreadEventChecker.Companion.checkEventIfUiThread();
            return dirFile.delete();
        }
        for (File file : listFiles) {
            if (file.isFile()) {
                deleteFile(file.getAbsolutePath());
            } else {
                deleteDirectory(file.getAbsolutePath());
            }
        }
        return dirFile.delete();
    }

    /**
     * Returns false for a missing path or a directory, so directories must go through
     * deleteDirectory or remove.
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (!file.isFile() || !file.exists()) {
            return false;
        }
        UiThreadEventChecker.Companion.checkEventIfUiThread();
        return file.delete();
    }

    /**
     * Recursive delete that reports nothing. Directories are emptied child by child before they
     * are deleted themselves.
     */
    public static void deleteFile(File file) {
        UiThreadEventChecker.Companion.checkEventIfUiThread();
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (int i = 0; i < children.length; i++) {
                deleteFile(children[i]);
            }
            file.delete();
        } else if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Makes sure the log directory exists, optionally wiping it first. Because mkdirs returns
     * false for a directory that already exists, an existing directory kept with clearOrigin false
     * yields false.
     */
    public static boolean ensureDebugLogDir(boolean clearOrigin) {
        File logFile = new File(EXTERNAL_LOG_STORAGE_DIR.get());
        try {
            if (logFile.exists() && clearOrigin) {
                remove(logFile.getAbsolutePath());
            }
            return logFile.mkdirs();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
            return false;
        }
    }

    /**
     * Returns true if the directory already exists or exists after mkdirs. Exceptions are logged
     * and give false.
     */
    public static boolean ensureDir(File dir) {
        if (dir.exists()) {
            return true;
        }
        try {
            dir.mkdirs();
            return dir.exists();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * chmod is applied only below API level M and only when mode is non-zero. Its result is
     * ignored, and true is returned whenever no SecurityException occurs, without checking that
     * mkdirs worked.
     */
    public static boolean ensureDir(File dir, int mode) {
        if (dir.exists()) {
            return true;
        }
        try {
            dir.mkdirs();
            if (mode != 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                chmod(dir.getAbsolutePath(), mode);
            }
            return true;
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Double-checked lazy lookup of the "apk" subdirectory of the external file directory. If
     * getExternalFileDirectory returns null, the dereference throws, which is caught and reported
     * as false.
     */
    private static boolean ensureExternalDownloadDir() {
        try {
            // The unlocked check skips locking in the common case. The locked check stops two
            // threads from both replacing the directory.
            if (EXTERNAL_DOWNLOAD_FILE_DIR == null || !EXTERNAL_DOWNLOAD_FILE_DIR.exists()) {
                synchronized (sExternalLock) {
                    if (EXTERNAL_DOWNLOAD_FILE_DIR == null || !EXTERNAL_DOWNLOAD_FILE_DIR.exists()) {
                        EXTERNAL_DOWNLOAD_FILE_DIR = getExternalFileDirectory("apk");
                        if (!EXTERNAL_DOWNLOAD_FILE_DIR.exists()) {
                            EXTERNAL_DOWNLOAD_FILE_DIR.mkdirs();
                        }
                    }
                }
            }
            return EXTERNAL_DOWNLOAD_FILE_DIR.exists();
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e);
            return false;
        }
    }

    /**
     * Despite the field name, the icon directory is the "icons" folder under the internal cache
     * directory. It is recreated if the cache is cleared.
     */
    private static boolean ensureExternalIconDir() {
        try {
            if (ICON_DIR == null || !ICON_DIR.exists()) {
                synchronized (sExternalLock) {
                    if (ICON_DIR == null || !ICON_DIR.exists()) {
                        ICON_DIR = new File(AppGlobals.getContext().getCacheDir(), EXTERNAL_SUB_FILE_PATH_ICON);
                        if (!ICON_DIR.exists()) {
                            ICON_DIR.mkdirs();
                        }
                    }
                }
            }
            return ICON_DIR.exists();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * The share-image directory is "share_image" under the internal cache directory, resolved and
     * created like the icon directory.
     */
    private static boolean ensureExternalShareImageDir() {
        try {
            if (SHARE_IMAGE_DIR == null || !SHARE_IMAGE_DIR.exists()) {
                synchronized (sExternalLock) {
                    if (SHARE_IMAGE_DIR == null || !SHARE_IMAGE_DIR.exists()) {
                        SHARE_IMAGE_DIR = new File(AppGlobals.getContext().getCacheDir(), SHARE_IMAGE_PATH);
                        if (!SHARE_IMAGE_DIR.exists()) {
                            SHARE_IMAGE_DIR.mkdirs();
                        }
                    }
                }
            }
            return SHARE_IMAGE_DIR.exists();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * The internal download directory is the private app directory "apks". Context.getDir creates
     * it, and mkdirs covers the case where it was removed afterwards.
     */
    private static boolean ensureInternalDownloadDir() {
        try {
            if (INTERNAL_DOWNLOAD_FILE_DIR == null || !INTERNAL_DOWNLOAD_FILE_DIR.exists()) {
                synchronized (sInternalLock) {
                    if (INTERNAL_DOWNLOAD_FILE_DIR == null || !INTERNAL_DOWNLOAD_FILE_DIR.exists()) {
                        INTERNAL_DOWNLOAD_FILE_DIR = AppGlobals.getDir("apks", Context.MODE_PRIVATE);
                        INTERNAL_DOWNLOAD_FILE_DIR.mkdirs();
                    }
                }
            }
            return INTERNAL_DOWNLOAD_FILE_DIR.exists();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
            return false;
        }
    }

    /**
     * The location comes from the package installer through requestSpeedInstallDownloadFileDir and
     * is not created here. A null result throws at exists() and is reported as false.
     */
    private static boolean ensureSpeedInstallDownloadDir() {
        try {
            if (SPEEDINSTALL_DOWNLOAD_FILE_DIR == null || !SPEEDINSTALL_DOWNLOAD_FILE_DIR.exists()) {
                synchronized (sSpeedInstallLock) {
                    if (SPEEDINSTALL_DOWNLOAD_FILE_DIR == null || !SPEEDINSTALL_DOWNLOAD_FILE_DIR.exists()) {
                        SPEEDINSTALL_DOWNLOAD_FILE_DIR = requestSpeedInstallDownloadFileDir();
                    }
                }
            }
            return SPEEDINSTALL_DOWNLOAD_FILE_DIR.exists();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Copies the current zip entry's bytes to outPath. ZipInputStream.read returns -1 at the end
     * of the entry, not the archive, so the caller can move on to the next entry. Only the output
     * stream is closed here.
     */
    private static void extractFile(ZipInputStream in, String outPath) throws IOException {
        BufferedOutputStream out = null;
        try {
            UiThreadEventChecker.Companion.checkEventIfUiThread();
            out = new BufferedOutputStream(new FileOutputStream(outPath));
            byte[] buffer = new byte[4096];
            while (true) {
                int length = in.read(buffer);
                if (length == -1) {
                    break;
                }
                out.write(buffer, 0, length);
            }
            out.flush();
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * True only for an existing regular file, so directories give false.
     */
    public static boolean fileExist(String filePath) {
        File file = new File(filePath);
        return file.isFile() && file.exists();
    }

    /**
     * Falls back to the absolute path when canonicalisation fails and records the failure under
     * "get_canonical_path_failed". getCanonicalPath below does the same without recording.
     */
    public static String getCanoicalPathOrAbsolutePath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (Exception e) {
            ExceptionUtils.recordException("get_canonical_path_failed", e);
            return file.getAbsolutePath();
        }
    }

    public static String getCanoicalPathOrAbsolutePath(String path) {
        return getCanoicalPathOrAbsolutePath(new File(path));
    }

    public static String getCanonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (Exception e) {
            return file.getAbsolutePath();
        }
    }

    public static long getDiskSpace(File dir) {
        return getDiskSpace(dir, 1);
    }

    /**
     * Available bytes divided by factor, or -1 if dir is null or missing. Integer division turns
     * an unreadable volume into 0 instead of -1 when factor > 1, e.g. -1 / 1024 = 0.
     */
    public static long getDiskSpace(File dir, long factor) {
        if (dir == null || !dir.exists()) {
            return -1;
        }
        return getDiskSpace(dir.getAbsolutePath()) / factor;
    }

    /**
     * Free bytes for the app are available blocks times block size. Example: 1000 available blocks
     * of 4096 bytes gives 4096000. Any failure, such as a path StatFs cannot read, gives -1.
     */
    public static long getDiskSpace(String dir) {
        try {
            StatFs state = new StatFs(dir);
            return state.getAvailableBlocksLong() * state.getBlockSizeLong();
        } catch (Exception e) {
            Log.e(TAG, "Exception can not access sdcard: " + e);
            return -1;
        }
    }

    /**
     * Free space kept in reserve on the data partition: 0 below API level O, otherwise 5% of its
     * total size capped at 500 MiB. Example: 8000000000 total gives 400000000; 64000000000 gives
     * 3200000000, capped to 524288000.
     */
    public static long getDiskThreshold() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return 0;
        }
        return Math.min(DEFAULT_THRESHOLD_MAX_BYTES, (Environment.getDataDirectory().getTotalSpace() * 5) / 100);
    }

    /**
     * Bytes still missing for download plus install; a value of 0 or less means enough space.
     * Example: app 100, extra 50, threshold 500, 600 free gives 50. When storage is separate and
     * external storage can hold the apk, only extraSize counts against the data partition.
     */
    public static long getDownloadAndInstallNeedSize(long appSize, long extraSize) {
        String interanlPath = Environment.getDataDirectory().getAbsolutePath();
        if (isStorageMerged()) {
            return (appSize + extraSize) + getDiskThreshold() - getDiskSpace(interanlPath);
        }
        if (isExternalDownloadSpaceAvailable(appSize)) {
            return extraSize + getDiskThreshold() - getDiskSpace(interanlPath);
        }
        return (appSize + extraSize) + getDiskThreshold() - getDiskSpace(interanlPath);
    }

    /**
     * Returns the download path for apkName, nested under an "AutoUpdate" segment for auto
     * updates, or "" when the directory cannot be ensured. The returned path itself is not
     * created.
     */
    public static String getExternalDownloadDir(String apkName, boolean isAutoUpdate) {
        if (!ensureExternalDownloadDir()) {
            return "";
        }
        if (isAutoUpdate) {
            return EXTERNAL_DOWNLOAD_FILE_DIR.getAbsolutePath() + File.separator + PATH_SEGMENT_AUTO_UPDATE + File.separator + apkName;
        }
        return EXTERNAL_DOWNLOAD_FILE_DIR.getAbsolutePath() + File.separator + apkName;
    }

    /**
     * Like getExternalDownloadDir without the auto-update segment, but failure returns null
     * instead of "".
     */
    public static String getExternalDownloadDirForTest(String apkName) {
        if (!ensureExternalDownloadDir()) {
            return null;
        }
        return EXTERNAL_DOWNLOAD_FILE_DIR.getAbsolutePath() + File.separator + apkName;
    }

    /**
     * Returns the storage base directory, or, when it neither exists nor can be created while
     * storage is mounted and writable, a package-named folder under the public Downloads
     * directory. That fallback is returned without being created.
     */
    public static File getExternalFileDirectory() {
        File file = getExternalStorageDirectory();
        if (!file.exists() && !file.mkdirs() && hasExternalStorage() && hasWriteExternalPermission()) {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), AppGlobals.getPkgName());
        }
        return file;
    }

    /**
     * Returns the named subdirectory of the external file directory, created if needed, or null if
     * the base is missing. The mkdirs result is not checked.
     */
    public static File getExternalFileDirectory(String parent) {
        File externalFileDir = getExternalFileDirectory();
        if (externalFileDir == null || !externalFileDir.exists()) {
            return null;
        }
        File subDir = new File(externalFileDir, parent);
        if (subDir.exists()) {
            return subDir;
        }
        subDir.mkdirs();
        return subDir;
    }

    /**
     * An empty-path File is returned when storage is not mounted; it never exists, so callers'
     * exists() checks fail. Without write access the app-specific external files directory is
     * used, which can itself be null.
     */
    public static File getExternalStorageDirectory() {
        if (!hasExternalStorage()) {
            return new File("");
        }
        if (!canWriteExternalStorage()) {
            return AppGlobals.getContext().getExternalFilesDir(null);
        }
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Returns the SHA-1 of the file's contents as 40 lowercase hex characters, null if the file is
     * missing, or "" if reading or hashing fails.
     */
    public static String getFileSHA1(File file) {
        if (!file.exists()) {
            return null;
        }
        StringBuilder ret = new StringBuilder();
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            UiThreadEventChecker.Companion.checkEventIfUiThread();
            // The whole file is memory-mapped read-only and fed to the digest in one update.
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(byteBuffer);
            byte[] digestBuffer = digest.digest();
            for (byte b : digestBuffer) {
                // Masking with 255 turns the signed byte into 0..255. Single-digit values are
                // zero-padded, e.g. 0x0A gives "a" and is written as "0a".
                String h = Integer.toHexString(b & 255);
                if (h.length() < 2) {
                    ret.append(0);
                }
                ret.append(h);
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }
        return ret.toString();
    }

    /**
     * On a merged layout the data partition is counted once. Otherwise free bytes of shared
     * storage and the data partition are added, and a -1 from either side enters the sum.
     */
    public static long getFreeSize() {
        String interanlPath = Environment.getDataDirectory().getAbsolutePath();
        if (isStorageMerged()) {
            return getDiskSpace(interanlPath);
        }
        return getDiskSpace(Environment.getExternalStorageDirectory()) + getDiskSpace(interanlPath);
    }

    public static File getIconDir() {
        if (!ensureExternalIconDir()) {
            return null;
        }
        return ICON_DIR;
    }

    /**
     * Bytes missing to install an apk of appSize on the data partition while keeping the threshold
     * free. A value of 0 or less means it fits.
     */
    public static long getInstallNeedSize(long appSize) {
        return (getDiskThreshold() + appSize) - getDiskSpace(Environment.getDataDirectory().getAbsolutePath());
    }

    /**
     * Builds "<apks dir>/<apkName>" plus the suffix for compressType, or ".apk" when uncompressed.
     * It returns "" for an empty name or an unavailable directory.
     */
    public static String getInternalDownloadPath(String apkName, boolean isCompressedFile, int compressType) {
        if (TextUtils.isEmpty(apkName) || !ensureInternalDownloadDir()) {
            return "";
        }
        if (isCompressedFile) {
            return INTERNAL_DOWNLOAD_FILE_DIR.getAbsolutePath() + File.separator + apkName + DecompressUtils.Companion.getCompressFileSuffix(compressType);
        }
        return INTERNAL_DOWNLOAD_FILE_DIR.getAbsolutePath() + File.separator + apkName + ".apk";
    }

    /**
     * Splits a slash-separated name and creates the parent directories, then returns the File
     * without creating it. Example: "a/b/c.txt" gives parent "/a/b/" and child "c.txt". The parent
     * is always rooted at "/" even for a relative input.
     */
    public static File getOrCreateFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        try {
            if (!fileName.contains("/")) {
                return new File(fileName);
            }
            String[] filePath = fileName.split("/");
            int length = filePath.length;
            // split drops trailing empty strings, so an input like "a/" has one part and returns
            // File("a").
            if (length == 1) {
                return new File(filePath[0]);
            }
            if (length > 1) {
                fileName = filePath[length - 1];
                StringBuilder subPathBuilder = new StringBuilder();
                subPathBuilder.append("/");
                for (int index = 0; index <= length - 2; index++) {
                    subPathBuilder.append(filePath[index]).append("/");
                }
                String subPath = subPathBuilder.toString();
                ensureDir(new File(subPath));
                return new File(subPath, fileName);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns the cached share-image directory, or null if it could not be created.
     */
    public static File getShareImageDir() {
        if (!ensureExternalShareImageDir()) {
            return null;
        }
        return SHARE_IMAGE_DIR;
    }

    /**
     * Returns a per-apk folder inside the speed-install directory, creating it and setting mode
     * 511 (octal 0777). An existing folder is returned as is, without chmod. Null means the base
     * is unavailable or a create or chmod step failed.
     */
    public static String getSpeedInstallDownloadDir(String apkName, boolean isAutoUpdate) {
        String autoUpdatePath;
        String path;
        if (!ensureSpeedInstallDownloadDir()) {
            return null;
        }
        if (isAutoUpdate) {
            autoUpdatePath = SPEEDINSTALL_DOWNLOAD_FILE_DIR.getAbsolutePath() + File.separator + PATH_SEGMENT_AUTO_UPDATE;
            path = autoUpdatePath + File.separator + apkName;
        } else {
            path = SPEEDINSTALL_DOWNLOAD_FILE_DIR.getAbsolutePath() + File.separator + apkName;
            autoUpdatePath = null;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            try {
                boolean result = dir.mkdirs();
                boolean chmodResult = chmod(dir.getAbsolutePath(), 511);
                boolean updateChmodResult = false;
                // Non-short-circuit & makes the logged values show each step's result. For auto
                // updates the parent "AutoUpdate" folder is also chmodded when it exists.
                boolean allSucceeded = result & chmodResult;
                if (isAutoUpdate && !TextUtils.isEmpty(autoUpdatePath) && new File(autoUpdatePath).exists()) {
                    updateChmodResult = chmod(autoUpdatePath, 511);
                    allSucceeded &= updateChmodResult;
                }
                if (allSucceeded) {
                    return path;
                }
                Log.w(TAG, apkName + " mkdir=" + result + ", chmod=" + chmodResult + ", autoUpdateChmod=" + updateChmodResult);
            } catch (Exception e) {
            }
            return null;
        }
        return path;
    }

    /**
     * Returns the cached speed-install base directory, or null when the installer gives no path or
     * the directory does not exist.
     */
    public static File getSpeedInstallDownloadFileDir() {
        if (!ensureSpeedInstallDownloadDir()) {
            return null;
        }
        return SPEEDINSTALL_DOWNLOAD_FILE_DIR;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    public static boolean hasExternalStorage() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Checks the permission for this process's pid and uid rather than through a
     * runtime-permission helper.
     */
    public static boolean hasWriteExternalPermission() {
        return AppGlobals.getContext().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lists the asset directory and compares each name with the trimmed filename. A null context
     * or a listing error gives false.
     */
    public static boolean isAssetsFileExist(Context context, String assetPath, String filename) {
        if (context == null) {
            return false;
        }
        try {
            for (String name : context.getAssets().list(assetPath)) {
                if (name.equals(filename.trim())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Matches only when "AutoUpdate" is the last directory before the file name. Example:
     * "/x/AutoUpdate/a.apk" is true, "/x/AutoUpdate/s/a.apk" is false because the lookahead
     * forbids another slash.
     */
    public static boolean isAutoUpdateFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        if (filePath.matches(".*/" + PATH_SEGMENT_AUTO_UPDATE + "/(?!.*/).*")) {
            return true;
        }
        return false;
    }

    /**
     * A plain prefix test against the internal cache directory's absolute path. No
     * canonicalisation is done.
     */
    public static boolean isCacheDir(String path) {
        if (path == null) {
            return false;
        }
        if (path.startsWith(AppGlobals.getContext().getCacheDir().getAbsolutePath())) {
            return true;
        }
        return false;
    }

    /**
     * Only checks that the text is non-empty and 40 characters long, the hex length of a SHA-1
     * digest. The characters themselves are not checked.
     */
    public static boolean isCorrectSha1(String sha) {
        if (com.xiaomi.appuniverse.util.TextUtils.isEmpty(sha) || sha.length() != 40) {
            return false;
        }
        return true;
    }

    /**
     * Plain prefix match against the external download directory's absolute path, with no
     * separator boundary and no canonicalisation. It also logs that path on every call.
     */
    public static boolean isExternalDownloadPath(String path) {
        if (TextUtils.isEmpty(path) || !ensureExternalDownloadDir()) {
            return false;
        }
        Log.i(TAG, "EXTERNAL_DOWNLOAD_FILE_DIR.getAbsolutePath is: " + EXTERNAL_DOWNLOAD_FILE_DIR.getAbsolutePath());
        return path.startsWith(EXTERNAL_DOWNLOAD_FILE_DIR.getAbsolutePath());
    }

    /**
     * False when storage is unmounted, the base directory is missing or null, or free space is
     * below size. An unreadable volume gives -1 and so counts as too small.
     */
    public static boolean isExternalDownloadSpaceAvailable(long size) {
        File externalDir;
        if (!hasExternalStorage() || (externalDir = getExternalStorageDirectory()) == null || !externalDir.exists() || getDiskSpace(externalDir.getAbsolutePath()) < size) {
            return false;
        }
        return true;
    }

    /**
     * Both sides are canonicalised, and a child must follow a "/" boundary. Example:
     * "/data/.../app_apks2/x" does not match "/data/.../app_apks".
     */
    public static boolean isInternalDownloadPath(String path) {
        if (TextUtils.isEmpty(path) || !ensureInternalDownloadDir()) {
            return false;
        }
        String dirPath = getCanoicalPathOrAbsolutePath(INTERNAL_DOWNLOAD_FILE_DIR);
        String pkgPath = getCanoicalPathOrAbsolutePath(path);
        if (TextUtils.equals(pkgPath, dirPath) || pkgPath.startsWith(dirPath + "/")) {
            return true;
        }
        return false;
    }

    /**
     * The root is the parent of the internal files directory, i.e. the app's private data
     * directory. The path must equal it or sit beneath it.
     */
    public static boolean isInternalPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String dirPath = getCanoicalPathOrAbsolutePath(path);
        String rootPath = getCanoicalPathOrAbsolutePath(AppGlobals.getFilesDir().getParentFile());
        if (TextUtils.equals(dirPath, rootPath) || dirPath.startsWith(rootPath + "/")) {
            return true;
        }
        return false;
    }

    /**
     * Requires needSize plus the reserve threshold to be free on the data partition. Example:
     * needSize 100 with threshold 500 needs at least 600 bytes available.
     */
    public static boolean isInternalSpaceAvailable(long needSize) {
        long availableSize = getDiskSpace(Environment.getDataDirectory().getAbsolutePath());
        long needSize2 = needSize + getDiskThreshold();
        if (availableSize < needSize2) {
            Log.e(TAG, "Internal space invalid - data dir space: " + availableSize + ", need space: " + needSize2);
            return false;
        }
        return true;
    }

    public static boolean isPathExist(String filePath) {
        if (new File(filePath).exists()) {
            return true;
        }
        return false;
    }

    /**
     * Same unbounded prefix test as isExternalDownloadPath, against the speed-install directory.
     */
    public static boolean isSpeedInstallDownloadPath(String path) {
        if (TextUtils.isEmpty(path) || !ensureSpeedInstallDownloadDir()) {
            return false;
        }
        return path.startsWith(SPEEDINSTALL_DOWNLOAD_FILE_DIR.getAbsolutePath());
    }

    /**
     * Data partition and shared storage are treated as one volume when they report identical
     * available bytes. Two unreadable volumes both give -1 and also count as merged.
     */
    public static boolean isStorageMerged() {
        File dataDir = Environment.getDataDirectory();
        File extDir = Environment.getExternalStorageDirectory();
        return dataDir != null && extDir != null && getDiskSpace(dataDir.getAbsolutePath()) == getDiskSpace(extDir.getAbsolutePath());
    }

    /**
     * Same three cases as getDownloadAndInstallNeedSize, answered as a boolean through
     * isInternalSpaceAvailable.
     */
    public static boolean isStorageSpaceEnough(long appSize, long extraSize) {
        if (isStorageMerged()) {
            return isInternalSpaceAvailable(appSize + extraSize);
        }
        if (isExternalDownloadSpaceAvailable(appSize)) {
            return isInternalSpaceAvailable(extraSize);
        }
        return isInternalSpaceAvailable(appSize + extraSize);
    }

    /**
     * Runs "ls -al" in the file's parent directory and "ps -A" through shell commands and logs
     * both outputs. A failed command is logged and shows up as "null" in the combined message.
     */
    public static void logFilePermissionInfo(File file) {
        String lsString = null;
        String psString = null;
        try {
            lsString = Utils.shellExec("cd " + file.getParentFile().getAbsolutePath() + " && ls -al");
        } catch (Exception e) {
            Log.e(TAG, "ls -al exception:" + e);
        }
        try {
            psString = Utils.shellExec("ps -A");
        } catch (Exception e2) {
            Log.e(TAG, "ps -A exception:" + e2);
        }
        Log.i(TAG, file.getAbsolutePath() + " permission info:\n" + lsString + "\nprocess info:\n" + psString);
    }

    /**
     * Tries a rename first when asked. Otherwise, or if it fails, it copies, treats equal lengths
     * as success and deletes the source. A failed source delete is logged but still counts as
     * COPY_SUCCESS (3).
     */
    public static int move(String src, String target, boolean rename) {
        File srcFile;
        File targetFile;
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(target)) {
            return 1;
        }
        boolean copySuccess = false;
        if (rename) {
            try {
                if (new File(src).renameTo(new File(target))) {
                    return 2;
                }
            } catch (Exception e) {
                Log.e(TAG, "rename file failed, " + e.getMessage());
            }
        }
        try {
            // From API level R the copy uses copyFile above; earlier levels use the library
            // copyFile. Either way, success is judged only by comparing lengths afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                srcFile = new File(src);
                targetFile = new File(target);
                copyFile(srcFile, targetFile);
            } else {
                srcFile = new File(src);
                targetFile = new File(target);
                UiThreadEventChecker.Companion.checkEventIfUiThread();
                miuix.core.util.FileUtils.copyFile(srcFile, targetFile);
            }
            if (targetFile.length() == srcFile.length()) {
                copySuccess = true;
                if (!srcFile.delete()) {
                    Log.e(TAG, "srcFile delete failed");
                }
            }
        } catch (Exception e2) {
            Log.e(TAG, "move file failed, " + e2.getMessage());
        }
        if (copySuccess) {
            return 3;
        }
        return 4;
    }

    /**
     * Null for a missing, empty or unreadable file, and for text that is not a valid JSON object.
     */
    public static JSONObject readAsJSON(File file) {
        String value = readAsString(file);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * An empty string stands for both a missing file and a read error, so callers cannot tell
     * these apart from an empty file.
     */
    public static String readAsString(File file) {
        if (!checkFileExists(file)) {
            return "";
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return IOUtils.readStringFromStream(in);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return "";
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Opens the file, reads it fully through the stream overload and closes it even when reading
     * throws.
     */
    public static byte[] readFully(File file) throws Exception {
        FileInputStream stream = new FileInputStream(file);
        try {
            return readFully(stream);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Reads until end of stream into a growing buffer. available() only sizes the initial buffers,
     * e.g. 300 gives a 300-byte buffer and 5000 is capped at 1024.
     */
    public static byte[] readFully(InputStream in) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream(in.available());
        int available = in.available();
        // a zero-length buffer would never reach the end of the stream
        byte[] buf = new byte[(available > 1024 || available <= 0 ? 1024 : available)];
        UiThreadEventChecker.Companion.checkEventIfUiThread();
        while (true) {
            int len = in.read(buf, 0, buf.length);
            if (len == -1) {
                return bout.toByteArray();
            }
            bout.write(buf, 0, len);
        }
    }

    /**
     * Dispatches to deleteFile or deleteDirectory. False for an empty or missing path or any
     * exception.
     */
    public static boolean remove(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
            if (file.isFile()) {
                return deleteFile(path);
            }
            return deleteDirectory(path);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Asks the package installer for its speed-install path. Null or empty gives null, which the
     * ensure method turns into false.
     */
    private static File requestSpeedInstallDownloadFileDir() {
        String externalFilePath = PackageInstallerCompat.getSpeedInstallExternalFilePath(MarketPackageManager.get().getPackageInstaller());
        if (externalFilePath == null || externalFilePath.isEmpty()) {
            return null;
        }
        return new File(externalFilePath);
    }

    /**
     * Extracts every entry under dirPath and creates folders as needed. Any exception, including
     * an entry name containing "../", aborts with false; entries already written stay on disk.
     */
    public static boolean unZip(String zipFilePath, String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        ZipInputStream in = null;
        try {
            UiThreadEventChecker.Companion.checkEventIfUiThread();
            in = new ZipInputStream(new FileInputStream(zipFilePath));
            // getNextEntry moves to the next entry each time, and closeEntry skips any bytes of
            // the current entry that were not read.
            for (ZipEntry zipEntry = in.getNextEntry(); zipEntry != null; zipEntry = in.getNextEntry()) {
                if (zipEntry.getName().contains("../")) {
                    throw new Exception("find illegal entry=" + zipEntry.getName());
                }
                String outPath = dirPath + File.separator + zipEntry.getName();
                if (!zipEntry.isDirectory()) {
                    // Parent folders are created for each file entry, because an archive may list
                    // files without separate directory entries.
                    new File(outPath).getParentFile().mkdirs();
                    extractFile(in, outPath);
                } else {
                    File f = new File(outPath);
                    f.mkdirs();
                }
                in.closeEntry();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "unZip failed : ", e);
            return false;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Writes text with the platform default charset, replacing existing content. Empty or null
     * text returns false without touching the file.
     */
    public static boolean writeToFile(File file, String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            UiThreadEventChecker.Companion.checkEventIfUiThread();
            out.write(text);
            out.flush();
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Writes resFile, a file or a whole tree, into a new archive. zipInner logs its own errors, so
     * false only reports a missing source or a failure to open the output.
     */
    public static boolean zipFile(File resFile, String zipFileString) {
        if (resFile == null || !resFile.exists()) {
            return false;
        }
        ZipOutputStream outputStream = null;
        try {
            outputStream = new ZipOutputStream(new FileOutputStream(zipFileString));
            zipInner(outputStream, resFile, "");
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Recursively adds entries named relative to the root. Example: zipping a directory holding
     * "a.txt" and "s/b.txt" gives entries "/", "a.txt", "s/" and "s/b.txt"; a single file gets the
     * empty name.
     */
    private static void zipInner(ZipOutputStream outputStream, File resFile, String zipFileString) {
        FileInputStream inputStream = null;
        try {
            if (resFile.isDirectory()) {
                outputStream.putNextEntry(new ZipEntry(zipFileString + "/"));
                // The top call has an empty name, so children get no leading prefix. Deeper levels
                // join names with "/".
                String prefix = zipFileString.length() == 0 ? "" : zipFileString + "/";
                for (File file : resFile.listFiles()) {
                    zipInner(outputStream, file, prefix + file.getName());
                }
            } else {
                UiThreadEventChecker.Companion.checkEventIfUiThread();
                outputStream.putNextEntry(new ZipEntry(zipFileString));
                inputStream = new FileInputStream(resFile);
                // Copy buffer size used when streaming each file into the current entry.
                byte[] buffer = new byte[4098];
                while (true) {
                    int i = inputStream.read(buffer);
                    if (i == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, i);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }
}
