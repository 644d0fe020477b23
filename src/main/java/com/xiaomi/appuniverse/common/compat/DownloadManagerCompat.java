/*
 * Routes download operations to one of two engines chosen by the caller's engine int: 1 sends them
 * to SuperDownload, and any other value goes to the system DownloadManager shared in
 * sDownloadManager. Hidden DownloadManager and Request methods are reached through ReflectUtils
 * with JVM descriptors such as "([J)V". The engine-mark checks scan a full query cursor for vendor
 * columns. Failures in delete, enqueue, query and those checks go to
 * ExceptionUtils.throwExceptionIfDebug, after which the methods return false, -100 or null.
 * RequestExtras gathers key/value strings that setRequestExtra flattens into one string.
 */
package com.xiaomi.appuniverse.common.compat;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.xiaomi.appuniverse.business_core.downloadinstall.ProgressManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.request.RequestCompat;
import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils;
import com.xiaomi.appuniverse.model.VersionConstraint;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ReflectUtils;
import com.xiaomi.appuniverse.util.reflect.Method;
import com.xiaomi.downloader.SuperDownload;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManagerCompat {
    private static final String TAG = "DownloadManagerCompat";
    /**
     * Fetched once at class load. Every method here that uses the system manager shares this
     * instance.
     */
    private static DownloadManager sDownloadManager = (DownloadManager) MarketUtils.getSystemService(Context.DOWNLOAD_SERVICE);

    /**
     * Stores each value by its toString. Adding a key again replaces the earlier value, and empty
     * keys or null values are dropped.
     */
    public static class RequestExtras {
        private static final String EXTRA_REQUEST_REFERER = "referer";

        private Map<String, String> mExtras = CollectionUtils.newHashMap();

        public void addExtra(String key, Object value) {
            if (!TextUtils.isEmpty(key) && value != null) {
                mExtras.put(key, value.toString());
            }
        }

        public RequestExtras addReferer(String referer) {
            addExtra(EXTRA_REQUEST_REFERER, referer);
            return this;
        }

        /**
         * Joins stored entries as key=value pairs separated by ";". For example, referer "home"
         * plus extra "a"=1 gives "referer=home;a=1" in map iteration order. Entries with empty
         * values are skipped.
         */
        public String getAsString() {
            StringBuilder builder = new StringBuilder();
            Iterator<Map.Entry<String, String>> entryIter = mExtras.entrySet().iterator();
            while (entryIter.hasNext()) {
                Map.Entry<String, String> entry = entryIter.next();
                if (!TextUtils.isEmpty(entry.getValue())) {
                    builder.append(entry.getKey() + "=" + entry.getValue());
                    if (entryIter.hasNext()) {
                        builder.append(";");
                    }
                }
            }

            return builder.toString();
        }
    }

    /**
     * Resumes only SuperDownload's paused tasks, and only when mobile is true. Passing false does
     * nothing.
     */
    public static void autoResumePaused(boolean mobile) {
        if (mobile) {
            SuperDownload.INSTANCE.autoResumePaused();
        }
    }

    // engine 1 is SuperDownload; any other value goes to the system DownloadManager
    public static void forceResume(long id, int engine) {
        DownloadUtils.Logger.i(TAG, "force resume download: id=" + id);
        // The descriptor "([J)V" names a hidden method taking a long array, so the single id is
        // wrapped in a one-element array.
        if (engine != 1) {
            long[] ids = {id};
            ReflectUtils.invoke(sDownloadManager.getClass(), sDownloadManager, "forceDownload", "([J)V", new Object[]{ids});
        } else {
            SuperDownload.INSTANCE.resumeDownload(id);
        }
    }

    /**
     * Delegates with ignorePatchVersion false, so the reflective method lookup below decides the
     * answer.
     */
    public static boolean isPauseAndResumeSupported() {
        return isPauseAndResumeSupported(false);
    }

    /**
     * Queries without a filter and walks rows until the id matches, then reads the vendor column
     * "kcg_task_open_mark". It returns true only when that value is 1. A missing column, an id not
     * found, or a thrown query all give false. The cursor is closed in finally on every path.
     */
    public static boolean isUseJSEngine(long id) {
        Cursor c = null;
        boolean result = false;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            c = sDownloadManager.query(query);

            int idColumn = c.getColumnIndex(DownloadManager.COLUMN_ID);
            int openMarkColumn = c.getColumnIndex("kcg_task_open_mark");
            if (idColumn >= 0 && openMarkColumn >= 0) {
                while (c.moveToNext()) {
                    long itemId = c.getLong(idColumn);
                    if (itemId == id) {
                        int openMark = c.getInt(openMarkColumn);
                        DownloadUtils.Logger.d(TAG, "download id=%d with openMark=%d", itemId, openMark);

                        if (openMark == 1) {
                            result = true;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    public static boolean isUseXLEngine(long id) {
        return isUseXLEngine(id, false);
    }

    /**
     * Uses the same engine routing as forceResume. On the system path, it calls the hidden
     * pauseDownload with a one-element id array.
     */
    public static void pause(long id, int engine) {
        DownloadUtils.Logger.i(TAG, "pause download: id=" + id);
        if (engine != 1) {
            long[] ids = {id};
            ReflectUtils.invoke(sDownloadManager.getClass(), sDownloadManager, "pauseDownload", "([J)V", new Object[]{ids});
        } else {
            SuperDownload.INSTANCE.pauseDownload(id);
        }
    }

    public static void resume(long id, int engine) {
        DownloadUtils.Logger.i(TAG, "resume download: id=" + id);
        if (engine != 1) {
            long[] ids = {id};
            ReflectUtils.invoke(sDownloadManager.getClass(), sDownloadManager, "resumeDownload", "([J)V", new Object[]{ids});
        } else {
            SuperDownload.INSTANCE.resumeDownload(id);
        }
    }

    /**
     * Removes the download from the chosen engine first, then drops its progress listener. It
     * returns true only when both steps finish without throwing.
     */
    public static boolean safeDelete(long id, int engine) {
        boolean result = false;
        try {
            DownloadUtils.Logger.i(TAG, "delete download: id=" + id);

            if (engine != 1) {
                sDownloadManager.remove(id);
            } else {
                SuperDownload.INSTANCE.deleteDownload(id);
            }

            // -100 marks an invalid download id
            if (id != -100L) {
                ProgressManager.getManager().removeDownloadListener(id, engine);
            }
            result = true;
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
        }

        return result;
    }

    /**
     * Each engine takes its own request form from RequestCompat. It returns the new download id,
     * or -100 when enqueue throws; safeDelete skips listener removal for that value.
     */
    public static long safeEnqueue(RequestCompat request, int engine) {
        try {
            if (engine != 1) {
                return sDownloadManager.enqueue(request.getMiuiRequest());
            }
            return SuperDownload.INSTANCE.enqueue(request.getSelfRequest());
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
        }

        return -100L;
    }

    /**
     * Returns null when the query throws. Otherwise the caller owns the returned cursor and must
     * close it.
     */
    public static Cursor safeQuery(DownloadManager.Query query) {
        try {
            return sDownloadManager.query(query);
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
        }

        return null;
    }

    /**
     * Returns whatever ReflectUtils.invoke reports for the hidden setExtra2. Its descriptor has
     * Request as the return type, like the other builder-style setters here. An exception yields
     * false.
     */
    public static boolean setDownloadExtraParams(DownloadManager.Request request, String extraParams) {
        try {
            DownloadUtils.Logger.d(TAG, "download with extra params=" + extraParams);
            return ReflectUtils.invoke(DownloadManager.Request.class, request, "setExtra2", ReflectUtils.getMethodSignature(DownloadManager.Request.class, String.class), extraParams);
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
        }

        return false;
    }

    public static void setRequestApkPackageName(DownloadManager.Request request, String packageName) {
        ReflectUtils.invoke(DownloadManager.Request.class, request, "setApkPackageName", ReflectUtils.getMethodSignature(DownloadManager.Request.class, String.class), packageName);
    }

    /**
     * Does nothing unless the com.android.providers.downloads package passes the VersionConstraint
     * built from the given version code. Otherwise it hands the flattened extras to the hidden
     * setExtra, whose descriptor here returns void.
     */
    public static void setRequestExtra(DownloadManager.Request request, RequestExtras extras) {
        if (!VersionConstraint.ofPackage("com.android.providers.downloads", 70904002, true).isMatched()) {
            return;
        }

        ReflectUtils.invoke(request.getClass(), request, "setExtra", ReflectUtils.getMethodSignature(void.class, String.class), extras.getAsString());
    }

    public static void setRequestFileSize(DownloadManager.Request request, long fileSize) {
        ReflectUtils.invoke(DownloadManager.Request.class, request, "setFileSize", ReflectUtils.getMethodSignature(DownloadManager.Request.class, long.class), fileSize);
    }

    public static void setRequestIconUri(DownloadManager.Request request, Uri uri) {
        ReflectUtils.invoke(DownloadManager.Request.class, request, "setFileIconUri", ReflectUtils.getMethodSignature(DownloadManager.Request.class, Uri.class), uri);
    }

    /**
     * Each of the three shouldUse* checks reads one boolean flag from the same JSON config string.
     * An empty config, malformed JSON or a missing key all give false.
     */
    public static boolean shouldUseJSEngine(String jsconfig) {
        if (!TextUtils.isEmpty(jsconfig)) {
            try {
                return new JSONObject(jsconfig).optBoolean("useKcgEngine", false);
            } catch (JSONException e) {
                ExceptionUtils.throwExceptionIfDebug(e);
            }
        }

        return false;
    }

    public static boolean shouldUseKcgSdkEngine(String jsconfig) {
        if (!TextUtils.isEmpty(jsconfig)) {
            try {
                return new JSONObject(jsconfig).optBoolean("useKcgSdkEngine", false);
            } catch (JSONException e) {
                ExceptionUtils.throwExceptionIfDebug(e);
            }
        }
        return false;
    }

    public static boolean shouldUseXLEngine(String jsconfig) {
        if (!TextUtils.isEmpty(jsconfig)) {
            try {
                return new JSONObject(jsconfig).optBoolean("useEngine", false);
            } catch (JSONException e) {
                ExceptionUtils.throwExceptionIfDebug(e);
            }
        }

        return false;
    }

    /**
     * Runs only when Client.isLaterThanNagout is true. It then asks the shared manager, through
     * the hidden setAccessFilename(true), to expose file names; a failure is only printed.
     */
    public static void tryEnableFileAccess() {
        if (!Client.isLaterThanNagout()) {
            return;
        }

        try {
            ReflectUtils.invoke(DownloadManager.class, sDownloadManager, "setAccessFilename", ReflectUtils.getMethodSignature(void.class, boolean.class), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With ignorePatchVersion true, this skips the lookup. Otherwise it is true only when both the
     * hidden resumeDownload and pauseDownload with a long-array parameter resolve on the manager's
     * runtime class.
     */
    public static boolean isPauseAndResumeSupported(boolean ignorePatchVersion) {
        if (ignorePatchVersion) {
            return true;
        }

        boolean result = true;

        Method m = ReflectUtils.getMethod(sDownloadManager.getClass(), "resumeDownload", "([J)V");
        Method m1 = ReflectUtils.getMethod(sDownloadManager.getClass(), "pauseDownload", "([J)V");
        if (m == null || m1 == null) {
            result = false;
        }

        return result;
    }

    /**
     * Uses the same scan as isUseJSEngine but reads the vendor column "xl_task_open_mark". It is
     * true only when the matching row holds 1.
     */
    public static boolean isUseXLEngine(long id, boolean fromDB) {
        boolean result = false;

        Cursor c = null;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            c = sDownloadManager.query(query);

            int idColumn = c.getColumnIndex(DownloadManager.COLUMN_ID);
            int openMarkColumn = c.getColumnIndex("xl_task_open_mark");
            if (idColumn >= 0 && openMarkColumn >= 0) {
                while (c.moveToNext()) {
                    long itemId = c.getLong(idColumn);
                    if (itemId == id) {
                        int openMark = c.getInt(openMarkColumn);
                        DownloadUtils.Logger.d(TAG, "download id=%d with openMark=%d", itemId, openMark);

                        if (openMark == 1) {
                            result = true;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }
}
