/*
 * Tracks every activity in the process through one lifecycle callback registered on the
 * Application. It holds weak references to the created, started, resumed and foreground
 * activities, so tracking never keeps an activity alive. Each lifecycle event first updates this
 * shared static state and then forwards the event to callbacks registered here, so those callbacks
 * already see the updated queries. Two foreground signals are derived separately. App state
 * listeners hear ACTIVE or INACTIVE when the started list goes from empty to non-empty and back. A
 * pair of counters decides when the application object is told it moved to foreground or
 * background, and a recreating activity still counts as visible. Until init is called, the queries
 * return only null, false or empty results.
 */
package com.xiaomi.appuniverse.util;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.os.Bundle;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity;
import com.xiaomi.appuniverse.common.utils.ColorFilterUtilKt;
import com.xiaomi.appuniverse.common.utils.GCTrigger;
import com.xiaomi.appuniverse.ui.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 此类用来监听所有Activity生命周期的变化
 *
 * @see Activity
 */
public class ActivityMonitor {

    private static final String TAG = "ActivityMonitor";
    private static final boolean DEBUG_ACTIVITY = true;

    /**
     * Copy-on-write lists let the lifecycle callback and the public queries iterate while other
     * code adds or removes entries, without a ConcurrentModificationException. Readers skip any
     * reference whose activity has been collected and now yields null.
     */
    private static final List<WeakReference<Activity>> sExistingActivities = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<WeakReference<Activity>> sStartedActivities = new CopyOnWriteArrayList<>();
    private static final List<AppStateListener> sAppStateListeners = new CopyOnWriteArrayList<>();
    private static final List<WeakReference<Application.ActivityLifecycleCallbacks>> sCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Set on every start and resume. It is cleared only when that same activity stops, so it keeps
     * pointing at the newer activity when an older one stops later.
     */
    private static volatile WeakReference<Activity> sForegroundActivityRef;
    /**
     * Set on resume and cleared on pause only if the pausing activity is still the one held.
     */
    private static volatile WeakReference<Activity> sResumedActivityRef;
    /**
     * Start events minus stop events. This and the recreating counter are changed only under the
     * class lock in onForegroundActivityChange.
     */
    private static volatile int sStartedActivityCount = 0;

    /**
     * Activities stopped while recreating and not yet balanced by a start. Each one keeps the sum
     * above zero so the application is not reported as backgrounded.
     */
    private static volatile int sRecreatingActivityCount = 0;

    /**
     * Single instance handed to the Application by init. Every handler updates state before
     * forwarding, so forwarded callbacks observe the new state.
     */
    private static final Application.ActivityLifecycleCallbacks sActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            if (DEBUG_ACTIVITY) {
                Log.toDisk.d(TAG, "onActivityCreated: " + activity.getClass().getSimpleName());
            }

            sExistingActivities.add(new WeakReference<>(activity));

            for (WeakReference<ActivityLifecycleCallbacks> cbWeakReference : sCallbacks) {
                ActivityLifecycleCallbacks cb = cbWeakReference.get();
                if (cb != null) {
                    cb.onActivityCreated(activity, bundle);
                }
            }

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (DEBUG_ACTIVITY) {
                Log.toDisk.d(TAG, "onActivityDestroyed: " + activity.getClass().getSimpleName());
            }
            Algorithms.removeWeakReference(sExistingActivities, activity);

            for (WeakReference<ActivityLifecycleCallbacks> cbWeakReference : sCallbacks) {
                ActivityLifecycleCallbacks cb = cbWeakReference.get();
                if (cb != null) {
                    cb.onActivityDestroyed(activity);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (DEBUG_ACTIVITY) {
                Log.toDisk.i(TAG, "onActivityPaused: " + activity.getClass().getSimpleName());
            }
            // Identity check: if an older activity's pause arrives after a newer one resumed, the
            // newer resumed reference is kept.
            if (getResumedActivity() == activity) {
                setResumedActivity(null);
            }

            for (WeakReference<ActivityLifecycleCallbacks> cbWeakReference : sCallbacks) {
                ActivityLifecycleCallbacks cb = cbWeakReference.get();
                if (cb != null) {
                    cb.onActivityPaused(activity);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (DEBUG_ACTIVITY) {
                Log.toDisk.i(TAG, "onActivityResumed: " + activity.getClass().getSimpleName());
            }
            // An activity can resume without a new start, for example when a translucent activity
            // above it finishes, so the foreground reference is refreshed here too.
            setForegroundActivity(activity);
            setResumedActivity(activity);

            ColorFilterUtilKt.skinFilterForActivity(activity);


            for (WeakReference<ActivityLifecycleCallbacks> cbWeakReference : sCallbacks) {
                ActivityLifecycleCallbacks cb = cbWeakReference.get();
                if (cb != null) {
                    cb.onActivityResumed(activity);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            for (WeakReference<ActivityLifecycleCallbacks> cbWeakReference : sCallbacks) {
                ActivityLifecycleCallbacks cb = cbWeakReference.get();
                if (cb != null) {
                    cb.onActivitySaveInstanceState(activity, bundle);
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (DEBUG_ACTIVITY) {
                Log.d(TAG, "onActivityStarted: " + activity.getClass().getSimpleName());
            }
            // Checked before adding, so ACTIVE is sent only on the change from zero started
            // activities to one.
            if (sStartedActivities.isEmpty()) {
                notifyAppStateChanged(AppStateListener.ACTIVE);
            }
            Algorithms.addWeakReference(sStartedActivities, activity);
            setForegroundActivity(activity);
            // Called after the foreground reference is set, so foreground listeners on the
            // application object can query it.
            onForegroundActivityChange(activity, true);

            for (WeakReference<ActivityLifecycleCallbacks> cbWeakReference : sCallbacks) {
                ActivityLifecycleCallbacks cb = cbWeakReference.get();
                if (cb != null) {
                    cb.onActivityStarted(activity);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

            if (DEBUG_ACTIVITY) {
                Log.toDisk.d(TAG, "onActivityStopped: " + activity.getClass().getSimpleName());
            }
            Algorithms.removeWeakReference(sStartedActivities, activity);
            // Sent only once the last started activity has been removed.
            if (sStartedActivities.isEmpty()) {
                notifyAppStateChanged(AppStateListener.INACTIVE);
            }
            // Cleared only when the stopping activity is the held one. Otherwise the newer
            // foreground activity stays recorded.
            if (getForegroundActivity() == activity) {
                setForegroundActivity(null);
            }
            onForegroundActivityChange(activity, false);

            for (WeakReference<ActivityLifecycleCallbacks> cbWeakReference : sCallbacks) {
                ActivityLifecycleCallbacks cb = cbWeakReference.get();
                if (cb != null) {
                    cb.onActivityStopped(activity);
                }
            }
        }

    };


    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(sActivityLifecycleCallbacks);
        GCTrigger.getInstance().init();
    }

    /**
     * Returns false for any non-Activity context, such as the application context. It is true only
     * while the activity is neither finishing nor destroyed.
     */
    public static boolean isActive(Context context) {
        if (!(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        return !activity.isDestroyed() && !activity.isFinishing();
    }

    public static boolean isResumed(Activity activity) {
        return activity == getResumedActivity();
    }

    public static boolean isForeground(Activity activity) {
        return activity == getForegroundActivity();
    }

    /**
     * Linear scan by identity. Cleared references never match, so a collected activity reads as
     * not started.
     */
    public static boolean isStarted(Activity activity) {
        for (WeakReference<Activity> activityWeakReference : sStartedActivities) {
            if (activityWeakReference != null) {
                Activity startedActivity = activityWeakReference.get();
                if (startedActivity != null && activity == startedActivity) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Activity getCurrentActivity() {
        return getForegroundActivity();
    }

    public static Activity getForegroundActivity() {
        return sForegroundActivityRef != null ? sForegroundActivityRef.get() : null;
    }

    public static Activity getResumedActivity() {
        return sResumedActivityRef != null ? sResumedActivityRef.get() : null;
    }

    /**
     * A new list is built on each call, skipping collected activities, so callers can change it
     * without touching the tracked set.
     */
    public static List<Activity> getExistingActivities() {
        List<Activity> activities = new ArrayList<>();
        for (WeakReference<Activity> activityWeakReference : sExistingActivities) {
            Activity a = activityWeakReference.get();
            if (a != null) {
                activities.add(a);
            }
        }
        return activities;
    }


    public static void addAppStateListener(AppStateListener appStateListener) {
        if (appStateListener == null) {
            return;
        }
        sAppStateListeners.add(appStateListener);
    }

    public static void removeAppStateListener(AppStateListener appStateListener) {
        sAppStateListeners.remove(appStateListener);
    }

    /**
     * True if any existing MarketTabActivity is not currently started. With no such instance it
     * returns false, which is a different case from mainActivityExist.
     */
    public static boolean mainActivityInvisible() {
        for (Activity activity : getExistingActivities()) {
            if (activity instanceof MarketTabActivity && !isStarted(activity)) {
                return true;
            }
        }
        return false;
    }

    public static boolean mainActivityExist() {
        for (Activity activity : getExistingActivities()) {
            if (activity instanceof MarketTabActivity) {
                return true;
            }
        }
        return false;
    }

    /**
     * Substring match on the simple class name: "Detail" would finish both AppDetailActivity and
     * DetailFragmentActivity. An exception is printed and swallowed, and the remaining activities
     * are then not checked.
     */
    public static void killIfActive(String className) {
        try {
            for (Activity activity : getExistingActivities()) {
                String name = activity.getClass().getSimpleName();
                if (isActive(activity) && name.contains(className)) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Listeners run synchronously on the thread delivering the lifecycle event, in registration
     * order.
     */
    private static void notifyAppStateChanged(int state) {
        for (AppStateListener l : sAppStateListeners) {
            l.onStateChanged(state);
        }
    }

    /**
     * Uses the same class lock that guards the counter updates, so it never sees one counter
     * changed without the other.
     */
    public static synchronized boolean isApplicationForeground() {
        return sStartedActivityCount + sRecreatingActivityCount > 0;
    }

    /**
     * Example of a recreating activity. Started is 1; on stop with isRecreating, started becomes 0
     * and recreating becomes 1, so the sum stays 1. On the new instance's start, started becomes 1
     * and recreating becomes 0. The sum never reaches 0, so neither background nor foreground is
     * reported.
     */
    private static void onForegroundActivityChange(Activity activity, boolean toForeground) {
        boolean wasForeground;
        boolean foreground;
        synchronized (ActivityMonitor.class) {
            wasForeground = isApplicationForeground();
            if (toForeground) {
                sStartedActivityCount++;
                if (sRecreatingActivityCount > 0) {
                    sRecreatingActivityCount--;
                }
            } else {
                sStartedActivityCount--;
                // A recreating activity keeps the application counted as foreground
                if (activity instanceof BaseActivity && ((BaseActivity) activity).isRecreating()) {
                    sRecreatingActivityCount++;
                }
            }
            foreground = isApplicationForeground();
        }

        // Only a real change of state is reported. The application is called outside the lock, so
        // its handlers cannot block other lifecycle threads on it.
        if (wasForeground != foreground) {
            Log.i(TAG, "application foreground: " + foreground);
            Application application = AppGlobals.getContext();
            // Nothing is reported when the global context is some other Application type.
            if (application instanceof MarketApp) {
                if (foreground) {
                    ((MarketApp) application).onApplicationForground(activity);
                } else {
                    ((MarketApp) application).onApplicationBackground(activity);
                }
            }
        }
    }

    /**
     * Even null is wrapped, so after the first call the field holds a reference to null rather
     * than null. The getters handle both forms.
     */
    private static void setForegroundActivity(Activity sForegroundActivity) {
        ActivityMonitor.sForegroundActivityRef = new WeakReference<>(sForegroundActivity);
    }

    private static void setResumedActivity(Activity sResumedActivity) {
        ActivityMonitor.sResumedActivityRef = new WeakReference<>(sResumedActivity);
    }

    /**
     * Held weakly: the caller must keep its own strong reference, or the callback is silently
     * dropped once collected. Registering the same callback twice makes it receive every event
     * twice.
     */
    public static void registerCallback(Application.ActivityLifecycleCallbacks cb) {
        sCallbacks.add(new WeakReference<>(cb));
    }

    public static void unregisterCallback(Application.ActivityLifecycleCallbacks cb) {
        Algorithms.removeWeakReference(sCallbacks, cb);
    }


    /**
     * Values passed to onStateChanged: ACTIVE when the first activity starts, INACTIVE when the
     * last started one stops.
     */
    public interface AppStateListener {
        int ACTIVE = 1;
        int INACTIVE = 0;

        void onStateChanged(int state);
    }
}
