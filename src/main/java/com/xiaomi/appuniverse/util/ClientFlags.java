package com.xiaomi.appuniverse.util;

import android.text.TextUtils;

/**
 * Bit flags describing this client build and device, sent to the server as "clientFlag"
 * (0 when none applies).
 */
public class ClientFlags {
    private static final long FLAG_XMS = 1;
    private static final long FLAG_AR_CAPABLE = 1 << 1;

    public static long getFlags() {
        long flags = 0;
        if (isXMS()) {
            flags |= FLAG_XMS;
        }
        if (isDeviceARCapable()) {
            flags |= FLAG_AR_CAPABLE;
        }
        return flags;
    }

    /**
     * A system that carries the XMS services announces their version.
     */
    public static boolean isXMS() {
        return !TextUtils.isEmpty(Client.getXmsVersion());
    }

    /**
     * The AR services package is installed.
     */
    public static boolean isDeviceARCapable() {
        return Client.getARCoreApkVersionCode() >= 0;
    }
}
