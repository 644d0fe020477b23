// Stand-in for the market SDK's version helper (com.market.sdk.utils): whether the device's system build is at
// least a given development ("9.0.0") or stable ("V9.0.0.0") version. The version is read from the build's
// incremental string; a device whose build carries no such version (any non-MIUI device) is at neither.
package com.market.sdk.utils;

import android.os.Build;

public class VersionUtils {

    /** Development builds are numbered "9.0.0"; true when this build is one of them and not older. */
    public static boolean isDevVersionAtLeast(String version) {
        return atLeast(Build.VERSION.INCREMENTAL, version, false);
    }

    /** Stable builds are numbered "V9.0.0.0"; true when this build is one of them and not older. */
    public static boolean isStableVersionAtLeast(String version) {
        return atLeast(Build.VERSION.INCREMENTAL, version, true);
    }

    static boolean atLeast(String build, String wanted, boolean stable) {
        if (build == null || wanted == null || build.startsWith("V") != stable) {
            return false;
        }
        int[] have = parse(stable ? build.substring(1) : build);
        int[] need = parse(stable && wanted.startsWith("V") ? wanted.substring(1) : wanted);
        if (have == null || need == null) {
            return false;
        }
        for (int i = 0; i < need.length; i++) {
            int part = i < have.length ? have[i] : 0;
            if (part != need[i]) {
                return part > need[i];
            }
        }
        return true;
    }

    /** The leading dotted numbers, e.g. "9.0.0.12.PFACNXM" gives 9, 0, 0, 12; null when it starts otherwise. */
    private static int[] parse(String version) {
        String[] parts = version.split("\\.");
        int count = 0;
        while (count < parts.length && parts[count].matches("\\d{1,9}")) {
            count++;
        }
        if (count == 0) {
            return null;
        }
        int[] numbers = new int[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return numbers;
    }
}
