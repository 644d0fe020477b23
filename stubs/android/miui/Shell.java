// Stand-in for android.miui.Shell (MIUI framework, absent from android-all): the launcher's shared runtime values, kept here in this process.
package android.miui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Shell {
    private static final Map<String, Long> sValues = new ConcurrentHashMap<>();

    public static void setRuntimeSharedValue(String key, long value) {
        sValues.put(key, value);
    }

    /** The value last set under the key, 0 when none was. */
    public static long getRuntimeSharedValue(String key) {
        Long value = sValues.get(key);
        return value != null ? value : 0L;
    }
}
