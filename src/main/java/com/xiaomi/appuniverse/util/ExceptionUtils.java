package com.xiaomi.appuniverse.util;

import android.widget.Toast;

import com.xiaomi.appuniverse.MarketApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Exception utils
 */
public class ExceptionUtils {
    private static final String TAG = "ExceptionUtils";

    /**
     * An error is thrown if not in debug build.
     */
    public static void ensureDebugBuild() {
        // Throws Error rather than an Exception, so catch (Exception) blocks do not swallow it.
        if (!MarketUtils.DEBUG) {
            throw new Error("can only called in debug build type!");
        }
    }

    /**
     * @param e          exception which throws in try/catch block
     */
    public static void recordException(String extraInfo, Throwable e) {
        recordException(extraInfo, e, null);
    }

    /**
     * @param e          exception which throws in try/catch block
     * @param info       stats bundle, will be converted to an extra information to identify
     *                   an exception
     */
    public static void recordException(String eventName, Throwable e, HashMap<String, String> info) {
        // Entries are flattened as "key=value" joined by " | ", e.g. "a=1 | b=2"; HashMap order is
        // not fixed.
        if (info != null && !info.isEmpty()) {
            Iterator<Map.Entry<String, String>> iterator = info.entrySet().iterator();
            List<String> list = new ArrayList<>();

            while(iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                list.add(entry.getKey() + "=" + entry.getValue());
            }

            String mine = TextUtils.join(" | ", list);
            String hint = TextUtils.join(mine, e.getMessage());
            Log.e(TAG, hint, e);
        } else {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Logs only the exception's toString, without a stack trace; eventName is not used.
     */
    public static void recordExceptionShort(String eventName, Throwable e) {
        Log.e(TAG, e.toString());
    }

    /**
     * @param message  a string to identify an exception
     */
    public static void showToastIfDebug(String message) {
        // Always logged; the toast appears only in debug builds.
        Log.e(TAG, message);

        if (MarketUtils.DEBUG) {
            MarketApp.showToast(message, Toast.LENGTH_LONG);
        }
    }

    /**
     * @param message  a string to identify an exception
     */
    public static void throwExceptionIfDebug(String message) {
        throwExceptionIfDebugInternal(message, null, null);
    }

    /**
     * @param thr  a Throwable instance
     */
    public static void throwExceptionIfDebug(Throwable thr) {
        throwExceptionIfDebugInternal(null, null, thr);
    }

    /**
     * @param message  a string to identify an exception
     * @param thr  a Throwable instance
     */
    public static void throwExceptionIfDebug(String message, Throwable thr) {
        throwExceptionIfDebugInternal(message, null, thr);
    }

    /**
     * @param message  a string to identify an exception
     * @param thr  a Throwable instance
     */
    public static void throwExceptionIfDebug(String message, String extra, Throwable thr) {
        throwExceptionIfDebugInternal(message, extra, thr);
    }

    /**
     * @param message  a string to identify an exception
     */
    public static void throwExceptionIfDebug(String message, String extra) {
        throwExceptionIfDebugInternal(message, extra, null);
    }

    /**
     * Debug and alpha builds throw, so the fault surfaces at once. Other builds only log. The
     * event name is the message, else the throwable's class name; with neither, only a note is
     * logged.
     */
    private static void throwExceptionIfDebugInternal(final String message, final String extra,
                                                      final Throwable thr) {
        String desc = TextUtils.join(" | ", message, extra);
        String reportMessage = TextUtils.join(" | ", extra, thr == null ? null : thr.toString());

        if (MarketUtils.DEBUG || MiuiBuild.IS_ALPHA_BUILD) {
            if (thr == null) {
                throw new RuntimeException(desc);
            } else {
                throw new RuntimeException(desc, thr);
            }
        } else {
            Log.e(TAG, desc, thr);

            // report by message or by throwable
            String event = message;
            if (event == null) {
                if (thr == null) {
                    Log.e(TAG, "need info to identify an exception");
                    return;
                } else {
                    event = thr.getClass().getName();
                }
            }
            Log.w(TAG, "event: " + event + ", reportMessage: " + reportMessage);
        }
    }
}
