/*
 * A static front for Android's system log that prefixes tags with "Appuniverse-", splits long
 * messages, and hands messages to LogPersistManager.save. Logging calls lead to the private
 * six-argument log, which decides separately whether a message is printed and whether it is saved.
 * Error, warn and info do both unless diskOnly is set, while debug and verbose depend on
 * sEnableDebug for printing and on persistAlways for saving. The nested toDisk class always passes
 * persistAlways as true.
 */
package com.xiaomi.appuniverse.util;

import android.app.Application;

public class Log {
    /**
     * Levels are compared by equality only. A value outside 0 to 4 is never printed, but it can
     * still be saved when persistAlways is set.
     */
    public static final int DEBUG = 3;
    public static final int ERROR = 0;
    public static final int INFO = 2;
    private static final int MAX_CHAR_SIZE_PER_LOG = 3000;
    private static final String PREFIX = "Appuniverse-";
    public static final String TAG_TIMELINE = "Timeline";
    public static final int VERBOSE = 4;
    public static final int WARN = 1;
    public static Application context;
    /**
     * Read on every call. While it is false, the d methods return before formatting, and Log.v
     * messages are neither printed nor saved.
     */
    public static volatile boolean sEnableDebug = false;

    /**
     * Example: "Net" gives "Appuniverse-Net", and a null tag gives "Appuniverse-null".
     */
    public static String addPrefix(String tag) {
        StringBuilder sb = new StringBuilder();
        sb.append("Appuniverse-");
        sb.append(tag);
        return sb.toString();
    }

    public static void d(String tag, String message) {
        if (sEnableDebug) {
            log(tag, message, null, DEBUG);
        }
    }

    /**
     * Uses the exception's toString as the text and the exception itself as the throwable, so the
     * stack trace is logged too.
     */
    public static void e(String tag, Exception exc) {
        e(tag, exc.toString(), exc);
    }

    private static String encodeMessage(String message) {
        if (message == null) {
            return "";
        }
        return message.replaceAll("\\d+\\.\\d+\\.\\d+\\.\\d+", "{encoded ipv4}").replaceAll("([\\da-fA-F]{1,4}:){7}[\\da-fA-F]{1,4}", "{encoded ipv6}");
    }

    public static void i(String tag, String message) {
        log(tag, message, null, INFO);
    }

    /**
     * Info is saved anyway by its level, so this persistAlways in effect saves debug and verbose
     * only while debug is on.
     */
    public static void log(String tag, String message, Throwable tr, int level) {
        log(tag, message, tr, level, sEnableDebug || level == INFO, false);
    }

    /**
     * The encoded text goes through e, so it is printed and saved as an error. The raw text goes
     * through logOnlyToDisk, which saves it and prints it only when debug is on.
     */
    public static void logPrivacyError(String tag, String message) {
        e(tag, encodeMessage(message));
        toDisk.logOnlyToDisk(tag, message, null, ERROR);
    }

    private static void logSubMessage(String tag, String message, Throwable tr, int level) {
        if (message == null) {
            message = "";
        }
        if (tr == null) {
            if (level == ERROR) {
                android.util.Log.e(tag, message);
            } else if (level == WARN) {
                android.util.Log.w(tag, message);
            } else if (level == INFO) {
                android.util.Log.i(tag, message);
            } else if (level == DEBUG) {
                android.util.Log.d(tag, message);
            } else if (level == VERBOSE) {
                android.util.Log.v(tag, message);
            }
        } else if (level == ERROR) {
            android.util.Log.e(tag, message, tr);
        } else if (level == WARN) {
            android.util.Log.w(tag, message, tr);
        } else if (level == INFO) {
            android.util.Log.i(tag, message, tr);
        } else if (level == DEBUG) {
            android.util.Log.d(tag, message, tr);
        } else if (level == VERBOSE) {
            android.util.Log.v(tag, message, tr);
        }
    }

    /**
     * A message over 3000 chars is split into 3000-char pieces, each sent with the same throwable.
     * Example: 6500 chars gives pieces of 3000, 3000 and 500. At exactly 6000 chars the third pass
     * is empty, and the start < min check skips it.
     */
    private static void logToSystemLog(String tag, String message, Throwable tr, int level) {
        if (android.text.TextUtils.isEmpty(message) || message.length() <= MAX_CHAR_SIZE_PER_LOG) {
            logSubMessage(tag, message, tr, level);
            return;
        }
        for (int part = 0; part <= message.length() / MAX_CHAR_SIZE_PER_LOG; part++) {
            int start = MAX_CHAR_SIZE_PER_LOG * part;
            int nextPart = part + 1;
            int min = Math.min(message.length(), nextPart * MAX_CHAR_SIZE_PER_LOG);
            if (start < min) {
                logSubMessage(tag, message.substring(start, min), tr, level);
            }
        }
    }

    /**
     * String.format runs before any level check, so a format and argument mismatch throws even
     * when the message would be dropped.
     */
    public static void v(String tag, String message, Object... args) {
        log(tag, String.format(message, args), null, VERBOSE);
    }

    public static void w(String tag, String message) {
        log(tag, message, null, WARN);
    }

    public static void e(String tag, String message) {
        log(tag, message, null, ERROR);
    }

    public static void i(String tag, String message, Object... args) {
        log(tag, String.format(message, args), null, INFO);
    }

    /**
     * A call with only a tag and a message binds here rather than to the varargs overload, so a %
     * in the text is never treated as a format.
     */
    public static void v(String tag, String message) {
        log(tag, message, null, VERBOSE);
    }

    public static void w(String tag, String message, Object... args) {
        log(tag, String.format(message, args), null, WARN);
    }

    public static void d(String tag, String message, Object... args) {
        if (sEnableDebug) {
            log(tag, String.format(message, args), null, DEBUG);
        }
    }

    public static void e(String tag, String message, Object... args) {
        log(tag, String.format(message, args), null, ERROR);
    }

    public static void i(String tag, String message, Throwable tr) {
        log(tag, message, tr, INFO);
    }

    /**
     * persistAlways forces debug and verbose messages to be persisted. diskOnly keeps the message
     * out of the system log unless debug is on. Error, warn and info reach the system log always,
     * debug and verbose only when debug is on.
     */
    private static void log(String tag, String message, Throwable tr, int level, boolean persistAlways, boolean diskOnly) {
        String prefixedTag = addPrefix(tag);
        if (!diskOnly || sEnableDebug) {
            if (level == ERROR || level == WARN || level == INFO || sEnableDebug) {
                logToSystemLog(prefixedTag, message, tr, level);
            }
        }
        if (level == ERROR || level == WARN || level == INFO || persistAlways) {
            LogPersistManager.save(prefixedTag, message, tr, level);
        }
    }

    /**
     * A Throwable third argument selects this overload over the varargs one, so it is logged with
     * its stack trace and not consumed as a format argument.
     */
    public static void v(String tag, String message, Throwable tr) {
        log(tag, message, tr, VERBOSE);
    }

    public static void w(String tag, String message, Throwable tr) {
        log(tag, message, tr, WARN);
    }

    public static void e(String tag, String message, Throwable tr) {
        log(tag, message, tr, ERROR);
    }

    public static void d(String tag, String message, Throwable tr) {
        if (sEnableDebug) {
            log(tag, message, tr, DEBUG);
        }
    }

    /**
     * Same call shapes as Log, but every method passes persistAlways true, so debug and verbose
     * messages are saved whatever sEnableDebug is. Inside this class the simple name log resolves
     * to toDisk.log. Its d methods format and save without checking sEnableDebug first.
     */
    public static class toDisk {
        public static void d(String tag, String message) {
            log(tag, message, null, DEBUG);
        }

        public static void e(String tag, String message) {
            log(tag, message, null, ERROR);
        }

        public static void i(String tag, String message) {
            log(tag, message, null, INFO);
        }

        public static void log(String tag, String message, Throwable tr, int level) {
            Log.log(tag, message, tr, level, true, false);
        }

        /**
         * Saves at every level, but prints to the system log only while debug is on.
         */
        public static void logOnlyToDisk(String tag, String message, Throwable tr, int level) {
            Log.log(tag, message, tr, level, true, true);
        }

        public static void v(String tag, String message) {
            log(tag, message, null, VERBOSE);
        }

        public static void w(String tag, String message) {
            log(tag, message, null, WARN);
        }

        public static void d(String tag, String message, Object... args) {
            log(tag, String.format(message, args), null, DEBUG);
        }

        public static void e(String tag, String message, Object... args) {
            log(tag, String.format(message, args), null, ERROR);
        }

        public static void i(String tag, String message, Object... args) {
            log(tag, String.format(message, args), null, INFO);
        }

        public static void v(String tag, String message, Object... args) {
            log(tag, String.format(message, args), null, VERBOSE);
        }

        public static void w(String tag, String message, Object... args) {
            log(tag, String.format(message, args), null, WARN);
        }

        public static void d(String tag, String message, Throwable tr) {
            log(tag, message, tr, DEBUG);
        }

        public static void e(String tag, String message, Throwable tr) {
            log(tag, message, tr, ERROR);
        }

        public static void i(String tag, String message, Throwable tr) {
            log(tag, message, tr, INFO);
        }

        public static void v(String tag, String message, Throwable tr) {
            log(tag, message, tr, VERBOSE);
        }

        public static void w(String tag, String message, Throwable tr) {
            log(tag, message, tr, WARN);
        }
    }
}
