// Stand-in for the system analytics SDK (com.xiaomi.analytics): sends one config key's events. This device has
// no system analytics service, so events are dropped.
package com.xiaomi.analytics;

public class Tracker {
    private final String mConfigKey;

    Tracker(String configKey) {
        mConfigKey = configKey;
    }

    public void track(Action action) {
    }

    public void track(Action action, LogEvent.IdType idType) {
    }

    public void track(String actionTag, Action action, LogEvent.IdType idType) {
    }
}
