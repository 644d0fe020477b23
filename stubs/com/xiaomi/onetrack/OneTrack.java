/*
 * Stand-in for the OneTrack analytics SDK (com.xiaomi.onetrack), only the members the DNS layer
 * calls. Nothing is sent: events are accepted and dropped, as on a device without the service.
 */
package com.xiaomi.onetrack;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class OneTrack {
    public enum Mode { SDK }

    private static boolean debugMode;

    private final Configuration configuration;
    private final Map<String, Object> commonProperties = new HashMap<>();
    private boolean customPrivacyPolicyAccepted;

    private OneTrack(Configuration configuration) {
        this.configuration = configuration;
    }

    public static OneTrack createInstance(Context context, Configuration configuration) {
        return new OneTrack(configuration);
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public void setCustomPrivacyPolicyAccepted(boolean accepted) {
        customPrivacyPolicyAccepted = accepted;
    }

    public void setCommonProperty(Map<String, Object> properties) {
        commonProperties.putAll(properties);
    }

    /** The event and its parameters are dropped. */
    public void track(String eventName, Map<String, Object> params) {
    }
}
