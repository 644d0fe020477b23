// Stand-in for the system analytics SDK (com.xiaomi.analytics): which device id an event is keyed by.
package com.xiaomi.analytics;

public class LogEvent {
    public enum IdType { TYPE_ANDROID_ID, TYPE_GUID }
}
