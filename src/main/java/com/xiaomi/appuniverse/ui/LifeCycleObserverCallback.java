package com.xiaomi.appuniverse.ui;

/**
 * Told about the lifecycle of the page it was added to (UIContext.addLifeCycleCallback); every
 * event is optional.
 */
public interface LifeCycleObserverCallback {

    default void onCreate() {
        LifeCycleObserverCallbackDefaults.onCreate(this);
    }

    default void onStart() {
        LifeCycleObserverCallbackDefaults.onStart(this);
    }

    default void onResume() {
        LifeCycleObserverCallbackDefaults.onResume(this);
    }

    default void onPause() {
        LifeCycleObserverCallbackDefaults.onPause(this);
    }

    default void onStop() {
        LifeCycleObserverCallbackDefaults.onStop(this);
    }

    default void onDestroy() {
        LifeCycleObserverCallbackDefaults.onDestroy(this);
    }
}
