package com.xiaomi.appuniverse.util;

import android.app.Application;

/**
 * Levels run from 0 (error) to 4 (verbose), with lower numbers more severe. Every tag gets the
 * "Appuniverse-" prefix.
 */
public class Log {
    public static final int DEBUG = 3;
    public static final int ERROR = 0;
    public static final int INFO = 2;
    private static final int MAX_CHAR_SIZE_PER_LOG = 3000;
    private static final String PREFIX = "Appuniverse-";
    public static final String TAG_TIMELINE = "Timeline";
    public static final int VERBOSE = 4;
    public static final int WARN = 1;
    public static Application context;
    public static volatile boolean sEnableDebug = false;

    public static String addPrefix(String tag) {
        StringBuilder sb = new StringBuilder();
        sb.append("Appuniverse-");
        sb.append(tag);
        return sb.toString();
    }

    public static void d(String tag, String message) {
        if (sEnableDebug) {
            log(tag, message, null, 3);
        }
    }

    public static void e(String tag, Exception exc) {
        e(tag, exc.toString(), exc);
    }

    /**
     * Replaces runs shaped like dotted-quad IPv4 or eight-group IPv6 addresses with placeholders.
     * Version-like strings with four numeric parts are masked too. A null message becomes "".
     */
    private static String encodeMessage(String message) {
        if (message == null) {
            return "";
        }
        return message.replaceAll("\\d+\\.\\d+\\.\\d+\\.\\d+", "{encoded ipv4}").replaceAll("([\\da-fA-F]{1,4}:){7}[\\da-fA-F]{1,4}", "{encoded ipv6}");
    }

    public static void i(String tag, String message) {
        log(tag, message, null, 2);
    }

    /**
     * Info is always persisted, even with debug off. Debug and verbose are persisted only when
     * debug is on.
     */
    public static void log(String tag, String message, Throwable tr, int level) {
        log(tag, message, tr, level, sEnableDebug || level == 2, false);
    }

    /**
     * The system log gets the masked text at error level. The disk copy keeps the message as given
     * and is written only to disk.
     */
    public static void logPrivacyError(String tag, String message) {
        e(tag, encodeMessage(message));
        toDisk.logOnlyToDisk(tag, message, null, 0);
    }

    private static void logSubMessage(String tag, String message, Throwable tr, int level) {
        if (message == null) {
            message = "";
        }
        if (tr == null) {
            if (level == 0) {
                android.util.Log.e(tag, message);
            } else if (level == 1) {
                android.util.Log.w(tag, message);
            } else if (level == 2) {
                android.util.Log.i(tag, message);
            } else if (level == 3) {
                android.util.Log.d(tag, message);
            } else if (level == 4) {
                android.util.Log.v(tag, message);
            }
        } else if (level == 0) {
            android.util.Log.e(tag, message, tr);
        } else if (level == 1) {
            android.util.Log.w(tag, message, tr);
        } else if (level == 2) {
            android.util.Log.i(tag, message, tr);
        } else if (level == 3) {
            android.util.Log.d(tag, message, tr);
        } else if (level == 4) {
            android.util.Log.v(tag, message, tr);
        }
    }

    /**
     * A message over 3000 chars is split into 3000-char pieces, each sent with the same throwable.
     * Example: 6500 chars gives pieces of 3000, 3000 and 500. At exactly 6000 chars the third pass
     * is empty, and the start < min check skips it.
     */
    private static void logToSystemLog(String tag, String message, Throwable tr, int level) {
        if (android.text.TextUtils.isEmpty(message) || message.length() <= 3000) {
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

    public static void v(String tag, String message, Object... args) {
        log(tag, String.format(message, args), null, 4);
    }

    public static void w(String tag, String message) {
        log(tag, message, null, 1);
    }

    public static void e(String tag, String message) {
        log(tag, message, null, 0);
    }

    public static void i(String tag, String message, Object... args) {
        log(tag, String.format(message, args), null, 2);
    }

    public static void v(String tag, String message) {
        log(tag, message, null, 4);
    }

    public static void w(String tag, String message, Object... args) {
        log(tag, String.format(message, args), null, 1);
    }

    /**
     * The debug flag is checked before String.format, so disabled debug logging skips the
     * formatting cost.
     */
    public static void d(String tag, String message, Object... args) {
        if (sEnableDebug) {
            log(tag, String.format(message, args), null, 3);
        }
    }

    public static void e(String tag, String message, Object... args) {
        log(tag, String.format(message, args), null, 0);
    }

    public static void i(String tag, String message, Throwable tr) {
        log(tag, message, tr, 2);
    }

    /**
     * persistAlways forces debug and verbose messages to be persisted. diskOnly keeps the message
     * out of the system log unless debug is on. Error, warn and info reach the system log always,
     * debug and verbose only when debug is on.
     */
    private static void log(String tag, String message, Throwable tr, int level, boolean persistAlways, boolean diskOnly) {
        String prefixedTag = addPrefix(tag);
        if (!diskOnly || sEnableDebug) {
            if (level == 0 || level == 1 || level == 2 || sEnableDebug) {
                logToSystemLog(prefixedTag, message, tr, level);
            }
        }
        if (level == 0 || level == 1 || level == 2 || persistAlways) {
            LogPersistManager.save(prefixedTag, message, tr, level);
        }
    }

    public static void v(String tag, String message, Throwable tr) {
        log(tag, message, tr, 4);
    }

    public static void w(String tag, String message, Throwable tr) {
        log(tag, message, tr, 1);
    }

    public static void e(String tag, String message, Throwable tr) {
        log(tag, message, tr, 0);
    }

    public static void d(String tag, String message, Throwable tr) {
        if (sEnableDebug) {
            log(tag, message, tr, 3);
        }
    }

    /**
     * Persists every message at any level. Output to the system log still follows the usual level
     * and debug rules.
     */
    public static class toDisk {
        public static void d(String tag, String message) {
            log(tag, message, null, 3);
        }

        public static void e(String tag, String message) {
            log(tag, message, null, 0);
        }

        public static void i(String tag, String message) {
            log(tag, message, null, 2);
        }

        public static void log(String tag, String message, Throwable tr, int level) {
            Log.log(tag, message, tr, level, true, false);
        }

        public static void logOnlyToDisk(String tag, String message, Throwable tr, int level) {
            Log.log(tag, message, tr, level, true, true);
        }

        public static void v(String tag, String message) {
            log(tag, message, null, 4);
        }

        public static void w(String tag, String message) {
            log(tag, message, null, 1);
        }

        public static void d(String tag, String message, Object... args) {
            log(tag, String.format(message, args), null, 3);
        }

        public static void e(String tag, String message, Object... args) {
            log(tag, String.format(message, args), null, 0);
        }

        public static void i(String tag, String message, Object... args) {
            log(tag, String.format(message, args), null, 2);
        }

        public static void v(String tag, String message, Object... args) {
            log(tag, String.format(message, args), null, 4);
        }

        public static void w(String tag, String message, Object... args) {
            log(tag, String.format(message, args), null, 1);
        }

        public static void d(String tag, String message, Throwable tr) {
            log(tag, message, tr, 3);
        }

        public static void e(String tag, String message, Throwable tr) {
            log(tag, message, tr, 0);
        }

        public static void i(String tag, String message, Throwable tr) {
            log(tag, message, tr, 2);
        }

        public static void v(String tag, String message, Throwable tr) {
            log(tag, message, tr, 4);
        }

        public static void w(String tag, String message, Throwable tr) {
            log(tag, message, tr, 1);
        }
    }
}
