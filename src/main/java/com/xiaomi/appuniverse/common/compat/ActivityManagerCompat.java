/*
 * Wraps ActivityManager access, partly through reflection on hidden framework classes. A static
 * block fetches the IActivityManager instance once via ActivityManagerNative.getDefault. The
 * launched-from methods use it with the activity's token to ask which package and uid started the
 * activity, and they report each failure path as a check_adb request event through OneTrack. The
 * task-list and icon-density methods use the public ActivityManager service instead and fall back
 * to an empty list or -1.
 */
package com.xiaomi.appuniverse.common.compat;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.IBinder;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ReflectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityManagerCompat {
    private static final String TAG = "ActivityManagerCompat";

    /**
     * Null when the reflective lookup in the static block failed; the launched-from methods then
     * track "am_is_null" and return early.
     */
    private static Object sActivityManager;
    private static Class<?> sActivityManagerClazz;

    public static String sInitTag = "static-init";

    static {
        // Exceptions are logged and swallowed so class loading does not fail here;
        // sActivityManager then stays null.
        try {
            Class<?> activityManagerNative = ReflectUtils.getClass("android.app.ActivityManagerNative");
            sActivityManagerClazz = ReflectUtils.getClass("android.app.IActivityManager");
            sActivityManager = ReflectUtils.invokeObject(activityManagerNative, activityManagerNative, "getDefault", ReflectUtils.getMethodSignature(sActivityManagerClazz));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Replaces a null value with the string "null" so every parameter key is present in the
     * tracked event.
     */
    private static void addNullableParams(HashMap<String, Object> map, String key, Object value) {
        if (value == null) {
            map.put(key, "null");
        } else {
            map.put(key, value);
        }
    }

    public static List<ActivityManager.RunningTaskInfo> getAllTasks() {
        List<ActivityManager.RunningTaskInfo> runningTasks = null;
        try {
            ActivityManager am = (ActivityManager) AppGlobals.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for at most 20 tasks. Any exception leaves the list null, and it is then
            // replaced by an empty list, so callers never receive null.
            runningTasks = am.getRunningTasks(20);
        } catch (Exception e) {
        }
        if (runningTasks == null) {
            runningTasks = new ArrayList<ActivityManager.RunningTaskInfo>();
        }
        return runningTasks;
    }

    /**
     * Returns the caller package only when the package reported for the token also appears among
     * the packages of the reported uid; otherwise it tracks the reason and returns "". For
     * example, if the uid maps to {a, b}, a reported "b" is returned, while "c" yields
     * "package_not_match" with item_list "a,b".
     */
    public static String getLaunchedPackageName(Activity activity) {
        if (sActivityManager == null) {
            trackCheckAdbEvent("am_is_null", null, null, null);
            return "";
        }
        IBinder token = (IBinder) ReflectUtils.invokeObject(Activity.class, activity, "getActivityToken", ReflectUtils.getMethodSignature(IBinder.class));
        if (token == null) {
            trackCheckAdbEvent("token_is_null", null, null, null);
            return "";
        }
        String pkgName = (String) ReflectUtils.invokeObject(sActivityManager.getClass(), sActivityManager, "getLaunchedFromPackage", ReflectUtils.getMethodSignature(String.class, IBinder.class), token);
        Integer uid = (Integer) ReflectUtils.invokeObject(sActivityManager.getClass(), sActivityManager, "getLaunchedFromUid", ReflectUtils.getMethodSignature(int.class, IBinder.class), token);
        String pkgNames = null;
        String result;
        if (uid != null) {
            String[] pkgs = AppGlobals.getContext().getPackageManager().getPackagesForUid(uid);
            if (pkgs != null) {
                // The joined list is only used by the analytics event sent when no match is found.
                pkgNames = TextUtils.join(",", pkgs);
                int length = pkgs.length;
                for (int i = 0; i < length; i++) {
                    if (TextUtils.equals(pkgs[i], pkgName)) {
                        return pkgName;
                    }
                }
                // A null caller package is reported separately from a real mismatch.
                result = pkgName == null ? "caller_pkgname_is_null" : "package_not_match";
            } else {
                result = "uid_get_pkgnames_is_null";
            }
        } else {
            result = "uid_is_null";
        }
        trackCheckAdbEvent(result, uid, pkgName, pkgNames);
        return "";
    }

    /**
     * Uses the same token lookup as getLaunchedPackageName but returns the raw launched-from uid
     * without checking it against any package; -1 marks a missing activity manager or token.
     */
    public static int getLaunchedPackageUid(Activity activity) {
        if (sActivityManager == null) {
            trackCheckAdbEvent("am_is_null", null, null, null);
            return -1;
        }
        IBinder token = (IBinder) ReflectUtils.invokeObject(Activity.class, activity, "getActivityToken", ReflectUtils.getMethodSignature(IBinder.class));
        if (token == null) {
            trackCheckAdbEvent("token_is_null", null, null, null);
            return -1;
        }
        return ((Integer) ReflectUtils.invokeObject(sActivityManager.getClass(), sActivityManager, "getLaunchedFromUid", ReflectUtils.getMethodSignature(int.class, IBinder.class), token)).intValue();
    }

    /**
     * Returns -1 when the service lookup or the call throws.
     */
    public static int getLauncherLargeIconDensity() {
        try {
            ActivityManager activityManager = (ActivityManager) AppGlobals.getSystemService(Context.ACTIVITY_SERVICE);
            return activityManager.getLauncherLargeIconDensity();
        } catch (Exception e) {
            Log.e("ActivityManagerCompat", e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Each event carries request_type "check_adb", the result code, and three nullable fields: the
     * uid, the caller package and the comma-joined packages of that uid.
     */
    private static void trackCheckAdbEvent(String requestResult, Integer uid, String fromPackage, String packagesFromUid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("request_type", "check_adb");
        params.put("request_result", requestResult);
        addNullableParams(params, "item_id", uid);
        addNullableParams(params, "package_name", fromPackage);
        addNullableParams(params, "item_list", packagesFromUid);
        OneTrackAnalyticUtils.trackEvent("request", params);
    }
}
