// Stand-in for the OneTrack analytics SDK (com.xiaomi.onetrack.util): device facts the SDK reads; building one
// ahead of time has no work to do here.
package com.xiaomi.onetrack.util;

public class DeviceUtil {
    public DeviceUtil() {
    }
}
