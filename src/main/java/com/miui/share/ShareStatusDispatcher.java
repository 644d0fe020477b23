package com.miui.share;

import java.lang.ref.WeakReference;

/**
 * Forwards share status changes to one ShareCallback held through a WeakReference, so the
 * dispatcher does not keep the listener alive. When no listener is set, or it has been collected,
 * the update is dropped.
 */
public class ShareStatusDispatcher {
    private static WeakReference<ShareCallback> listenerRef;

    public static void dispatchStatus(int position, int status) {
        WeakReference<ShareCallback> weakReference = listenerRef;
        if (weakReference != null && weakReference.get() != null) {
            listenerRef.get().onStatusChanged(position, status);
        }
    }
}
