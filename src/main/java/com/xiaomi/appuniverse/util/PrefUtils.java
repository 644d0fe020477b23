/*
 * Gives static typed reads and writes over a set of named preference stores, each picked by a
 * PrefFile value. A process-wide switch in MmkvManager chooses between MMKV instances and platform
 * SharedPreferences files. Every accessor resolves its store through getSharedPrefFromParams and
 * getSharedPref, so the switch is checked on each call. Plain setters finish through
 * applyOrCommit, which moves platform commits made on the main thread onto a background
 * HandlerThread. The Sync variants commit on the caller's thread and report the result. getMMKV
 * maps a file name back to its PrefFile entry to pick MMKV's single- or multi-process mode.
 */
package com.xiaomi.appuniverse.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.tencent.mmkv.MMKV;
import com.xiaomi.appuniverse.AppGlobals;

import java.util.Set;

public class PrefUtils {

    static {
        if (!MmkvManager.INSTANCE.getUseMMKV()) {
            HandlerThread handlerThread = new HandlerThread("commit-sharedPref");
            handlerThread.start();
            commitHandler = new Handler(handlerThread.getLooper());
        }
    }
    private static final String DEFAULT_SHAREDPREFERENCES_NAME = "com.xiaomi.appuniverse_preferences";
    /**
     * Receives platform commits from the main thread; it stays null when MMKV was in use at class
     * load, and applyOrCommit then commits inline.
     */
    private static Handler commitHandler;
    /**
     * Lazily filled cache for getDefaultSharedPreferencesName; while it is empty the name is
     * resolved again on each call.
     */
    private static String defaultMarketSpName;

    public enum PrefFile {
        DEFAULT("com.xiaomi.appuniverse_preferences", true),
        HOST("host", false),
        APP_UPDATE("app_update", false),
        APP_AUTO_DOWNLOAD("app_auto_download", false),
        DOWNLOAD_COUNTER("download_counter", false),
        DELTA_UPDATE_FAILED("delta_update_fail", false),
        SELF_UPDATE("self_update", true),
        H5_STORAGE("h5_storage", false),
        CONNECT_FAIL_IPV6("connect_fail_ipv6", false),
        MULTI_PROC_SHARED("multi_proc_shared", true),
        MARKET_WIDGET("market_widget", true),
        PRELOAD_APP_DETAIL("preload_app_detail", false),
        PRELOAD_APP_DETAIL_EXP("preload_app_detail_exp", false),
        DEBUG("debug", true),
        SOURCE_FILE_DOWNLOAD("source_file_download", false);

        public final String fileName;
        /**
         * Read only by getMMKV to choose MMKV's single- or multi-process mode; the platform
         * SharedPreferences path ignores it.
         */
        public boolean isMultiProcess;

        PrefFile(String fileName, boolean isMultiProcess) {
            this.fileName = fileName;
            this.isMultiProcess = isMultiProcess;
        }
    }

    /**
     * Finishes a write started by a plain setter. With MMKV in use nothing more is called on the
     * editor after the put. Otherwise a main-thread caller has the commit posted to the background
     * thread, so it returns before the disk write. Any other thread, or a null handler, commits
     * inline and blocks until the write is done.
     */
    private static void applyOrCommit(final SharedPreferences.Editor editor) {
        if (!MmkvManager.INSTANCE.getUseMMKV()) {
            if (commitHandler != null && ThreadUtils.isMainThread()) {
                commitHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        editor.commit();
                    }
                });
            } else {
                editor.commit();
            }
        }
    }

    /**
     * Short-circuits: with MMKV on this returns true without calling commit, otherwise it returns
     * the platform commit result, which is false when the write failed.
     */
    private static boolean commit(SharedPreferences.Editor editor) {
        return MmkvManager.INSTANCE.getUseMMKV() || editor.commit();
    }

    public static boolean containsKey(String key, PrefFile... prefFiles) {
        return getSharedPrefFromParams(prefFiles).contains(key);
    }

    /**
     * Dispatches on the primitive class object, so callers must pass int.class or Integer.TYPE
     * rather than Integer.class. For example get("n", 3, int.class) unboxes 3, reads through
     * getInt and reboxes the stored value. A wrapper class, or any type other than the four
     * primitives and String, reaches the IllegalArgumentException, and a defValue of the wrong box
     * type fails its cast.
     */
    public static <T> T get(String key, T defValue, Class<?> cls, PrefFile... prefFiles) {
        if (cls == Integer.TYPE) {
            return (T) Integer.valueOf(getInt(key, ((Integer) defValue).intValue(), prefFiles));
        }
        if (cls == Boolean.TYPE) {
            return (T) Boolean.valueOf(getBoolean(key, ((Boolean) defValue).booleanValue(), prefFiles));
        }
        if (cls == Long.TYPE) {
            return (T) Long.valueOf(getLong(key, ((Long) defValue).longValue(), prefFiles));
        }
        if (cls == Float.TYPE) {
            return (T) Float.valueOf(getFloat(key, ((Float) defValue).floatValue(), prefFiles));
        }
        if (cls == String.class) {
            return (T) getString(key, (String) defValue, prefFiles);
        }
        throw new IllegalArgumentException("Unsupported type: " + cls);
    }

    public static boolean getBoolean(String key, boolean defValue, PrefFile... prefFiles) {
        return getSharedPrefFromParams(prefFiles).getBoolean(key, defValue);
    }

    /**
     * Resolves the platform's default preferences file name once and caches it. From API 24 it
     * uses the public PreferenceManager method and below that reflection on the same method name.
     * If either yields null or empty, the constant is used.
     */
    public static String getDefaultSharedPreferencesName() {
        if (TextUtils.isEmpty(defaultMarketSpName)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                defaultMarketSpName = PreferenceManager.getDefaultSharedPreferencesName(AppGlobals.getContext());
            } else {
                defaultMarketSpName = (String) ReflectUtils.invokeObject(PreferenceManager.class, PreferenceManager.class, "getDefaultSharedPreferencesName", ReflectUtils.getMethodSignature(String.class, Context.class), AppGlobals.getContext());
            }
            if (TextUtils.isEmpty(defaultMarketSpName)) {
                defaultMarketSpName = DEFAULT_SHAREDPREFERENCES_NAME;
            }
        }
        return defaultMarketSpName;
    }

    public static float getFloat(String key, float defValue, PrefFile... prefFiles) {
        return getSharedPrefFromParams(prefFiles).getFloat(key, defValue);
    }

    /**
     * Missing keys read as 0; the overload near the end of the class takes an explicit default.
     */
    public static int getInt(String key, PrefFile... prefFiles) {
        return getSharedPrefFromParams(prefFiles).getInt(key, 0);
    }

    public static long getLong(String key, PrefFile... prefFiles) {
        return getSharedPrefFromParams(prefFiles).getLong(key, 0L);
    }

    public static MMKV getMMKV(String fileName) {
        // Names that match no PrefFile keep this default and open in multi-process mode.
        boolean isMultiProcess = true;
        // An empty or null name skips the lookup and opens in multi-process mode.
        if (TextUtils.isEmpty(fileName)) {
            return MMKV.mmkvWithID(fileName, 2);
        }
        // The default name can be the platform-resolved one, so it is compared before the enum
        // scan. For example, a name of host matches HOST in the loop, and that entry's flag is
        // false, giving mode 1.
        if (getDefaultSharedPreferencesName().equals(fileName)) {
            isMultiProcess = PrefFile.DEFAULT.isMultiProcess;
        } else {
            for (PrefFile prefFile : PrefFile.values()) {
                if (prefFile != null && prefFile.fileName.equals(fileName)) {
                    isMultiProcess = prefFile.isMultiProcess;
                    break;
                }
            }
        }
        // mode 2 is multi-process, mode 1 is single-process
        return MMKV.mmkvWithID(fileName, isMultiProcess ? 2 : 1);
    }

    public static MMKV getMMKV(PrefFile prefFile) {
        return getMMKV(prefFile.fileName);
    }

    /**
     * When the switch is on, the MMKV instance is returned in place of a SharedPreferences.
     * Otherwise DEFAULT uses the platform default file and every other entry a private file named
     * by its fileName.
     */
    public static SharedPreferences getSharedPref(PrefFile prefFile) {
        if (MmkvManager.INSTANCE.getUseMMKV()) {
            return getMMKV(prefFile);
        }
        if (prefFile == PrefFile.DEFAULT) {
            return PreferenceManager.getDefaultSharedPreferences(AppGlobals.getContext());
        }
        return AppGlobals.getContext().getSharedPreferences(prefFile.fileName, Context.MODE_PRIVATE);
    }

    /**
     * Only the first PrefFile counts: no argument selects DEFAULT, and passing HOST then DEBUG
     * reads HOST alone.
     */
    private static SharedPreferences getSharedPrefFromParams(PrefFile[] prefFiles) {
        return getSharedPref(prefFiles.length == 0 ? PrefFile.DEFAULT : prefFiles[0]);
    }

    public static String getString(String key, String defValue, PrefFile... prefFiles) {
        return getSharedPrefFromParams(prefFiles).getString(key, defValue);
    }

    public static Set<String> getStringSet(String key, Set<String> set, PrefFile... prefFiles) {
        return getSharedPrefFromParams(prefFiles).getStringSet(key, set);
    }

    /**
     * Opens the platform file whatever the MMKV switch says, for callers that need the on-disk
     * SharedPreferences directly.
     */
    static SharedPreferences getSystemSharedPref(PrefFile prefFile) {
        return AppGlobals.getContext().getSharedPreferences(prefFile.fileName, Context.MODE_PRIVATE);
    }

    /**
     * Quits the commit thread's looper. Looper.quit discards messages still queued, and later
     * posts are not delivered, so commits handed to applyOrCommit from the main thread after this
     * are not run.
     */
    public static void release() {
        Handler handler = commitHandler;
        if (handler != null) {
            handler.getLooper().quit();
        }
    }

    public static void remove(String key, PrefFile... prefFiles) {
        SharedPreferences.Editor editor = getSharedPrefFromParams(prefFiles).edit();
        editor.remove(key);
        applyOrCommit(editor);
    }

    /**
     * Runs the UiThreadEventChecker check before writing, then commits on the calling thread. The
     * returned flag is the commit result, or true under MMKV. The other Sync setters that call the
     * checker follow this same order.
     */
    public static boolean removeSync(String key, PrefFile... prefFiles) {
        UiThreadEventChecker.Companion.checkEventIfUiThread();
        SharedPreferences.Editor editor = getSharedPrefFromParams(prefFiles).edit();
        editor.remove(key);
        return commit(editor);
    }

    /**
     * Mirrors get: it routes by primitive class object to the typed setter, so each write ends in
     * applyOrCommit. An unsupported class throws before anything is written.
     */
    public static void set(String key, Object value, Class<?> cls, PrefFile... prefFiles) {
        if (cls == Integer.TYPE) {
            setInt(key, ((Integer) value).intValue(), prefFiles);
            return;
        }
        if (cls == Boolean.TYPE) {
            setBoolean(key, ((Boolean) value).booleanValue(), prefFiles);
            return;
        }
        if (cls == Long.TYPE) {
            setLong(key, ((Long) value).longValue(), prefFiles);
            return;
        }
        if (cls == Float.TYPE) {
            setFloat(key, ((Float) value).floatValue(), prefFiles);
        } else if (cls == String.class) {
            setString(key, (String) value, prefFiles);
        } else {
            throw new IllegalArgumentException("Unsupported type: " + cls);
        }
    }

    public static void setBoolean(String key, boolean value, PrefFile... prefFiles) {
        SharedPreferences.Editor editor = getSharedPrefFromParams(prefFiles).edit();
        editor.putBoolean(key, value);
        applyOrCommit(editor);
    }

    public static boolean setBooleanSync(String key, boolean value, PrefFile... prefFiles) {
        UiThreadEventChecker.Companion.checkEventIfUiThread();
        SharedPreferences.Editor editor = getSharedPrefFromParams(prefFiles).edit();
        editor.putBoolean(key, value);
        return commit(editor);
    }

    public static void setFloat(String key, float value, PrefFile... prefFiles) {
        SharedPreferences.Editor editor = getSharedPrefFromParams(prefFiles).edit();
        editor.putFloat(key, value);
        applyOrCommit(editor);
    }

    public static boolean setFloatSync(String key, float value, PrefFile... prefFiles) {
        UiThreadEventChecker.Companion.checkEventIfUiThread();
        SharedPreferences.Editor editor = getSharedPrefFromParams(prefFiles).edit();
        editor.putFloat(key, value);
        return commit(editor);
    }

    public static void setInt(String key, int value, PrefFile... prefFiles) {
        SharedPreferences.Editor editor = getSharedPrefFromParams(prefFiles).edit();
        editor.putInt(key, value);
        applyOrCommit(editor);
    }

    public static boolean setIntSync(String key, int value, PrefFile... prefFiles) {
        UiThreadEventChecker.Companion.checkEventIfUiThread();
        SharedPreferences.Editor editor = getSharedPrefFromParams(prefFiles).edit();
        editor.putInt(key, value);
        return commit(editor);
    }

    public static void setLong(String key, long value, PrefFile... prefFiles) {
        SharedPreferences.Editor editor = getSharedPrefFromParams(prefFiles).edit();
        editor.putLong(key, value);
        applyOrCommit(editor);
    }

    public static boolean setLongSync(String key, long value, PrefFile... prefFiles) {
        UiThreadEventChecker.Companion.checkEventIfUiThread();
        SharedPreferences.Editor editor = getSharedPrefFromParams(prefFiles).edit();
        editor.putLong(key, value);
        return commit(editor);
    }

    public static void setString(String key, String value, PrefFile... prefFiles) {
        SharedPreferences.Editor editor = getSharedPrefFromParams(prefFiles).edit();
        editor.putString(key, value);
        applyOrCommit(editor);
    }

    public static void setStringSet(String key, Set<String> set, PrefFile... prefFiles) {
        SharedPreferences.Editor editor = getSharedPrefFromParams(prefFiles).edit();
        editor.putStringSet(key, set);
        applyOrCommit(editor);
    }

    /**
     * Commits on the calling thread and returns the commit result, or true under MMKV.
     */
    public static boolean setStringSetSync(String key, Set<String> set, PrefFile... prefFiles) {
        SharedPreferences.Editor editor = getSharedPrefFromParams(prefFiles).edit();
        editor.putStringSet(key, set);
        return commit(editor);
    }

    public static boolean setStringSync(String key, String value, PrefFile... prefFiles) {
        UiThreadEventChecker.Companion.checkEventIfUiThread();
        SharedPreferences.Editor editor = getSharedPrefFromParams(prefFiles).edit();
        editor.putString(key, value);
        return commit(editor);
    }

    /**
     * Overloads of the zero-default getInt and getLong above that let the caller choose the value
     * returned for an absent key.
     */
    public static int getInt(String key, int defValue, PrefFile... prefFiles) {
        return getSharedPrefFromParams(prefFiles).getInt(key, defValue);
    }

    public static long getLong(String key, long defValue, PrefFile... prefFiles) {
        return getSharedPrefFromParams(prefFiles).getLong(key, defValue);
    }
}
