/*
 * Reports unexpected conditions. When Log.sEnableDebug is set, it throws a RuntimeException built
 * from the event and message, wrapping any cause. Otherwise it logs an error and then a warning
 * that pairs the event with a report message. The public overloads all feed one internal method,
 * and join builds both texts while skipping null or empty parts.
 */
package com.xiaomi.appuniverse.common.db.util;

import android.text.TextUtils;

import com.xiaomi.appuniverse.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ExceptionUtils {
    private static final String TAG = "ExceptionUtils";

    /**
     * For example, join(" | ", "evt", null, "msg") gives "evt | msg", and all-empty tokens give an
     * empty string.
     */
    public static String join(CharSequence separator, CharSequence... tokens) {
        List<CharSequence> validStrings = new ArrayList<>();
        for (CharSequence token : tokens) {
            if (!TextUtils.isEmpty(token)) {
                validStrings.add(token);
            }
        }
        return TextUtils.join(separator, validStrings);
    }

    public static void throwExceptionIfDebug(String event, String message) {
        throwExceptionIfDebugInternal(event, message, null);
    }

    private static void throwExceptionIfDebugInternal(String event, String message, Throwable e) {
        String exceptionMessage = join(" | ", event, message);
        // The report text pairs the message with the cause's toString instead of the event,
        // because the warning line already names the event.
        String reportMessage = join(" | ", message, e != null ? e.toString() : null);
        if (Log.sEnableDebug) {
            if (e == null) {
                throw new RuntimeException(exceptionMessage);
            } else {
                throw new RuntimeException(exceptionMessage, e);
            }
        } else {
            Log.e(TAG, exceptionMessage, e);
            // With no event, the cause's class name stands in for it. With neither an event nor a
            // cause, only the error line is logged and the warning is skipped.
            if (event == null) {
                if (e != null) {
                    event = e.getClass().getName();
                } else {
                    Log.e(TAG, "need info to identify an exception");
                    return;
                }
            }
            Log.w(TAG, "event: " + event + ", reportMessage: " + reportMessage);
        }
    }

    /**
     * In debug mode this throws a RuntimeException with an empty message that wraps e.
     */
    public static void throwExceptionIfDebug(Throwable e) {
        throwExceptionIfDebugInternal(null, null, e);
    }

    public static void throwExceptionIfDebug(String event, Throwable e) {
        throwExceptionIfDebugInternal(event, null, e);
    }
}
