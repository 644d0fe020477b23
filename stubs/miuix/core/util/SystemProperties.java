// Stand-in for miuix.core.util.SystemProperties (MIUI core library): reads the device's system properties, as on any Android device.
package miuix.core.util;

public class SystemProperties {
    public static String get(String key) {
        return get(key, "");
    }

    public static String get(String key, String defaultValue) {
        String value = android.os.SystemProperties.get(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
