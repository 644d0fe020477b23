/*
 * Supplies empty static bodies for each LifeCycleObserverCallback lifecycle hook, so an
 * implementer can delegate any hook it does not need and nothing happens.
 */
package com.xiaomi.appuniverse.ui;

public final class LifeCycleObserverCallbackDefaults {

    public static void onCreate(LifeCycleObserverCallback self) {
    }

    public static void onDestroy(LifeCycleObserverCallback self) {
    }

    public static void onPause(LifeCycleObserverCallback self) {
    }

    public static void onResume(LifeCycleObserverCallback self) {
    }

    public static void onStart(LifeCycleObserverCallback self) {
    }

    public static void onStop(LifeCycleObserverCallback self) {
    }
}
