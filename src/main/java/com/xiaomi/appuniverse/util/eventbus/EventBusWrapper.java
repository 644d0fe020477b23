package com.xiaomi.appuniverse.util.eventbus;

import com.xiaomi.appuniverse.EventBusIndex;
import com.xiaomi.appuniverse.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's one way to the default EventBus. It remembers who registered through it, so that
 * unregisterAll can release every subscriber when the main screen goes away, and a second register
 * or an unregister of an unknown object is a no-op instead of an EventBus error.
 */
public class EventBusWrapper {
    private static final String TAG = "EventBusWrapper";

    private static final Set<Object> sSubscribers = new LinkedHashSet<>();

    private static volatile EventBus sEventBus;

    /**
     * The app's bus, built once with the generated subscriber index so that registering needs no
     * reflection over the subscriber classes.
     */
    public static EventBus getDefault() {
        if (sEventBus == null) {
            synchronized (EventBusWrapper.class) {
                if (sEventBus == null) {
                    sEventBus = EventBus.builder().addIndex(new EventBusIndex()).build();
                }
            }
        }
        return sEventBus;
    }

    /**
     * A subscriber class without any @Subscribe method is logged and left unregistered.
     */
    public static void register(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        EventBus bus = getDefault();
        synchronized (sSubscribers) {
            if (bus.isRegistered(subscriber)) {
                return;
            }
            try {
                bus.register(subscriber);
                sSubscribers.add(subscriber);
            } catch (EventBusException e) {
                Log.e(TAG, "register " + subscriber.getClass().getName() + " failed: " + e.getMessage());
            }
        }
    }

    public static void unregister(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        EventBus bus = getDefault();
        synchronized (sSubscribers) {
            sSubscribers.remove(subscriber);
            if (bus.isRegistered(subscriber)) {
                bus.unregister(subscriber);
            }
        }
    }

    public static void unregisterAll() {
        List<Object> subscribers;
        synchronized (sSubscribers) {
            subscribers = new ArrayList<>(sSubscribers);
        }
        for (Object subscriber : subscribers) {
            unregister(subscriber);
        }
    }

    public static void post(Object event) {
        if (event == null) {
            return;
        }
        getDefault().post(event);
    }

    public static boolean removeStickyEvent(Object event) {
        return getDefault().removeStickyEvent(event);
    }
}
