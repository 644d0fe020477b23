// Stand-in for miuix.animation.utils.DeviceUtils (MIUI Folme animation library): rates the device's performance class.
package miuix.animation.utils;

public class DeviceUtils {
    public static final int DEVICE_LEVEL_LOW = 0;
    public static final int DEVICE_LEVEL_MIDDLE = 1;
    public static final int DEVICE_LEVEL_HIGH = 2;

    private static final long GIGABYTE = 1024L * 1024L * 1024L;

    /** Judged from the processors and the memory this process may use. */
    public static int getDeviceLevel() {
        int processors = Runtime.getRuntime().availableProcessors();
        long memory = Runtime.getRuntime().maxMemory();
        if (processors >= 8 && memory >= GIGABYTE / 4) {
            return DEVICE_LEVEL_HIGH;
        }
        if (processors >= 4) {
            return DEVICE_LEVEL_MIDDLE;
        }
        return DEVICE_LEVEL_LOW;
    }
}
