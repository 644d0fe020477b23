// Stand-in for the OneTrack analytics SDK (com.xiaomi.onetrack): takes events and drops them (nothing is sent
// anywhere, as on a device without the service); answers what callers read (an instance id, a trace id per
// active broadcast).
package com.xiaomi.onetrack;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OneTrack {
    public enum Mode { APP, SDK }

    public enum NetType { NOT_CONNECTED, UNKNOWN, ETHERNET, WIFI, MOBILE_2G, MOBILE_3G, MOBILE_4G, MOBILE_5G }

    public enum UserIdType { OTHER }

    private static volatile boolean sDisabled;
    private static volatile boolean sDebugMode;

    private final Configuration mConfiguration;
    private final String mInstanceId = UUID.randomUUID().toString();
    private volatile String mUserId;
    private final Map<String, Object> mCommonProperties = new HashMap<>();
    private volatile boolean mCustomPrivacyPolicyAccepted;

    private OneTrack(Configuration configuration) {
        mConfiguration = configuration;
    }

    public static OneTrack createInstance(Context context, Configuration configuration) {
        return new OneTrack(configuration);
    }

    /** Turns tracking off for the whole process. */
    public static void setDisable(boolean disable) {
        sDisabled = disable;
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public void setCustomPrivacyPolicyAccepted(boolean accepted) {
        mCustomPrivacyPolicyAccepted = accepted;
    }

    public synchronized void setCommonProperty(Map<String, Object> properties) {
        mCommonProperties.putAll(properties);
    }

    public void track(String eventName, Map<String, Object> params) {
    }

    public void adTrack(String eventName, Map<String, Object> params, List<String> adMonitorUrls) {
    }

    public void trackServiceQualityEvent(ServiceQualityEvent event) {
    }

    /** Id of this activation report; null when tracking is off. */
    public String appActiveBroadcast(Intent intent) {
        return sDisabled ? null : UUID.randomUUID().toString();
    }

    public void login(String userId, UserIdType type, Map<String, Object> properties) {
        mUserId = userId;
    }

    public void logout() {
        mUserId = null;
    }

    /** This instance's id; it may not be read on the main thread. */
    public String getInstanceId() throws OnMainThreadException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new OnMainThreadException();
        }
        return mInstanceId;
    }
}
