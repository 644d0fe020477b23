/*
 * Singleton that implements ControlListener by forwarding each call to every registered listener
 * in registration order. The copy-on-write list lets a listener unregister during dispatch without
 * a ConcurrentModificationException, because iteration runs over a snapshot.
 */
package com.belralin.playersdk.videoplayer.listener;

import com.xiaomi.appuniverse.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class ControlListenerDispatcher implements ControlListener {

    private static final String tag = "c";

    private static final ControlListenerDispatcher instance = new ControlListenerDispatcher();

    private CopyOnWriteArrayList<ControlListener> listeners = new CopyOnWriteArrayList<>();

    private ControlListenerDispatcher() {

    }

    public static ControlListenerDispatcher getInstance() {
        return instance;
    }

    /**
     * Nulls are ignored but duplicates are not, so a listener registered twice gets each event
     * twice.
     */
    public void register(ControlListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void unregister(ControlListener listener) {
        if (listeners.contains(listener)) {
            // remove drops one occurrence only, so a listener registered twice needs two
            // unregister calls.
            listeners.remove(listener);
            Log.d(tag, "unRegister: " + listener);
        }
    }

    @Override
    public void onBackClick(final boolean isLandScape, final long totalTime) {
        for (ControlListener listener : listeners) {
            listener.onBackClick(isLandScape, totalTime);
        }
    }

    @Override
    public void onChangeScreenClick() {
        for (ControlListener listener : listeners) {
            listener.onChangeScreenClick();
        }
    }

}
