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

    public static String addPrefix(String str) {
        StringBuilder sb = new StringBuilder();
        sb.append("Appuniverse-");
        sb.append(str);
        return sb.toString();
    }

    public static void d(String str, String str2) {
        if (sEnableDebug) {
            log(str, str2, null, 3);
        }
    }

    public static void e(String str, Exception exc) {
        e(str, exc.toString(), exc);
    }

    /**
     * Replaces runs shaped like dotted-quad IPv4 or eight-group IPv6 addresses with placeholders.
     * Version-like strings with four numeric parts are masked too. A null message becomes "".
     */
    private static String encodeMessage(String str) {
        if (str == null) {
            return "";
        }
        return str.replaceAll("\\d+\\.\\d+\\.\\d+\\.\\d+", "{encoded ipv4}").replaceAll("([\\da-fA-F]{1,4}:){7}[\\da-fA-F]{1,4}", "{encoded ipv6}");
    }

    public static void i(String str, String str2) {
        log(str, str2, null, 2);
    }

    /**
     * Info is always persisted, even with debug off. Debug and verbose are persisted only when
     * debug is on.
     */
    public static void log(String str, String str2, Throwable th, int i) {
        log(str, str2, th, i, sEnableDebug || i == 2, false);
    }

    /**
     * The system log gets the masked text at error level. The disk copy keeps the message as given
     * and is written only to disk.
     */
    public static void logPrivacyError(String str, String str2) {
        e(str, encodeMessage(str2));
        toDisk.logOnlyToDisk(str, str2, null, 0);
    }

    private static void logSubMessage(String str, String str2, Throwable th, int i) {
        if (str2 == null) {
            str2 = "";
        }
        if (th == null) {
            if (i == 0) {
                android.util.Log.e(str, str2);
            } else if (i == 1) {
                android.util.Log.w(str, str2);
            } else if (i == 2) {
                android.util.Log.i(str, str2);
            } else if (i == 3) {
                android.util.Log.d(str, str2);
            } else if (i == 4) {
                android.util.Log.v(str, str2);
            }
        } else if (i == 0) {
            android.util.Log.e(str, str2, th);
        } else if (i == 1) {
            android.util.Log.w(str, str2, th);
        } else if (i == 2) {
            android.util.Log.i(str, str2, th);
        } else if (i == 3) {
            android.util.Log.d(str, str2, th);
        } else if (i == 4) {
            android.util.Log.v(str, str2, th);
        }
    }

    /**
     * A message over 3000 chars is split into 3000-char pieces, each sent with the same throwable.
     * Example: 6500 chars gives pieces of 3000, 3000 and 500. At exactly 6000 chars the third pass
     * is empty, and the i3 < min check skips it.
     */
    private static void logToSystemLog(String str, String str2, Throwable th, int i) {
        if (android.text.TextUtils.isEmpty(str2) || str2.length() <= 3000) {
            logSubMessage(str, str2, th, i);
            return;
        }
        for (int i2 = 0; i2 <= str2.length() / MAX_CHAR_SIZE_PER_LOG; i2++) {
            int i3 = MAX_CHAR_SIZE_PER_LOG * i2;
            int i4 = i2 + 1;
            int min = Math.min(str2.length(), i4 * MAX_CHAR_SIZE_PER_LOG);
            if (i3 < min) {
                logSubMessage(str, str2.substring(i3, min), th, i);
            }
        }
    }

    public static void v(String str, String str2, Object... objArr) {
        log(str, String.format(str2, objArr), null, 4);
    }

    public static void w(String str, String str2) {
        log(str, str2, null, 1);
    }

    public static void e(String str, String str2) {
        log(str, str2, null, 0);
    }

    public static void i(String str, String str2, Object... objArr) {
        log(str, String.format(str2, objArr), null, 2);
    }

    public static void v(String str, String str2) {
        log(str, str2, null, 4);
    }

    public static void w(String str, String str2, Object... objArr) {
        log(str, String.format(str2, objArr), null, 1);
    }

    /**
     * The debug flag is checked before String.format, so disabled debug logging skips the
     * formatting cost.
     */
    public static void d(String str, String str2, Object... objArr) {
        if (sEnableDebug) {
            log(str, String.format(str2, objArr), null, 3);
        }
    }

    public static void e(String str, String str2, Object... objArr) {
        log(str, String.format(str2, objArr), null, 0);
    }

    public static void i(String str, String str2, Throwable th) {
        log(str, str2, th, 2);
    }

    /**
     * z forces debug and verbose messages to be persisted. z2 keeps the message out of the system
     * log unless debug is on. Error, warn and info reach the system log always, debug and verbose
     * only when debug is on.
     */
    private static void log(String str, String str2, Throwable th, int i, boolean z, boolean z2) {
        String addPrefix = addPrefix(str);
        if (!z2 || sEnableDebug) {
            if (i == 0 || i == 1 || i == 2 || sEnableDebug) {
                logToSystemLog(addPrefix, str2, th, i);
            }
        }
        if (i == 0 || i == 1 || i == 2 || z) {
            LogPersistManager.save(addPrefix, str2, th, i);
        }
    }

    public static void v(String str, String str2, Throwable th) {
        log(str, str2, th, 4);
    }

    public static void w(String str, String str2, Throwable th) {
        log(str, str2, th, 1);
    }

    public static void e(String str, String str2, Throwable th) {
        log(str, str2, th, 0);
    }

    public static void d(String str, String str2, Throwable th) {
        if (sEnableDebug) {
            log(str, str2, th, 3);
        }
    }

    /**
     * Persists every message at any level. Output to the system log still follows the usual level
     * and debug rules.
     */
    public static class toDisk {
        public static void d(String str, String str2) {
            log(str, str2, null, 3);
        }

        public static void e(String str, String str2) {
            log(str, str2, null, 0);
        }

        public static void i(String str, String str2) {
            log(str, str2, null, 2);
        }

        public static void log(String str, String str2, Throwable th, int i) {
            Log.log(str, str2, th, i, true, false);
        }

        public static void logOnlyToDisk(String str, String str2, Throwable th, int i) {
            Log.log(str, str2, th, i, true, true);
        }

        public static void v(String str, String str2) {
            log(str, str2, null, 4);
        }

        public static void w(String str, String str2) {
            log(str, str2, null, 1);
        }

        public static void d(String str, String str2, Object... objArr) {
            log(str, String.format(str2, objArr), null, 3);
        }

        public static void e(String str, String str2, Object... objArr) {
            log(str, String.format(str2, objArr), null, 0);
        }

        public static void i(String str, String str2, Object... objArr) {
            log(str, String.format(str2, objArr), null, 2);
        }

        public static void v(String str, String str2, Object... objArr) {
            log(str, String.format(str2, objArr), null, 4);
        }

        public static void w(String str, String str2, Object... objArr) {
            log(str, String.format(str2, objArr), null, 1);
        }

        public static void d(String str, String str2, Throwable th) {
            log(str, str2, th, 3);
        }

        public static void e(String str, String str2, Throwable th) {
            log(str, str2, th, 0);
        }

        public static void i(String str, String str2, Throwable th) {
            log(str, str2, th, 2);
        }

        public static void v(String str, String str2, Throwable th) {
            log(str, str2, th, 4);
        }

        public static void w(String str, String str2, Throwable th) {
            log(str, str2, th, 1);
        }
    }
}
