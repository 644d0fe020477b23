// Stand-in for miui.os.Build (MIUI framework): the MIUI build flags, as a plain non-MIUI device has them.
package miui.os;

public class Build extends android.os.Build {
    /** A plain device runs no MIUI alpha, development, stable, CTS or international build. */
    public static final boolean IS_ALPHA_BUILD = false;
    public static final boolean IS_DEVELOPMENT_VERSION = false;
    public static final boolean IS_STABLE_VERSION = false;
    public static final boolean IS_CTS_BUILD = false;
    public static final boolean IS_INTERNATIONAL_BUILD = false;
    /** Nor the MIUI Lite system of low-end devices. */
    public static final boolean IS_MIUI_LITE_VERSION = false;
    /** From the device's build characteristics, as AOSP marks tablets. */
    public static final boolean IS_TABLET =
            android.os.SystemProperties.get("ro.build.characteristics", "").contains("tablet");
}
