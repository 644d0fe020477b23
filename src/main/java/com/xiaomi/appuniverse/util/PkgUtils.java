/*
 * Wraps the platform PackageManager with helpers that answer questions about installed apps:
 * whether an app is installed and at what version, what its label, icon and signature are, and
 * which activity should handle an intent. Most lookups try LocalAppManager's cached LocalAppInfo
 * first and fall back to a live PackageManager query. Activity resolution goes through
 * queryActivities, which keeps a short-lived cache for flag 0; the filtering, availability,
 * browser-fallback and launch-intent helpers are all built on top of it. Most failures are caught
 * and turned into null, 0, "", false or an empty list rather than thrown.
 */
package com.xiaomi.appuniverse.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.compat.ActivityThreadCompat;
import com.xiaomi.appuniverse.common.compat.AssetManagerCompat;
import com.xiaomi.appuniverse.common.compat.ContextCompat;
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat;
import com.xiaomi.appuniverse.common.compat.SettingsCompat;
import com.xiaomi.appuniverse.common.compat.UserHandleCompat;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.receiver.AppActiveReceiver;
import com.xiaomi.appuniverse.receiver.LocaleChangeReceiver;
import com.xiaomi.appuniverse.receiver.ProvisionCompleteReceiver;
import com.xiaomi.appuniverse.receiver.StartupReceiver;
import com.xiaomi.appuniverse.receiver.SystemInfoMonitor;
import com.xiaomi.appuniverse.receiver.TimeChangedReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper for package
 */
public class PkgUtils {
    private static final String TAG = "PkgUtils";
    /**
     * Default query flag; only queries made with this value are read from or written to
     * queryActivitiesCache.
     */
    private static final int MOST_USE_FLAG = 0;

    /**
     * Browser packages tried in this order when an intent's target package cannot handle it;
     * shared by getBrowserIntent and getResolveActivityIntent.
     */
    private static final List<String> sFallbackActivityIntentPackage = CollectionUtils.newArrayList();

    /**
     * Receivers that enableReceiverIfNeed switches on, in the order listed.
     */
    private static final List<Class<?>> needEnableReceiverList = CollectionUtils.newArrayList();
    /**
     * Captured once when the class is loaded; only loadAppIcon uses it, while other methods fetch
     * a PackageManager on each call.
     */
    private static PackageManager sPM = AppGlobals.getPackageManager();

    static {
        sFallbackActivityIntentPackage.add("com.android.browser");
        sFallbackActivityIntentPackage.add("com.mi.globalbrowser");
        sFallbackActivityIntentPackage.add("com.android.chrome");

        needEnableReceiverList.add(SystemInfoMonitor.class);
        needEnableReceiverList.add(ProvisionCompleteReceiver.class);
        needEnableReceiverList.add(LocaleChangeReceiver.class);
        needEnableReceiverList.add(TimeChangedReceiver.class);
        needEnableReceiverList.add(StartupReceiver.class);
        needEnableReceiverList.add(AppActiveReceiver.class);
    }

    /**
     * Forces each listed receiver to the enabled state; receivers that are already enabled are
     * left untouched.
     */
    public static void enableReceiverIfNeed() {
        for (Class<?> clazz : needEnableReceiverList) {
            compareAndSwapComponentState(clazz, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        }
    }

    /**
     * Reads the component's current enabled setting and writes the new one only if it differs,
     * which avoids a needless system write. DONT_KILL_APP keeps the calling process alive when the
     * change is applied. Any failure is logged and ignored, so one receiver failing does not stop
     * the loop in enableReceiverIfNeed.
     */
    private static void compareAndSwapComponentState(Class<?> clazz, int enableNewState) {
        try {
            final PackageManager pm = AppGlobals.getPackageManager();
            ComponentName componentName =
                    new ComponentName(AppGlobals.getContext(), clazz);
            int currentState = pm.getComponentEnabledSetting(componentName);
            if (currentState != enableNewState) {
                pm.setComponentEnabledSetting(componentName,
                        enableNewState, PackageManager.DONT_KILL_APP);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Maps an intent to the activities it resolved to, filled only for MOST_USE_FLAG queries;
     * concurrent because callers may query from several threads.
     */
    private static ConcurrentHashMap<Intent, List<ResolveInfo>> queryActivitiesCache = new ConcurrentHashMap<>();

    /**
     * Schedules a clear only when the map has just gone from empty to one entry. A minute later
     * the whole map is emptied, so no cached result lives longer than about 60 seconds past the
     * first insert after a clear, and later inserts in that window do not schedule more clears.
     */
    private static void tryClearQueryActivitiesCache() {
        if (queryActivitiesCache != null && queryActivitiesCache.size() == 1) {
            ThreadUtils.runInAsyncTaskDelayed(queryActivitiesCache::clear, 60000);
        }
    }

    /**
     * 查询能响应此Intent的Activity, 不会返回未启用的Activity
     *
     * @param intent 待查询的intent
     * @param flags  PackageManager.GET_* 更多值参考PackageManager
     */
    public static List<ResolveInfo> queryActivities(Intent intent, int flags) {
        // Order matters: the cache is checked first, and a cached list is returned only when flags
        // is 0, because lists cached for flag 0 would be wrong for other flags.
        try {
            List<ResolveInfo> cachedList = queryActivitiesCache.get(intent);
            if (flags == MOST_USE_FLAG && cachedList != null) {
                return cachedList;
            }

            // When UserAgreement.allowConnectNetwork() is false the package manager is never
            // queried and an empty list is returned, so every caller then behaves as if nothing
            // can handle the intent.
            if (UserAgreement.allowConnectNetwork()) {
                List<ResolveInfo> originInfos = AppGlobals.getContext().getPackageManager()
                        .queryIntentActivities(intent, flags);
                if (originInfos != null) {
                    if (flags == MOST_USE_FLAG) {
                        // The list returned by the system is stored as is, so callers of the
                        // cached path share this same list instance.
                        queryActivitiesCache.put(intent, originInfos);
                        tryClearQueryActivitiesCache();
                    }
                    return originInfos;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        // Reached on a disallowed query, a null result or an exception; callers always get a
        // non-null, mutable list.
        return CollectionUtils.newArrayList();
    }

    /**
     * 查询能响应此Intent的Activity, 不会返回未启用的Activity
     *
     * @param intent 待查询的intent
     */
    public static List<ResolveInfo> queryActivities(Intent intent) {
        return queryActivities(intent, MOST_USE_FLAG);
    }

    /**
     * 查看是否有权限访问此Intent, 可以是别人设置了不可导出或者本应用也可以这样启动自己
     *
     * @param intent 待查询的intent
     */
    public static List<ResolveInfo> getAccessAbleIntentActivities(Intent intent) {
        // Goes through the cached flag-0 query, so results may be up to a minute old.
        List<ResolveInfo> resolveInfos = queryActivities(intent);
        if (CollectionUtils.isEmpty(resolveInfos)) {
            return resolveInfos;
        }
        List<ResolveInfo> modifyList = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolveInfos) {
            // Entries without activity info or with a disabled activity are dropped first.
            if (resolveInfo.activityInfo == null || !resolveInfo.activityInfo.enabled) {
                continue;
            }
            // Keeps an activity if other apps may start it (exported) or if it belongs to this
            // app, which can always start its own activities. For example, an unexported activity
            // of another package is skipped.
            if (resolveInfo.activityInfo.exported
                    || TextUtils.equals(resolveInfo.activityInfo.packageName, AppGlobals.getPkgName())) {
                modifyList.add(resolveInfo);
            }
        }
        return modifyList;
    }

    /**
     * 查询默认Activity, 不会返回未启用的Activity
     */
    public static ActivityInfo queryDefaultActivity(Intent intent) {
        // Takes the first entry of the resolved list, with no filtering for exported or enabled;
        // null when nothing resolves.
        List<ResolveInfo> resolveInfos = queryActivities(intent);
        if (CollectionUtils.isEmpty(resolveInfos)) {
            return null;
        } else {
            return resolveInfos.get(0).activityInfo;
        }
    }

    public static Intent getBrowserIntent(Uri uri) {
        return getBrowserIntent(uri, false);
    }

    /**
     * The same intent is mutated, with each fallback package set in turn; a copy is passed to
     * isIntentAvailable so the check cannot change the intent being built. The first browser whose
     * activity is accessible wins. If none qualifies, the result is null when skipDefaultIntent is
     * true, otherwise the intent with its package cleared so the system picks a handler.
     */
    public static Intent getBrowserIntent(Uri uri, boolean skipDefaultIntent) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        for (String fp : sFallbackActivityIntentPackage) {
            intent.setPackage(fp);
            if (isIntentAvailable(new Intent(intent))) {
                return intent;
            }
        }
        if (skipDefaultIntent) {
            return null;
        } else {
            intent.setPackage(null);
            return intent;
        }
    }

    /**
     * Returns null only when appInfo is null; otherwise a pair whose first value says whether the
     * deeplink path was chosen. The second value is the intent, which can be null when no launch
     * intent is found.
     */
    public static Pair<Boolean, Intent> getDeeplinkLaunchIntent(String entry, AppInfo appInfo) {
        if (appInfo == null) return null;
        // A deeplink is used only if entry is non-empty and LocalAppManager reports it as openable
        // for this package; otherwise the normal launch intent from getLaunchIntent(AppInfo) is
        // used.
        boolean canOpenDeeplink = !TextUtils.isEmpty(entry) && LocalAppManager.getManager().isDeeplinkAvailable(entry, appInfo.packageName);
        Log.d(TAG, "getDeeplinkLaunchIntent entry: " + entry + " , canOpenDeeplink ：" + canOpenDeeplink);
        Intent launchIntent = canOpenDeeplink ? new Intent(Intent.ACTION_VIEW, Uri.parse(entry)) : PkgUtils.getLaunchIntent(appInfo);

        if (launchIntent != null) {
            // Both flags are added so the target opens in a task of its own, with any activities
            // above it in that task cleared.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Log.d(TAG, "getDeeplinkLaunchIntent final : " + (launchIntent != null ? launchIntent.toString() : null));

        return new Pair<>(canOpenDeeplink, launchIntent);
    }

    /**
     * True when at least one enabled activity, either exported or belonging to this app, resolves
     * the intent.
     */
    public static boolean isIntentAvailable(Intent intent) {
        return !CollectionUtils.isEmpty(PkgUtils.getAccessAbleIntentActivities(intent));
    }

    public static boolean isInstalledFromMemoryOrPMS(String packageName) {
        // 如果本地没有，尝试去PMS中拿
        LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(packageName, false);

        // A local cached record counts as installed without asking the system; only a missing
        // record triggers a package manager lookup, where NameNotFoundException or any other error
        // means not installed.
        if (localAppInfo == null) {
            try {
                PackageInfo packageInfo = AppGlobals.getPackageManager().getPackageInfo(packageName, 0);
                return packageInfo != null;
            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }

    /**
     * 判定是否安装了较低版本
     */
    public static boolean isInstalledLowerVersionFromMemoryOrPMS(String packageName, long version) {
        // 先查本地quick搜索，优先quick搜索拿到的数据
        LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(packageName, false);
        // When a local record exists its version code decides, even if the system holds a
        // different one.
        if (localAppInfo != null) {
            return localAppInfo.versionCode < version;
        } else {
            PackageInfo packageInfo = null;
            long versionCode = 0;
            try {
                packageInfo = AppGlobals.getPackageManager().getPackageInfo(packageName, 0);
                if (packageInfo != null) {
                    // From Android P on, the long version code is read so that values beyond int
                    // range compare correctly; older releases read the int field.
                    versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                }
            } catch (Exception e) {
            }
            // An app absent from both sources gives false, so "not installed" is never reported as
            // a lower version.
            return packageInfo != null && versionCode < version;
        }
    }

    public static String getVersionNameFromMemoryOrPMS(String packageName) {
        LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(packageName, false);

        String version = null;
        if (localAppInfo != null) {
            version = localAppInfo.versionName;
        }
        // Falls through to the package manager when there is no local record or its versionName is
        // null or empty. If both fail, the result is null.
        if (TextUtils.isEmpty(version)) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = AppGlobals.getPackageManager().getPackageInfo(packageName, 0);
                if (packageInfo != null) {
                    version = packageInfo.versionName;
                }
            } catch (Exception e) {
            }
        }

        return version;
    }

    public static long getVersionCodeFromMemoryOrPMS(String packageName) {
        // Reads the local record without the memory copy; getVersionCode returns 0 when there is
        // no record, and any value of 0 or less triggers the live lookup. The result stays 0 if
        // that lookup fails.
        long versionCode = getVersionCode(packageName, false);
        if (versionCode <= 0) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = AppGlobals.getPackageManager().getPackageInfo(packageName, 0);
                if (packageInfo != null) {
                    versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                }
            } catch (Exception e) {
            }
        }
        return versionCode;
    }

    public static boolean isAppInXSpace(String packageName) {
        // The class and method are looked up by reflection, so on systems without that class this
        // returns false rather than failing.
        Class<?> clazz = ReflectUtils.getClass("miui.securityspace.XSpaceUserHandle");
        if (clazz == null) {
            return false;
        }
        Object ret = ReflectUtils.invokeObject(clazz, clazz,
                "isAppInXSpace",
                "(Landroid/content/Context;Ljava/lang/String;)Z",
                AppGlobals.getContext(),
                packageName);
        // A null reflection result, for example when the call fails, is treated as false.
        return ret != null && ((Boolean) ret).booleanValue();
    }

    public static PackageInfo getPackageInfoFromXSpace(String packageName) {
        int userId = ContextCompat.getUserId();
        // USER_CURRENT is passed as the default, so getting it back means no second user is
        // configured and there is nothing to look up.
        int secondUser = SettingsCompat.Secure.getIntForUser("second_user_id", UserHandleCompat.USER_CURRENT, UserHandleCompat.USER_OWNER);
        if (secondUser == UserHandleCompat.USER_CURRENT) {
            return null;
        }
        // Queries the other profile from the caller's point of view. When running outside the
        // owner user, the owner's package is read; when running as the owner, the configured
        // second user's package is read. For example, with a second user id of 10, a caller
        // running as the owner queries user 10.
        return ActivityThreadCompat.getPacakgeInfo(packageName, 0, userId != UserHandleCompat.USER_OWNER ? UserHandleCompat.USER_OWNER : secondUser);
    }

    /**
     * 获取当前用户的PackageInfo
     *
     * @param packageName name
     * @param flags       flag
     * @return PackageInfo
     */
    public static PackageInfo getPackageInfo(String packageName, int flags) {
        // Any lookup failure, including an unknown package, yields null instead of an exception.
        try {
            return AppGlobals.getContext().getPackageManager().getPackageInfo(
                    packageName, flags
            );
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 获取指定用户下的packageInfo
     *
     * @param packageName 包名
     * @param flags       PackageManager中的数据
     * @param userId      用户id
     * @return PackageInfo
     */
    public static PackageInfo getPackageInfoAsUser(String packageName, int flags, int userId) {
        final PackageManager pm = AppGlobals.getPackageManager();
        // Calls the hidden per-user lookup by reflection with the given JNI-style signature; the
        // result is null whenever the reflective call returns null.
        return (PackageInfo) ReflectUtils.invokeObject(pm.getClass(),
                pm,
                "getPackageInfoAsUser",
                "(Ljava/lang/String;II)Landroid/content/pm/PackageInfo;",
                packageName,
                flags,
                userId);
    }

    /**
     * Parses an APK file that need not be installed; not wrapped in a try, so any exception from
     * the package manager reaches the caller.
     */
    public static PackageInfo getPackageArchiveInfo(String apkPath, int flag) {
        return AppGlobals.getContext().getPackageManager().getPackageArchiveInfo(apkPath, flag);
    }

    /**
     * Asks first with signatures; if that yields an empty list, it asks again without
     * GET_SIGNATURES, so callers must not assume signatures are filled in.
     */
    public static List<PackageInfo> getInstalledPackages() {
        List<PackageInfo> packageInfoList = getInstallPackages(PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES);
        return packageInfoList.isEmpty() ? getInstallPackages(PackageManager.GET_META_DATA) : packageInfoList;
    }

    private static List<PackageInfo> getInstallPackages(int flags) {
        try {
            // Returns an empty list without querying when the setting forbids reading the
            // installed app list.
            if (!SettingsUtils.getCanGetInstalledApp()) {
                return Collections.emptyList();
            }

            return AppGlobals.getContext().getPackageManager().getInstalledPackages(flags);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return Collections.emptyList();
    }

    public static String loadInstalledAppLabel(final PackageInfo pi) {
        // Expects a non-null PackageInfo with applicationInfo set; the label is trimmed by
        // MarketUtils.trim.
        return MarketUtils.trim(AppGlobals.getContext().getPackageManager()
                .getApplicationLabel(pi.applicationInfo).toString()
        );
    }

    public static String loadAppLabel(final String packageName) {
        final PackageInfo pi = PkgUtils.getPackageInfo(packageName, 0);
        // Returns "" for a package that cannot be found.
        return pi != null ? PkgUtils.loadInstalledAppLabel(pi) : "";
    }

    public static String loadAppLabelFromPath(final PackageInfo pack, final String path) {
        // A label resource id of 0 means there is no resource label to read, so "" is returned.
        if (pack.applicationInfo.labelRes != 0) {
            final Context context = AppGlobals.getContext();
            Resources res = context.getResources();

            // A separate AssetManager pointed at the APK path lets the label resource of a package
            // that is not installed be read. Display metrics and configuration are taken from this
            // app so the label resolves for the current locale.
            AssetManager am = AssetManagerCompat.newAssetManager();
            AssetManagerCompat.addAssetPath(am, path);
            Resources prev = new Resources(am, res.getDisplayMetrics(), res.getConfiguration());
            String label = prev.getText(pack.applicationInfo.labelRes).toString();
            // Closed once the text has been read, since these Resources are not used again.
            am.close();

            return MarketUtils.trim(label);
        }

        return "";
    }

    public static String loadAppLabelFromPath(final String filePath) {
        try {
            final PackageInfo pi;
            PackageManager pm = AppGlobals.getContext().getPackageManager();
            // Flag 0 is enough here, because only applicationInfo.labelRes is needed.
            pi = pm.getPackageArchiveInfo(filePath, 0);
            if (null == pi) {
                // null means the file could not be parsed as a package; any exception is logged
                // and also gives null, which differs from the "" returned when the package has no
                // label resource.
                return null;
            }
            return loadAppLabelFromPath(pi, filePath);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return null;
    }

    public static Drawable loadAppIcon(String pkgName) {
        try {
            // Uses the PackageManager captured at class load; a missing package is logged and
            // gives null.
            return sPM.getApplicationIcon(pkgName);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    public static Drawable getApplicationIcon(String pkgName) {
        try {
            // Same lookup as loadAppIcon but with a fresh PackageManager and without logging.
            return AppGlobals.getPackageManager().getApplicationIcon(pkgName);
        } catch (Exception ex) {
            return null;
        }
    }

    public static boolean isInstallFromMarket(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }

        final Context context = AppGlobals.getContext();
        String installPkg = null;
        try {
            // An IllegalArgumentException from the lookup leaves installPkg null, which then
            // compares unequal and gives false.
            installPkg = context.getPackageManager().getInstallerPackageName(pkgName);
        } catch (IllegalArgumentException iae) {
        }
        // True only when the recorded installer is this app's own package.
        return TextUtils.equals(installPkg, context.getPackageName());
    }

    public static String getPackageNamesFromLocalAppInfoList(List<LocalAppInfo> apps) {
        try {
            StringBuilder packageNamesString = new StringBuilder();
            for (LocalAppInfo app : apps) {
                // Appends a comma after every name except when the element equals the list's last
                // element. For example, apps named a, b and c give "a,b,c". An empty list gives
                // "", and a null list throws inside the try and also gives "".
                packageNamesString.append(app.packageName).append(app.equals(apps.get(apps.size() - 1)) ? "" : ",");
            }

            return packageNamesString.toString();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return "";
    }

    public static String loadActivityLabel(ActivityInfo actInfo) {
        if (actInfo == null) {
            return "";
        }
        try {
            PackageManager pm = AppGlobals.getPackageManager();
            // Resolves the activity's own label, or its fallback through the package manager; a
            // failure is logged and gives "".
            return actInfo.loadLabel(pm).toString();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return "";
        }
    }

    public static String getSignature(String packageName) {
        try {
            PackageManager pm = AppGlobals.getContext().getPackageManager();
            // Only NameNotFoundException is caught; the package must exist for a non-empty result.
            PackageInfo pInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return loadPkgSignature(pInfo);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Get " + packageName + " signature error, "
                    + "because exception: " + e.getLocalizedMessage());
        }
        return "";
    }

    public static String getSignatureAsUser(String packageName, int userId) {
        // Looked up for the given user through reflection, so the signature can come from another
        // profile.
        PackageInfo pkgInfo = getPackageInfoAsUser(packageName, PackageManager.GET_SIGNATURES, userId);
        if (pkgInfo == null) {
            Log.w(TAG, "Get " + packageName + " signature error for user " + userId
                    + ", because pkgInfo is null");
            return "";
        }

        return loadPkgSignature(pkgInfo);
    }

    /**
     * Hashes each signature's char-string form with Coder.encodeMD5 and joins the hashes with
     * commas in array order. For example, two signatures give "h0,h1". Returns "" when the array
     * is null or empty. pkgInfo itself must be non-null.
     */
    public static String loadPkgSignature(PackageInfo pkgInfo) {
        int sigSize = 0;

        Signature[] sigs = pkgInfo.signatures;
        if (sigs != null) {
            sigSize = sigs.length;
        }

        if (sigSize == 0) {
            Log.w(TAG, "Load " + pkgInfo.packageName + " signature error, "
                    + "because sigSize is 0");
            return "";
        }

        String sig = Coder.encodeMD5(pkgInfo.signatures[0].toCharsString());
        for (int cnt = 1; cnt < sigSize; cnt++) {
            String signature = Coder.encodeMD5(pkgInfo.signatures[cnt].toCharsString());

            sig = sig + "," + signature;
        }
        // Only logs; the joined string is returned anyway.
        if (TextUtils.isEmpty(sig)) {
            Log.w(TAG, "Load " + pkgInfo.packageName + " signature error, "
                    + "because sig is empty");
        }
        return sig;
    }

    public static List<PermissionInfo> getPermissionsByGroup(String group) {
        List<PermissionInfo> info = null;
        try {
            // Failures are logged and turn into an empty list below, so callers never receive
            // null.
            info = AppGlobals.getPackageManager().queryPermissionsByGroup(group, 0);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return info == null ? new ArrayList<PermissionInfo>() : info;
    }

    public static List<PermissionGroupInfo> loadPermissionGroups() {
        List<PermissionGroupInfo> info = null;
        try {
            info = AppGlobals.getPackageManager().getAllPermissionGroups(0);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return info == null ? new ArrayList<PermissionGroupInfo>() : info;
    }

    public static List<String> getRequestPermission() {
        PackageInfo pi = null;
        try {
            // Reads this app's own declared permissions.
            pi = AppGlobals.getPackageManager().getPackageInfo(AppGlobals.getPkgName(), PackageManager.GET_PERMISSIONS);
            String[] srcStrs = pi.requestedPermissions;
            // Copies the array into an ArrayList so the returned list can be changed by the
            // caller.
            return new ArrayList<>(Arrays.asList(srcStrs));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static boolean isSystem(PackageInfo packageInfo) {
        // True if the package is in the system image or if PackageManagerCompat reports it as a
        // protected data app.
        return isInSystemImage(packageInfo) || PackageManagerCompat.isProtectedDataApp(packageInfo.packageName);
    }

    public static boolean isInSystemImage(PackageInfo packageInfo) {
        // packageInfo and its applicationInfo must be non-null.
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static int getVersionCode(String packageName) {
        return getVersionCode(packageName, true);
    }

    /**
     * Uses only the LocalAppManager record, with useMemory passed through; returns 0 when no
     * record is found, without asking the package manager.
     */
    public static int getVersionCode(String packageName, boolean useMemory) {
        LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(packageName, useMemory);
        if (localAppInfo != null) {
            return localAppInfo.versionCode;
        }
        return 0;
    }

    public static long getAppVersionCode(Context context, String appPackage) {
        long versionCode;
        try {
            // Reads straight from the package manager. Any failure, including an unknown package,
            // gives 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = context.getPackageManager().getPackageInfo(appPackage, 0).getLongVersionCode();
            } else {
                versionCode = context.getPackageManager().getPackageInfo(appPackage, 0).versionCode;
            }

        } catch (Exception e) {
            e.printStackTrace();
            versionCode = 0;
        }

        return versionCode;
    }

    public static Intent getResolveActivityIntent(Intent intent) {
        // 自定义的scheme指定了指定了browser，但是手机上没有browser，就会无响应，在这里决定兜底。
        // 其他的scheme要是手机上没有也没办法。
        if (!TextUtils.isEmpty(intent.getPackage()) && !PkgUtils.isIntentAvailable(new Intent(intent))) {
            // Retargets the same intent to each fallback browser in turn and returns the first one
            // that works.
            for (String fbpkg : sFallbackActivityIntentPackage) {
                intent.setPackage(fbpkg);
                if (PkgUtils.isIntentAvailable(new Intent(intent))) {
                    return intent;
                }
            }

            // No browser fits, so the package is cleared and the system chooses a handler. The
            // caller's intent object is changed in every branch that reaches here.
            intent.setPackage(null);
        }
        return intent;
    }

    public static ComponentName getResolveComponentName(Intent intent) {
        ActivityInfo info = queryDefaultActivity(intent);
        if (info == null) {
            return null;
        }

        String targetClassName = info.name;
        // For an activity alias, targetActivity names the real class, and it is used instead of
        // the alias name.
        if (!TextUtils.isEmpty(info.targetActivity)) {
            targetClassName = info.targetActivity;
        }

        return new ComponentName(info.packageName, targetClassName);
    }

    public static Intent getLaunchIntent(String packageName) {
        // A known AppInfo goes through its own launch path; otherwise LocalAppManager builds the
        // intent from the package name.
        AppInfo appInfo = AppInfo.getByPackageName(packageName);
        if (appInfo != null) {
            return getLaunchIntent(appInfo);
        }

        return LocalAppManager.getManager().getLaunchIntent(packageName);
    }

    public static Intent getLaunchIntent(AppInfo appInfo) {
        String packageName = appInfo.packageName;
        // An optional class name stored in the app's extra data; non-string or empty values are
        // ignored.
        Object intentInfo = appInfo.extraData.get("ext_apm_miui_app_activity");
        if (intentInfo instanceof String) {
            String className = (String) intentInfo;
            if (!TextUtils.isEmpty(className)) {
                ComponentName componentName = new ComponentName(packageName, className);
                Intent intent = new Intent();
                intent.setComponent(componentName);
                // The explicit component is used only if it resolves to an activity; otherwise
                // LocalAppManager supplies the launch intent.
                if (queryDefaultActivity(intent) != null) {
                    return intent;
                }
            }
        }

        return LocalAppManager.getManager().getLaunchIntent(packageName);
    }
}
