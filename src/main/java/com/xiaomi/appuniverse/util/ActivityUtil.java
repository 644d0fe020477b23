/*
 * Static helpers for activities in this app: applying the user's chosen language to an activity's
 * resources, finishing activities listed by ActivityMonitor, and starting activities with referral
 * and landing-page extras filled in. startActivityForResult is the main launch path. It copies
 * missing extras from the calling IActivity, adds flags declared by an @IntentFlag annotation on
 * the target class, and launches through the activity's super call. On failure it reports the
 * error and may re-enable a disabled component of this package and retry. The activity lists come
 * from ActivityMonitor, so results depend on what it tracks at call time.
 */
package com.xiaomi.appuniverse.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.ArrayMap;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.common.anotations.IntentFlag;
import com.xiaomi.appuniverse.common.compat.AssetManagerCompat;
import com.xiaomi.appuniverse.data.ActiveAppManager;
import com.xiaomi.appuniverse.data.LanguageManager;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.IActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActivityUtil {
    /**
     * Limit used by the one-argument tryFinishOldActivity: 1 when DeviceUtils reports a
     * primary-level or lite device, 2 otherwise, fixed once when the class loads.
     */
    public static final int DEFAULT_MAX_ACTIVITY_COUNT = (DeviceUtils.isPrimaryDeviceLevel() || DeviceUtils.isMiuiLite()) ? 1 : 2;
    private static String TAG = ActivityUtil.class.getSimpleName();

    /**
     * Decides whether the activity's resource locale must change, comparing language codes only.
     * When the app follows the system language, a mismatch with the app language triggers an
     * update, marked in or out of the app's own task by ActiveAppManager.isInSelfTask. Otherwise,
     * inside the own task the app language is the target and outside it the system language is.
     * Example: app set to "fr", system "en", resources "fr", running in another task: compared
     * with "en" there is a mismatch, so needUpdateOutOfSelfTask becomes true.
     */
    public static void applyUserSelectedLanguageIfNeeded(Activity activity) {
        boolean needUpdateInSelfTask = false;
        boolean needUpdateOutOfSelfTask;
        Resources res = activity.getResources();
        String activityResLang = res.getConfiguration().locale.getLanguage();
        boolean followedWithSystem = LanguageManager.get().hasSameLanguageWithSystem();
        if (followedWithSystem) {
            needUpdateOutOfSelfTask = false;
            if (!TextUtils.equals(activityResLang, LanguageManager.get().getLanguage())) {
                needUpdateInSelfTask = ActiveAppManager.isInSelfTask();
                needUpdateOutOfSelfTask = !needUpdateInSelfTask;
            }
        } else {
            if (ActiveAppManager.isInSelfTask()) {
                needUpdateInSelfTask = !TextUtils.equals(activityResLang, LanguageManager.get().getLanguage());
                needUpdateOutOfSelfTask = false;
            } else {
                needUpdateOutOfSelfTask = !TextUtils.equals(activityResLang, LanguageManager.get().getSysLanguage());
            }
        }
        // Nothing to do when the resources already carry the expected language.
        if (!needUpdateInSelfTask && !needUpdateOutOfSelfTask) {
            return;
        }
        // Outside the app's own task, when the app language differs from the system, the system
        // locale it was compared with is applied; otherwise the locale from
        // LanguageManager.get().getLocale(). The Resources object is changed in place, not just
        // this activity's copy.
        updateGlobalConfiguration(res, needUpdateOutOfSelfTask && !followedWithSystem
                ? LanguageManager.get().getSysLocale() : LanguageManager.get().getLocale());
    }

    /**
     * Finishes every activity ActivityMonitor still lists, skipping null entries. BaseActivity
     * instances get the given enter/exit animations, or their back animation when either id is -1;
     * other activities finish with the platform default.
     */
    public static void finishAll(int animEnter, int animExit) {
        for (Activity activity : ActivityMonitor.getExistingActivities()) {
            if (activity != null) {
                if (activity instanceof BaseActivity) {
                    if ((animEnter == -1) || (animExit == -1)) {
                        ((BaseActivity) activity).finishWithBackAnimation();
                    } else {
                        ((BaseActivity) activity).finishWithAnimation(animEnter, animExit);
                    }
                } else {
                    activity.finish();
                }
            }
        }
    }

    /**
     * Finishes on the main thread only when the activity is alive, is the root of its task, and
     * ExtraParser recognises the intent as a new-task launch; in any other case it keeps running.
     */
    public static void finishAsTaskRoot(Activity activity, Intent intent) {
        if (activity != null && !activity.isFinishing() && activity.isTaskRoot() && ExtraParser.isNewTaskIntent(intent)) {
            ThreadUtils.runOnMainThread(
                    () -> activity.finish()
            );
        }
    }

    /**
     * Referral for an activity: the fixed "market_default" when the caller is this app's own
     * package, otherwise the calling package name itself, which may be null.
     */
    public static String getDefaultRef(IActivity activity) {
        String caller = activity.getCallingPackage();
        return TextUtils.equals(MarketApp.getPkgName(), caller) ? "market_default" : activity.getCallingPackage();
    }

    /**
     * A null activity counts as finished, so callers can skip a separate null check before UI
     * work.
     */
    public static boolean isActivityFinished(Activity activity) {
        return activity == null || (activity.isFinishing() || activity.isDestroyed());
    }

    public static void killAllActivities() {
        for (Activity activity : ActivityMonitor.getExistingActivities()) {
            activity.finish();
        }
    }

    /**
     * A new-task intent needs its task cleared only when MarketApp.isColdStart(false) reports that
     * this is not a cold start.
     */
    public static boolean needClearTask(Intent intent) {
        return !MarketApp.isColdStart(false) && ExtraParser.isNewTaskIntent(intent);
    }

    /**
     * Removes this activity's decor view from the platform's per-thread map of running
     * transitions, read by reflection from the private static field sRunningTransitions, so that
     * map stops holding the view. It returns quietly below Lollipop and when the calling thread
     * has no map or the map was already collected; reflection errors are only printed.
     */
    public static void removeActivityFromTransitionManager(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        try {
            Field field = TransitionManager.class.getDeclaredField("sRunningTransitions");
            field.setAccessible(true);
            ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> runningTransitions
                    = (ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>>) field.get(TransitionManager.class);
            // The field is a ThreadLocal, so only the map belonging to the calling thread is
            // visited.
            if (runningTransitions.get() == null || runningTransitions.get().get() == null) {
                return;
            }

            ArrayMap map = runningTransitions.get().get();
            View decorView = activity.getWindow().getDecorView();
            if (map.containsKey(decorView)) {
                map.remove(decorView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each of pageRef, sourcePackage and startFrom is filled only when the intent lacks a
     * non-empty value, so values the caller set win. Landing-page extras are copied only when
     * LandingPageInfo accepts the caller's class and ActivityMonitor reports the caller active;
     * the cast there requires the IActivity to be an Activity.
     */
    public static void startActivityForResult(IActivity activity, Intent intent, int requestCode, Bundle bundle) {
        if (TextUtils.isEmpty(ExtraParser.getStringFromIntent(intent, "pageRef"))) {
            intent.putExtra("pageRef", activity.getPageRef());
        }
        if (TextUtils.isEmpty(ExtraParser.getStringFromIntent(intent, "sourcePackage"))) {
            intent.putExtra("sourcePackage", activity.getSourcePackage());
        }
        if (TextUtils.isEmpty(ExtraParser.getStringFromIntent(intent, "startFrom"))) {
            intent.putExtra("startFrom", activity.onCreateActivityReferer());
        }
        if (LandingPageInfo.isLandingActivityValid(activity.getClass()) && ActivityMonitor.isActive((Activity) activity)) {
            if (TextUtils.isEmpty(ExtraParser.getStringFromIntent(intent, "landingActivity"))) {
                intent.putExtra("landingActivity", activity.getLandingPageInfo().landingActivity);
            }
            if (TextUtils.isEmpty(ExtraParser.getStringFromIntent(intent, "landingActivityInstanceId"))) {
                intent.putExtra("landingActivityInstanceId", activity.getLandingPageInfo().landingActivityInstanceId);
            }
            if (TextUtils.isEmpty(ExtraParser.getStringFromIntent(intent, "landingPage"))) {
                intent.putExtra("landingPage", activity.getLandingPageInfo().landingPage);
            }
        }
        // Default flags must be in place before the launch; this step can also pin the intent to
        // this package for its own scheme.
        tryAppendDefaultFlagToIntent(intent);
        // When the app language differs from the system, an empty starting-window label is set
        // unless the caller supplied one.
        if (!intent.hasExtra(":miui:starting_window_label") && !LanguageManager.get().hasSameLanguageWithSystem()) {
            intent.putExtra(":miui:starting_window_label", "");
        }

        // Launch errors are never rethrown here: they are reported, a retry is tried for a
        // disabled own component, and only when no retry happens is the error logged.
        try {
            activity.callSuperStartActivityForResult(intent, requestCode, bundle);
        } catch (Exception e) {
            trackStartActivityFailEvent(e, intent);
            if (!startDisabledActivity(activity, intent, requestCode, bundle)) {
                Log.e(TAG, e.getMessage() + ":" + intent.toString());
            }
        }
    }

    /**
     * Retry after a failed launch, only for an explicit component in this app's package whose
     * state is exactly DISABLED. The component is enabled without killing the app and launched
     * again; an exception from this second launch reaches the caller. Returns false for other
     * packages, implicit intents and every other state, including the default state.
     */
    private static boolean startDisabledActivity(IActivity activity, Intent intent, int requestCode, Bundle bundle) {
        ComponentName componentName = intent.getComponent();
        if (componentName != null && TextUtils.equals(componentName.getPackageName(), AppGlobals.getPkgName())) {
            PackageManager packageManager = AppGlobals.getContext().getPackageManager();
            int componentState = packageManager.getComponentEnabledSetting(componentName);
            if (componentState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                activity.callSuperStartActivityForResult(intent, requestCode, bundle);
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a failed launch as an analytics request event holding the target package and
     * component, the exception class and its message. Null arguments are ignored, and events are
     * sent only on the API level TIRAMISU. Errors while tracking go to
     * ExceptionUtils.throwExceptionIfDebug.
     */
    private static void trackStartActivityFailEvent(Exception exception, Intent intent) {
        if (exception == null || intent == null) {
            return;
        }

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        HashMap<String, Object> values = new HashMap<>();
        try {
            values.put("data_source", intent.getPackage() + " / " + intent.getComponent());
            values.put("error_title", exception.getClass().toString());
            values.put("error_message", exception.getMessage());
            values.put("request_type", "intent_start_monitor");
            OneTrackRequestUtil.trackRequestEvent(values);
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
        }
    }

    private static void tryAppendDefaultFlagToIntent(Intent intent) {
        if (intent.getBooleanExtra("ignoreDefaultIntentFlag", false)) {
            return;
        }
        String pkgName = intent.getPackage();
        // A null package still continues, because an implicit intent may resolve to this app.
        if (pkgName != null && !AppGlobals.getPkgName().equals(pkgName)) {
            return;
        }
        ComponentName cn = PkgUtils.getResolveComponentName(intent);
        if (cn == null) {
            return;
        }
        if (AppGlobals.getPkgName().equals(cn.getPackageName())) {
            Class<?> clz = ReflectUtils.getClass(cn.getClassName());
            IntentFlag flag = clz.getAnnotation(IntentFlag.class);
            if (flag != null) {
                intent.addFlags(flag.value());
            }
        }

        // Intents using the miappuniverse scheme are pinned to this package, so only this app can
        // handle them.
        if (intent.getData() != null && "miappuniverse".equals(intent.getData().getScheme())) {
            intent.setPackage(AppGlobals.getPkgName());
        }
    }

    /**
     * Uses DEFAULT_MAX_ACTIVITY_COUNT as the limit.
     */
    public static <T> void tryFinishOldActivity(Class<T> cls) {
        tryFinishOldActivity(cls, DEFAULT_MAX_ACTIVITY_COUNT);
    }

    /**
     * Launches from the activity ActivityMonitor reports as current when there is one. Otherwise
     * it launches from the application context, which needs FLAG_ACTIVITY_NEW_TASK. When
     * UserAgreement does not allow network access, the user-agreement screen opens instead and
     * receives the intent.
     */
    public static void tryStartActivityWithCurrActivity(Intent intent) {
        Context context = AppGlobals.getContext();
        if (UserAgreement.allowConnectNetwork()) {
            Activity currentActivity = ActivityMonitor.getCurrentActivity();
            if (currentActivity != null) {
                currentActivity.startActivity(intent);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            UserAgreement.launchUserAgreementActivity(context, intent, 0, true);
        }
    }

    private static void updateActivityConfiguration(Activity activity, LanguageManager.Locale locale) {
        Resources resources = activity.getResources();
        Configuration conf = resources.getConfiguration();
        AssetManager am = AssetManagerCompat.newAssetManager();
        AssetManagerCompat.addAssetPath(am, AppGlobals.getContext().getPackageCodePath());
        conf = new Configuration(conf);
        conf.locale = new Locale(locale.language, locale.country);
        Resources newRes = new Resources(am, resources.getDisplayMetrics(), conf);

        Context superContext = activity.getBaseContext();
        ReflectUtils.invoke(superContext.getClass(), superContext, "setResources", ReflectUtils.getMethodSignature(void.class, Resources.class), newRes);
        ReflectUtils.setFieldValue(ContextThemeWrapper.class, activity, "mResources", newRes);
        ReflectUtils.setFieldValue(ContextThemeWrapper.class, activity, "mTheme", null);
        ReflectUtils.setFieldValue(superContext.getClass(), superContext, "mTheme", null);
        int themeResId = (Integer) ReflectUtils.invokeObject(activity.getClass(), activity, "getThemeResId", ReflectUtils.getMethodSignature(int.class));

        activity.setTheme(0);
        activity.setTheme(themeResId);
    }

    /**
     * Changes the Configuration object owned by these Resources in place and pushes it back with
     * updateConfiguration, so every holder of this Resources instance sees the new locale.
     */
    private static void updateGlobalConfiguration(Resources resources, LanguageManager.Locale locale) {
        Configuration conf = resources.getConfiguration();
        conf.setLocale(new Locale(locale.language, locale.country));
        resources.updateConfiguration(conf, resources.getDisplayMetrics());
    }

    /**
     * Counts instances of exactly cls (subclasses do not match) in ActivityMonitor's list order,
     * and finishes the first one found when the count reaches maxCount. Example: maxCount 2 with
     * A, B and C listed: at B the count hits 2 and A finishes; at C it is 3 and nothing more
     * happens. With maxCount 1 the first match itself finishes; 0 or less finishes nothing.
     */
    public static <T> void tryFinishOldActivity(Class<T> cls, int maxCount) {
        Activity oldest = null;
        int opened = 0;
        for (Activity activity : ActivityMonitor.getExistingActivities()) {
            if (activity.getClass().equals(cls)) {
                if (oldest == null) {
                    oldest = activity;
                }
                opened++;
                if (opened == maxCount) {
                    oldest.finish();
                }
            }
        }
    }
}
