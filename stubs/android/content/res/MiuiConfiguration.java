// Stand-in for android.content.res.MiuiConfiguration (MIUI framework, absent from android-all): the MIUI font scale mode; a plain device has only the standard one.
package android.content.res;

public class MiuiConfiguration {
    /** The standard text size; a plain device offers none of MIUI's enlarged modes. */
    public static final int SCALE_MODE_STANDARD = 0;

    public static int getScaleMode() {
        return SCALE_MODE_STANDARD;
    }
}
