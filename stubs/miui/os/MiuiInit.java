// Stand-in for miui.os.MiuiInit (MIUI framework), which the store reaches by reflection: which apps
// came preinstalled and where a preinstalled app's APK lies, so that a removed one can be installed
// again from it. The preinstalled APKs lie in one folder, named by the system property
// miui.preinstall.dir.
package miui.os;

import android.app.ActivityThread;
import android.content.pm.PackageInfo;

import java.io.File;

public class MiuiInit {
    /** The path of the preinstalled APK of the package, or "" when none is kept. */
    public static String getMiuiPreinstallAppPath(String packageName) {
        File[] apks = new File(System.getProperty("miui.preinstall.dir", "/system/data-app")).listFiles();
        if (apks != null) {
            for (File apk : apks) {
                PackageInfo info = ActivityThread.currentApplication().getPackageManager()
                        .getPackageArchiveInfo(apk.getPath(), 0);
                if (info != null && info.packageName.equals(packageName)) {
                    return apk.getPath();
                }
            }
        }
        return "";
    }

    public static boolean isPreinstalledPackage(String packageName) {
        return !getMiuiPreinstallAppPath(packageName).isEmpty();
    }
}
