// Stand-in for the system analytics SDK (com.xiaomi.analytics): entry to the system analytics service. This
// device has none, so every event is dropped.
package com.xiaomi.analytics;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Analytics {
    private static volatile Analytics sInstance;
    private final Map<String, Tracker> mTrackers = new ConcurrentHashMap<>();
    private volatile boolean mDebugOn;

    public static Analytics getInstance(Context context) {
        if (sInstance == null) {
            synchronized (Analytics.class) {
                if (sInstance == null) {
                    sInstance = new Analytics();
                }
            }
        }
        return sInstance;
    }

    /** Whether the SDK may update its own engine; there is none to update. */
    public static void setUpdateEnable(boolean enable) {
    }

    public static void setUseSystemAnalyticsOnly(Context context) {
    }

    public void setDebugOn(boolean debugOn) {
        mDebugOn = debugOn;
    }

    public Tracker getTracker(String configKey) {
        Tracker tracker = mTrackers.get(configKey);
        if (tracker == null) {
            tracker = new Tracker(configKey);
            mTrackers.put(configKey, tracker);
        }
        return tracker;
    }

    public void trackAdAction(String configKey, String event, String json, LogEvent.IdType idType) {
    }

    public void trackAdAction(String configKey, String category, String event, String json, LogEvent.IdType idType) {
    }

    public void trackCustomAction(String configKey, String json) {
    }

    public void trackEventAction(String configKey, String event, String json, LogEvent.IdType idType) {
    }

    public void trackEventAction(String configKey, String event, String category, String json,
                                 LogEvent.IdType idType) {
    }
}
