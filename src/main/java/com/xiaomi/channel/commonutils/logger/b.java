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
    private static String logTag = "XMPush-" + android.os.Process.myPid();
    /**
     * when set, e(String) skips the logcat warning
     */
    private static boolean loggerOnly;
    /**
     * when set, e(String) writes only the logcat warning
     */
    private static boolean logcatOnly;
    /**
     * log level
     */
    private static int level = 2;
    /**
     * current logger
     */
    private static LoggerInterface logger = new DefaultLogger();
    /**
     * context
     */
    private static Context context;
    /**
     * start times of timed events by id
     */
    private static final HashMap<Integer, Long> eventStartTimes = new HashMap<Integer, Long>();
    /**
     * names of timed events by id
     */
    private static final HashMap<Integer, String> eventNames = new HashMap<Integer, String>();
    /**
     * id returned when timing is not logged
     */
    private static final Integer UNTIMED_ID = -1;
    /**
     * id counter for timed events
     */
    private static AtomicInteger eventIds = new AtomicInteger(1);

    /**
     * @return the level
     */
    public static int a() {
        return level;
    }

    /**
     * Record the event start
     */
    public static Integer a(String event) {
        // Timing is recorded only at level 0 or 1. Otherwise the call returns -1, which is never
        // stored, so ending it does nothing.
        if (a() <= 1) {
            // The counter starts at 1 and increments first, so the first id is 2.
            Integer id = eventIds.incrementAndGet();
            eventStartTimes.put(id, System.currentTimeMillis());
            eventNames.put(id, event);
            logger.log(event + " starts");
            return id;
        } else {
            return UNTIMED_ID;
        }
    }

    static String getTag() {
        return logTag;
    }

    private static String withThreadPrefix(String content) {
        return threadPrefix() + content;
    }

    /**
     * @return the format String
     */
    public static String a(String tag, String msg) {
        return "[" + tag + "] " + msg;
    }

    /**
     * @param newLevel the level to set
     */
    public static void a(int newLevel) {
        // An out-of-range level is reported, but it is still stored.
        if ((newLevel < 0) || (newLevel > 5)) {
            a(2, "set log level as " + newLevel);
        }
        level = newLevel;
    }

    /**
     * Logs the message if the given level is enabled.
     */
    public static void a(int logLevel, String log) {
        // A higher number means more severe. With the default 2, b (level 0) and c (level 1) are
        // dropped, while a_8 (level 2) and d (level 4) pass.
        if (logLevel >= a()) {
            logger.log(log);
        }
    }

    /**
     * Logs the message and throwable if the given level is enabled.
     */
    public static void a(int logLevel, String log, Throwable e) {
        if (logLevel >= a()) {
            logger.log(log, e);
        }
    }

    /**
     * Logs the throwable if the given level is enabled.
     */
    public static void a(int logLevel, Throwable e) {
        if (logLevel >= a()) {
            logger.log("", e);
        }
    }

    /**
     * Initialize with the given context.
     */
    public static void a(Context context) {
        b.context = context;

        // The flags are only set here and never cleared.
        if (LogSwitch.isLoggerOnly(context)) {
            loggerOnly = true;
        }
        if (LogSwitch.isLogcatOnly()) {
            logcatOnly = true;
        }
    }

    /**
     * Sets the custom logger.
     */
    public static void a(LoggerInterface logger) {
        b.logger = logger;
    }

    /**
     * Record the end of the event, and print the elapsed time.
     */
    public static void a(Integer id) {
        if (a() <= 1) {

            // Unknown ids are ignored. Removal means ending the same id twice logs only once.
            if (!eventStartTimes.containsKey(id)) {
                return;
            }

            long start = eventStartTimes.remove(id);
            String event = eventNames.remove(id);
            long time = System.currentTimeMillis() - start;
            logger.log(event + " ends in " + time + " ms");
        }
    }

    public static void a_8(String content) {
        a(2, withThreadPrefix(content));
    }

    public static void a_9(String tag, String message) {
        a(2, withThreadPrefix(tag, message));
    }

    public static void a(String content, Throwable e) {
        a(4, withThreadPrefix(content), e);
    }

    public static void a(Throwable throwable) {
        a(4, throwable);
    }

    private static String threadPrefix() {
        Thread currentThread  = Thread.currentThread();
        // This gives a prefix such as "[Tid:12] ", placed before the content.
        return "[Tid:" + currentThread.getId() + "] ";
    }

    private static String withThreadPrefix(String tag, String message) {
        return threadPrefix() + a(tag, message);
    }

    public static void b(String content) {
        a(0, withThreadPrefix(content));
    }

    public static void c(String content) {
        a(1, withThreadPrefix(content));
    }

    public static void d(String content) {
        a(4, withThreadPrefix(content));
    }

    /**
     * With loggerOnly set, only the level-2 logger write happens. With only logcatOnly set, only the logcat
     * warning happens. With neither set, both happen.
     */
    public static void e(String content) {
        if (!loggerOnly) {
            android.util.Log.w(logTag, withThreadPrefix(content));
            if (logcatOnly) {
                return;
            }
        }
        a_8(content);
    }
    /**
     * The default logger, which uses android log.
     */
    @SuppressWarnings("unused")
    static class DefaultLogger implements LoggerInterface {
        /**
         * The tag is taken from the pid-based tag at construction. setTag replaces it for this
         * instance only.
         */
        private String tag = b.getTag();

        public DefaultLogger() {
        }

        @Override
        public void setTag(String tag) {
            this.tag = tag;
        }

        @Override
        public void log(String content, Throwable e) {
            // Every level is written as verbose. The level only decides whether a write happens.
            android.util.Log.v(tag, content, e);
        }

        @Override
        public void log(String content) {
            android.util.Log.v(tag, content);
        }

    }

}
