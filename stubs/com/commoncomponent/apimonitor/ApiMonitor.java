// Stand-in for the OkHttp API monitor (com.commoncomponent.apimonitor): keeps the app's monitor settings. No
// OkHttp client of the app is hooked to it, so it measures no call and reports nothing.
package com.commoncomponent.apimonitor;

import android.content.Context;

public class ApiMonitor {
    private static final ApiMonitor sInstance = new ApiMonitor();
    private static volatile boolean sDebug;

    private volatile String mUserId;
    private volatile ApiMonitorCallback mCallback;

    public static ApiMonitor getInstance() {
        return sInstance;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public void init(Context context, String monitorKey, String[] hosts, int monitorMode, String channel,
                     ApiMonitorCallback callback) {
        mCallback = callback;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }
}
