/*
 * Relays the Android lifecycle events of whatever owner this observer is registered on to a list
 * of callbacks, in registration order. The list is created on the first add and is copy-on-write,
 * so a callback can add or remove callbacks while an event is being sent without breaking the
 * loop. Adding a callback that is already present moves it to the end instead of duplicating it.
 * On destroy, every callback is notified and the list is then emptied, so callbacks must be added
 * again if the observer is reused after that.
 */
package com.xiaomi.appuniverse.ui;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseLifeCycleObserver implements LifecycleObserver {
    private List<LifeCycleObserverCallback> lifeCycleCallbackList;

    public void addLifeCycleCallback(LifeCycleObserverCallback lifeCycleCallback) {
        if (lifeCycleCallbackList == null) {
            lifeCycleCallbackList = new CopyOnWriteArrayList<>();
        }
        // Removing first keeps at most one equal entry, and re-adding puts it last, so it is
        // called after every callback registered before this call.
        lifeCycleCallbackList.remove(lifeCycleCallback);
        lifeCycleCallbackList.add(lifeCycleCallback);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        // Unlike the other handlers, this skips the isEmpty check, but iterating an empty list
        // does nothing, so the result is the same.
        if (lifeCycleCallbackList != null) {
            for (LifeCycleObserverCallback observer : lifeCycleCallbackList) {
                observer.onCreate();
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        if (lifeCycleCallbackList != null && !lifeCycleCallbackList.isEmpty()) {
            for (LifeCycleObserverCallback observer : lifeCycleCallbackList) {
                observer.onDestroy();
            }
            // Clearing after the loop means every callback gets onDestroy before the references
            // are dropped, and none are kept past destroy.
            lifeCycleCallbackList.clear();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        if (lifeCycleCallbackList != null && !lifeCycleCallbackList.isEmpty()) {
            for (LifeCycleObserverCallback observer : lifeCycleCallbackList) {
                observer.onPause();
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        if (lifeCycleCallbackList != null && !lifeCycleCallbackList.isEmpty()) {
            for (LifeCycleObserverCallback observer : lifeCycleCallbackList) {
                observer.onResume();
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        if (lifeCycleCallbackList != null && !lifeCycleCallbackList.isEmpty()) {
            for (LifeCycleObserverCallback observer : lifeCycleCallbackList) {
                observer.onStart();
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        if (lifeCycleCallbackList != null && !lifeCycleCallbackList.isEmpty()) {
            for (LifeCycleObserverCallback observer : lifeCycleCallbackList) {
                observer.onStop();
            }
        }
    }

    /**
     * Does nothing if no callback was ever added, since the list does not exist yet.
     */
    public void removeLifeCycleCallback(LifeCycleObserverCallback lifeCycleCallback) {
        if (lifeCycleCallbackList != null) {
            lifeCycleCallbackList.remove(lifeCycleCallback);
        }
    }
}
