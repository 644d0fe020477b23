package com.xiaomi.channel.commonutils.logger;

import android.content.Context;
import android.util.Log;

import com.xiaomi.push.LogSwitch;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static logging front. A message is passed to the current LoggerInterface when its level is at
 * least the set level. The default logger writes to the android log.
 */
public abstract class b {
    /**
     * log tag
     */
    private static String a_8 = "XMPush-" + android.os.Process.myPid();
    /**
     * when set, e(String) skips the logcat warning
     */
    private static boolean a_7;
    /**
     * when set, e(String) writes only the logcat warning
     */
    private static boolean b_3;
    /**
     * log level
     */
    private static int a = 2;
    /**
     * current logger
     */
    private static LoggerInterface a_9 = new a_2();
    /**
     * context
     */
    private static Context a_6;
    /**
     * start times of timed events by id
     */
    private static final HashMap<Integer, Long> a_10 = new HashMap<Integer, Long>();
    /**
     * names of timed events by id
     */
    private static final HashMap<Integer, String> b_4 = new HashMap<Integer, String>();
    /**
     * id returned when timing is not logged
     */
    private static final Integer a_11 = -1;
    /**
     * id counter for timed events
     */
    private static AtomicInteger a_12 = new AtomicInteger(1);

    /**
     * @return the level
     */
    public static int a() {
        return a;
    }

    /**
     * Record the event start
     */
    public static Integer a(String event) {
        // Timing is recorded only at level 0 or 1. Otherwise the call returns -1, which is never
        // stored, so ending it does nothing.
        if (a() <= 1) {
            // The counter starts at 1 and increments first, so the first id is 2.
            Integer id = a_12.incrementAndGet();
            a_10.put(id, System.currentTimeMillis());
            b_4.put(id, event);
            a_9.log(event + " starts");
            return id;
        } else {
            return a_11;
        }
    }

    static String a_6() {
        return a_8;
    }

    private static String a_7(String content) {
        return b() + content;
    }

    /**
     * @return the format String
     */
    public static String a(String tag, String msg) {
        return "[" + tag + "] " + msg;
    }

    /**
     * @param l the level to set
     */
    public static void a(int l) {
        // An out-of-range level is reported, but it is still stored.
        if ((l < 0) || (l > 5)) {
            a(2, "set log level as " + l);
        }
        a = l;
    }

    /**
     * Logs the message if the given level is enabled.
     */
    public static void a(int l, String log) {
        // A higher number means more severe. With the default 2, b (level 0) and c (level 1) are
        // dropped, while a_8 (level 2) and d (level 4) pass.
        if (l >= a()) {
            a_9.log(log);
        }
    }

    /**
     * Logs the message and throwable if the given level is enabled.
     */
    public static void a(int l, String log, Throwable e) {
        if (l >= a()) {
            a_9.log(log, e);
        }
    }

    /**
     * Logs the throwable if the given level is enabled.
     */
    public static void a(int l, Throwable e) {
        if (l >= a()) {
            a_9.log("", e);
        }
    }

    /**
     * Initialize with the given context.
     */
    public static void a(Context context) {
        b.a_6 = context;

        // The flags are only set here and never cleared.
        if (LogSwitch.isLoggerOnly(context)) {
            a_7 = true;
        }
        if (LogSwitch.isLogcatOnly()) {
            b_3 = true;
        }
    }

    /**
     * Sets the custom logger.
     */
    public static void a(LoggerInterface logger) {
        b.a_9 = logger;
    }

    /**
     * Record the end of the event, and print the elapsed time.
     */
    public static void a(Integer id) {
        if (a() <= 1) {

            // Unknown ids are ignored. Removal means ending the same id twice logs only once.
            if (!a_10.containsKey(id)) {
                return;
            }

            long start = a_10.remove(id);
            String event = b_4.remove(id);
            long time = System.currentTimeMillis() - start;
            a_9.log(event + " ends in " + time + " ms");
        }
    }

    public static void a_8(String content) {
        a(2, a_7(content));
    }

    public static void a_9(String tag, String message) {
        a(2, b(tag, message));
    }

    public static void a(String content, Throwable e) {
        a(4, a_7(content), e);
    }

    public static void a(Throwable content) {
        a(4, content);
    }

    private static String b() {
        Thread currentThread  = Thread.currentThread();
        // This gives a prefix such as "[Tid:12] ", placed before the content.
        return "[Tid:" + currentThread.getId() + "] ";
    }

    private static String b(String tag, String message) {
        return b() + a(tag, message);
    }

    public static void b(String content) {
        a(0, a_7(content));
    }

    public static void c(String content) {
        a(1, a_7(content));
    }

    public static void d(String content) {
        a(4, a_7(content));
    }

    /**
     * With a_7 set, only the level-2 logger write happens. With only b_3 set, only the logcat
     * warning happens. With neither set, both happen.
     */
    public static void e(String content) {
        if (!a_7) {
            android.util.Log.w(a_8, a_7(content));
            if (b_3) {
                return;
            }
        }
        a_8(content);
    }
    /**
     * The default logger, which uses android log.
     */
    @SuppressWarnings("unused")
    static class a_2 implements LoggerInterface {
        /**
         * The tag is taken from the pid-based tag at construction. setTag replaces it for this
         * instance only.
         */
        private String a = b.a_6();

        public a_2() {
        }

        @Override
        public void setTag(String tag) {
            this.a = tag;
        }

        @Override
        public void log(String content, Throwable e) {
            // Every level is written as verbose. The level only decides whether a write happens.
            android.util.Log.v(a, content, e);
        }

        @Override
        public void log(String content) {
            android.util.Log.v(a, content);
        }

    }

}
