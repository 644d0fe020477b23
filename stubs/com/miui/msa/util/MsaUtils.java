// Stand-in for the system ad service's helpers (com.miui.msa.util): which package is the ad service.
package com.miui.msa.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class MsaUtils {
    private static final String MSA_PACKAGE = "com.miui.systemAdSolution";

    /** The installed ad service package; null on a device that has none. */
    public static String getMsaPackageName(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MSA_PACKAGE, 0);
            return MSA_PACKAGE;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
