/*
 * Handler that holds its target only through a weak reference, so pending messages do not keep it
 * alive. handleMessage passes each message to onMessage only while the target still exists and
 * drops messages once it has been collected.
 */
package com.belralin.playersdk.videoplayer.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceHandler<T> extends Handler {

    private final WeakReference<T> ref;

    public WeakReferenceHandler(final T referent) {
        ref = new WeakReference<>(referent);
    }

    @Override
    public void handleMessage(final Message message) {
        super.handleMessage(message);
        final T referent = ref.get();
        if (referent != null) {
            onMessage(message, referent);
        }
    }

    protected void onMessage(final Message message, final T referent) {
    }
}
