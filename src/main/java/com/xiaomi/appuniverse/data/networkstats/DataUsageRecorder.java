/*
 * Buffers network data-usage events in memory and writes them to the traffic database in batches
 * on its own background thread. `record` adds to a list capped at 100 entries and schedules one
 * save message 10 seconds later if none is pending. The handler then empties the list under its
 * lock, saves the batch, checks it, and runs a check that does real work at most once per calendar
 * day. That check reports on yesterday's events and deletes records older than seven days. A
 * separate static foreground flag turns on at once but turns off only after a five-minute delay on
 * the main handler.
 */
package com.xiaomi.appuniverse.data.networkstats;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.TimeUtils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class DataUsageRecorder {
    private static final String TAG = "DataUsageRecorder";
    // 收到新记录后延迟多久批量保存。
    private static final long SAVE_INTERVAL = 10 * 1000;

    /**
     * 7*24*60*60*1000 = 604,800,000 ms, which still fits in int arithmetic; trim uses it as the
     * age limit.
     */
    private static final long RECORD_KEEP_TIME = 7 * 24 * 60 * 60 * 1000;


    /**
     * The only message type; there is never more than one pending, so it coalesces saves.
     */
    private static final int MESSAGE_NEW_HTTP_EVENT = 1;

    /**
     * Upper bound on unsaved events; record drops the oldest once the list passes this size.
     */
    private static final int NEW_EVENT_MAX_COUNT = 100;


    // 切到后台一段时间后，再认为是后台。
    private static final long GO_BACKGROUND_DELAY = 5 * 60 * 1000;


    private static final boolean REALTIME_REPORT = false;

    /**
     * Volatile because it is written on the main thread by the delayed runnable and read from any
     * thread.
     */
    private static volatile boolean sIsForground = false;

    private static Runnable sSetBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            if (MarketUtils.DEBUG) {
                Log.toDisk.d(TAG, "background start");
            }
            sIsForground = false;
        }
    };

    /**
     * Started in the constructor; its looper drives RecordHandler, so all saves and daily checks
     * run on this thread.
     */
    private volatile HandlerThread logThread = new HandlerThread(TAG);
    private Handler mRecordHandler;

    /**
     * Shared between callers of record and the handler thread; every access synchronizes on the
     * list itself.
     */
    private final List<DataUsageEvent> mNewEvents = CollectionUtils.newArrayList(new DataUsageEvent[0]);

    private static volatile DataUsageRecorder sInstance;

    /**
     * Double-checked locking, relying on sInstance being volatile so a fully built instance is
     * seen.
     */
    public static DataUsageRecorder getInstance() {
        if (sInstance == null) {
            synchronized (DataUsageRecorder.class) {
                if (sInstance == null) {
                    sInstance = new DataUsageRecorder();
                }
            }
        }
        return sInstance;
    }

    public static boolean isForground() {
        return sIsForground;
    }

    /**
     * A repeated foreground call cancels a pending switch to background. For example: flag true,
     * then setIsForground(false) posts the runnable and the flag stays true; setIsForground(true)
     * within five minutes hits the equal-state branch and removes the runnable.
     */
    public static void setIsForground(boolean isForeground) {
        if (isForeground == sIsForground) {
            if (isForeground) {
                MarketApp.getMainHandler().removeCallbacks(sSetBackgroundRunnable);
            }
            return;
        }

        if (isForeground) {
            if (MarketUtils.DEBUG) {
                Log.toDisk.d(TAG, "foreground start");
            }
            sIsForground = true;
            MarketApp.getMainHandler().removeCallbacks(sSetBackgroundRunnable);
        } else {
            MarketApp.getMainHandler().postDelayed(sSetBackgroundRunnable, GO_BACKGROUND_DELAY);
        }
    }

    private DataUsageRecorder() {
        logThread.start();
    }

    /**
     * Created lazily and synchronized so only one handler exists; getLooper waits until the
     * started thread has its looper.
     */
    private synchronized void ensureHandlerInit() {
        if (mRecordHandler == null) {
            mRecordHandler = new RecordHandler(logThread.getLooper());
        }
    }

    // 只留下过期的记录，并从数据库删除它们
    private void trim(List<DataUsageEvent> events) {
        long now = System.currentTimeMillis();

        for (Iterator<DataUsageEvent> iterator = events.iterator(); iterator.hasNext(); ) {
            DataUsageEvent event = iterator.next();
            // An event is removed from the list, and so kept in the database, when it is under
            // seven days old and not in the future. Example: now = 1,000,000,000 and time =
            // 900,000,000 give 100,000,000 < 604,800,000, so it stays. A timestamp ahead of now
            // counts as expired and is deleted.
            if (now - event.getTime() < RECORD_KEEP_TIME &&
                    now >= event.getTime()) {
                iterator.remove();
            }
        }

        if (!events.isEmpty()) {
            Db.TRAFFIC.deleteAll(events);
        }
    }

    public List<DataUsageEvent> getEvents() {
        return Db.TRAFFIC.queryAll(DataUsageEvent.class);
    }

    /**
     * The timestamp is stored before the work runs, so if a later step throws, the check is not
     * retried until the next calendar day.
     */
    private void dailyCheck() {
        if (TimeUtils.isInToday(PrefUtils.getLong("last_data_usage_daily_check_time"))) {
            return;
        }
        PrefUtils.setLong("last_data_usage_daily_check_time", System.currentTimeMillis());

        // Moves back one day, so the report and limit check cover yesterday.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, -1);

        List<DataUsageEvent> events = getEvents();

        List<DataUsageEvent> inDayEvents = DataUsageOutputer.getEventsInDay(events, date);
        DataUsageOutputer.checkDataUsageOutOfLimit(inDayEvents);

        boolean DEBUG = MarketUtils.DEBUG;
        if (DEBUG) {
            DataUsageOutputer.printDailyReportToLog(date, inDayEvents);
        }

        // Receives the full query result and mutates it, so nothing may use events after this
        // line.
        trim(events);
    }

    /**
     * Callable from any thread; events with an empty URL are ignored.
     */
    public void record(DataUsageEvent event) {
        if (TextUtils.isEmpty(event.getUrl())) {
            return;
        }

        synchronized (mNewEvents) {
            mNewEvents.add(event);

            // Adding the 101st entry removes index 0, keeping the newest 100.
            if (mNewEvents.size() > NEW_EVENT_MAX_COUNT) {
                mNewEvents.remove(0);
            }
        }

        ensureHandlerInit();
        // Skipping when a message is pending means everything recorded within the 10-second window
        // is saved together.
        if (!mRecordHandler.hasMessages(MESSAGE_NEW_HTTP_EVENT)) {
            mRecordHandler.sendEmptyMessageDelayed(MESSAGE_NEW_HTTP_EVENT, SAVE_INTERVAL);
        }
    }

    private class RecordHandler extends Handler {
        private RecordHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // The list is copied and cleared under the lock, so the database work below runs
            // without blocking record.
            List<DataUsageEvent> events = CollectionUtils.newArrayList(new DataUsageEvent[0]);

            synchronized (mNewEvents) {
                events.addAll(mNewEvents);
                mNewEvents.clear();
            }

            Db.TRAFFIC.saveAll(events);
            DataUsageOutputer.checkCtaViolated(events);
            // Runs after every batch, but dailyCheck returns early unless a new day has begun.
            dailyCheck();
        }
    }
}
