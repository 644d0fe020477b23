/*
 * Exposes MIUI build flags, mostly read from miui.os.Build, both as methods and as static fields.
 */
package com.xiaomi.appuniverse.util;

import miui.os.Build;

public class MiuiBuild {

    /**
     * These fields are computed once when the class loads. They are not final, so code may
     * overwrite them later, while the methods still read the source values.
     */
    public static boolean IS_INTERNATIONAL_BUILD = isInternationalBuild();
    public static boolean IS_TABLET = isTablet();
    public static boolean IS_CTA_BUILD = isCtaBuild();
    public static boolean IS_CTS_BUILD = isCtsBuild();
    public static boolean IS_ALPHA_BUILD = isAlphaBuild();
    public static boolean IS_DEVELOPMENT_VERSION = isDevelopmentVersion();
    public static boolean IS_STABLE_VERSION = isStableVersion();

    public static boolean isAlphaBuild() {
        return Build.IS_ALPHA_BUILD;
    }

    public static boolean isCtsBuild() {
        return Build.IS_CTS_BUILD;
    }

    /**
     * Always false, so IS_CTA_BUILD is false unless it is reassigned.
     */
    public static boolean isCtaBuild() {
        return false;
    }

    public static boolean isDevelopmentVersion() {
        return Build.IS_DEVELOPMENT_VERSION;
    }

    public static boolean isInternationalBuild() {
        return Build.IS_INTERNATIONAL_BUILD;
    }

    public static boolean isStableVersion() {
        return Build.IS_STABLE_VERSION;
    }

    public static boolean isTablet() {
        return Build.IS_TABLET;
    }
}
