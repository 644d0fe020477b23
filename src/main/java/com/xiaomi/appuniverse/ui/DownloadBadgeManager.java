/*
 * Keeps a static set of weakly referenced badge observers. notifyObservers calls each live
 * observer and then clears the whole set, so an observer must add itself again to hear the next
 * notification. WeakReference compares by identity, so adding the same observer twice stores two
 * entries, and it is called twice.
 */
package com.xiaomi.appuniverse.ui;

import com.xiaomi.appuniverse.util.Algorithms;
import com.xiaomi.appuniverse.util.CollectionUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

public class DownloadBadgeManager {
    private static CopyOnWriteArraySet<WeakReference<DownloadBadgeObserver>> observers
            = CollectionUtils.newCopyOnWriteArraySet();

    public interface DownloadBadgeObserver {
        void updateDownloadBadge();
    }

    public static void addObserver(DownloadBadgeObserver observer) {
        observers.add(new WeakReference<>(observer));
    }

    public static void notifyObservers() {
        for (WeakReference<DownloadBadgeObserver> observerRef : observers) {
            if (observerRef != null && observerRef.get() != null) {
                observerRef.get().updateDownloadBadge();
            }
        }
        observers.clear();
    }

    public static void removeObserver(DownloadBadgeObserver observer) {
        Algorithms.removeWeakReference(observers,observer);
    }
}
