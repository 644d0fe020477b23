// Stand-in for the push SDK's log switches (com.xiaomi.push): whether warnings go only to the push logger or
// only to logcat. Neither switch is set on a device without the push service, so warnings go to both.
package com.xiaomi.push;

import android.content.Context;

public class LogSwitch {

    public static boolean isLoggerOnly(Context context) {
        return false;
    }

    public static boolean isLogcatOnly() {
        return false;
    }
}
