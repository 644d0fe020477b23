/*
 * Finds which home app the system resolves for the HOME intent, maps it to the content URI of that
 * launcher's favorites table, and queries that table to tell whether a shortcut with a given title
 * exists. Launchers listed in DesktopType map directly to their URI; any other package is scanned
 * for an exported provider class named LauncherProvider. It also reads boolean resources from the
 * TYPE_DOMESTIC launcher package to report feature support, only on API 23 and above. Caught
 * failures are logged and turn into "" or false.
 */
package com.xiaomi.appuniverse.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.xiaomi.appuniverse.AppGlobals;

import java.util.EnumSet;

public class DesktopUtils {
    private static final String TAG = "DesktopUtils";
    private static final String READ_PERMISSION = "com.android.launcher.permission.READ_SETTINGS";
    private static final String PROVIDER_NAME = "LauncherProvider";
    /**
     * Passed as a string selection argument together with the title, so only rows whose itemType
     * column equals it are counted.
     */
    private static final String ITEMTYPE_SHORTCUT = "1";

    /**
     * Each constant pairs a launcher package with the authority of its settings provider;
     * getCurrentDesktopUri and isCurrentShowMiuiHome walk all constants in declaration order.
     */
    public enum DesktopType {
        /**
         * 国内版Miui桌面
         */
        TYPE_DOMESTIC("com.miui.home", "com.miui.home.launcher.settings"),

        /**
         * 全球版Miui桌面
         */
        TYPE_GLOBAL("com.mi.android.globallauncher", "com.mi.android.globallauncher.launcher.settings");

        private static final String URI_PERFIX = "content://";
        private static final String HOME_TABLE = "favorites";

        private final String mPackageName;
        private final String mAuthorities;

        DesktopType(String packageName, String authorities) {
            this.mPackageName = packageName;
            this.mAuthorities = authorities;
        }

        public String getDesktopUri() {
            return URI_PERFIX + mAuthorities + "/" + HOME_TABLE;
        }

        public String getPackageName() {
            return mPackageName;
        }

        public static String getDesktopUri(String authorities) {
            return URI_PERFIX + authorities + "/" + HOME_TABLE;
        }
    }

    /**
     * Resolving with no flags returns the preferred home activity or, when no single default is
     * set, the framework chooser; a thrown exception is logged and gives null.
     */
    private static ResolveInfo geDesktopResolveInfo() {
        try {
            PackageManager pm = AppGlobals.getContext().getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            return pm.resolveActivity(intent, 0);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Reads a bool resource declared by another installed package: an unknown package is logged,
     * and a missing resource gives identifier 0 and falls through, both returning defaultValue.
     */
    private static boolean getBooleanResourceValue(String packageName, String resName, boolean defaultValue) {
        try {
            PackageManager packageManager = AppGlobals.getPackageManager();
            Resources resources = packageManager.getResourcesForApplication(packageName);
            int resourceId = resources.getIdentifier(resName, "bool", packageName);
            if (resourceId > 0) {
                return resources.getBoolean(resourceId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "get " + resName + " from " + packageName + " error : " + e.getMessage());
        }
        return defaultValue;
    }

    /**
     * get current desktop application package name.
     *
     * @return package name. return "" if null.
     * return "" if setting is preferred desktop.
     */
    public static String getCurrentDesktopPackage() {
        String packageName = "";
        ResolveInfo resolveInfo = geDesktopResolveInfo();
        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            // The "android" package owns the framework chooser shown when no home app is the
            // default, so that case is reported as no launcher.
            if (resolveInfo.activityInfo.packageName.equals("android")) {
                return "";
            } else {
                packageName = resolveInfo.activityInfo.packageName;
            }
        }
        return packageName;
    }

    private static String getCurrentDesktopUri(Context context) {
        //load preferred desktop package name
        String currentDesktopPackageName = getCurrentDesktopPackage();

        // Known launchers map straight to their favorites URI; anything else, including "", goes
        // to the provider scan, which yields "" when nothing matches.
        for (DesktopType desktopType : EnumSet.allOf(DesktopType.class)) {
            if (desktopType.getPackageName().equals(currentDesktopPackageName)) {
                return desktopType.getDesktopUri();
            }
        }

        //3th party desktop
        return getThirdPartyDesktopUri(context, currentDesktopPackageName);
    }

    /**
     * Picks by device name only: "beryllium" maps to the TYPE_GLOBAL package and every other
     * device to TYPE_DOMESTIC, without checking what is installed.
     */
    public static String getDefaultMiuiHomePackage() {
        //根据手机型号获取默认的miui桌面
        return TextUtils.equalsAny(Client.getDevice(), "beryllium")
                ? DesktopType.TYPE_GLOBAL.getPackageName()
                : DesktopType.TYPE_DOMESTIC.getPackageName();
    }

    /**
     * Looks for an exported provider whose class is named "LauncherProvider" and whose read
     * permission is empty or the launcher READ_SETTINGS. If several match, the last one wins. Any
     * failure, such as an empty or unknown package name, ends with "".
     */
    private static String getThirdPartyDesktopUri(Context context, String currentDesktopPackageName) {
        String desktopAuthorities = null;
        try {
            PackageManager pm = context.getPackageManager();
            // GET_PROVIDERS fills pi.providers with the package's declared content providers; an
            // unknown package throws NameNotFoundException, caught below.
            PackageInfo pi = pm.getPackageInfo(currentDesktopPackageName, PackageManager.GET_PROVIDERS);
            if (pi != null && pi.providers != null) {
                for (ProviderInfo info : pi.providers) {
                    if (info.exported && isReadPermissionMatch(info.readPermission)) {
                        final String providerName = info.name;
                        // Accepts both a bare class name and a qualified one, e.g.
                        // "com.example.launcher.LauncherProvider" ends with ".LauncherProvider".
                        if (!TextUtils.isEmpty(providerName) && (providerName.equals(PROVIDER_NAME)
                                || providerName.endsWith("." + PROVIDER_NAME))) {
                            desktopAuthorities = info.authority;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getThirdPartyDesktopUri, error: " + ex.toString());
        }
        return TextUtils.isEmpty(desktopAuthorities) ? "" : DesktopType.getDesktopUri(desktopAuthorities);
    }

    public static boolean isCurrentShowMiuiHome() {
        String packageName = getCurrentDesktopPackage();
        // True only when the resolved home package equals one of the DesktopType packages; other
        // launchers and the chooser case give false.
        if (!TextUtils.isEmpty(packageName)) {
            for (DesktopType desktopType : EnumSet.allOf(DesktopType.class)) {
                if (packageName.equals(desktopType.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isHomeSupportMessageDecouplingForMarket() {
        // Below API 23 the launcher resources are not read and the feature is reported
        // unsupported.
        if (Client.getSdkVersion() < Build.VERSION_CODES.M) {
            return false;
        }
        return getBooleanResourceValue("com.miui.home", "xiaomi_market_message_decoupling", false);
    }

    public static boolean isHomeSupportScriptBgForMarket() {
        if (Client.getSdkVersion() < Build.VERSION_CODES.M) {
            return false;
        }
        return getBooleanResourceValue("com.miui.home", "support_application_message_decoupling_new_style", false);
    }

    private static boolean isReadPermissionMatch(String readPermission) {
        // A provider with no read permission, or one guarded by the launcher READ_SETTINGS
        // permission, is accepted.
        return TextUtils.isEmpty(readPermission) || readPermission.equals(READ_PERMISSION);
    }

    public static boolean isShortcutExist(String title) {
        String uri = getCurrentDesktopUri(AppGlobals.getContext());
        // An empty URI means the launcher could not be mapped to a favorites table, so the
        // shortcut is reported missing.
        if (!TextUtils.isEmpty(uri)) {
            return isShortcutExist(Uri.parse(uri), title);
        }
        return false;
    }

    public static boolean isShortcutExist(Uri uri, String title) {
        Cursor c = null;
        boolean exist = false;
        try {
            ContentResolver cr = AppGlobals.getContentResolver();
            if (uri != null) {
                // Only the intent column is projected because the answer depends solely on whether
                // any row matches both title and itemType.
                c = cr.query(uri, new String[]{
                                "intent"},
                        "title=? AND itemType=?",
                        new String[]{title, ITEMTYPE_SHORTCUT}, null);
            }
            // A null cursor, from a null uri or a provider that returns none, leaves exist false,
            // as does a query exception.
            if (c != null && c.getCount() > 0) {
                exist = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "isShortcutExist:" + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return exist;
    }
}
