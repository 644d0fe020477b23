// Stand-in for the dual Wi-Fi network boost service SDK (com.xiaomi.NetworkBoost). A device without that system
// service has one Wi-Fi: the service never connects, no second interface is available and none can be turned on.
package com.xiaomi.NetworkBoost;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

public class NetworkBoostManager {
    private final Context mContext;
    private final ServiceCallback mCallback;

    public NetworkBoostManager(Context context, ServiceCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    /** False: there is no service to bind, so the callback is never called. */
    public boolean bindService() {
        return false;
    }

    /** The service's answer about usable Wi-Fi interfaces: empty, as nothing answered. */
    public Map<String, String> getAvailableIfaces() {
        return Collections.emptyMap();
    }

    public boolean isSupportDualWifi() {
        return false;
    }

    public boolean isSlaveWifiEnabled() {
        return false;
    }

    /** False: there is no second Wi-Fi to switch. */
    public boolean setSlaveWifiEnable(boolean enable) {
        return false;
    }
}
