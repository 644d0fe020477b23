// Stand-in for the system ad service's splash SDK (com.miui.msa.api). No ads here: every request ends at once in
// onAdError on the main thread, so the app's splash closes without an ad.
package com.miui.msa.api;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.miui.systemAdSolution.splashAd.IAdListener;

public class SystemSplashAd {

    public static void requestAd(Context context, final IAdListener listener, SplashSdkConfig config) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onAdError();
                } catch (RemoteException e) {
                    // the listener is local; nothing to report to
                }
            }
        });
    }

    public static void cancelRequestAd(Context context) {
    }

    /** Where the splash should shrink to; there is no splash window to animate. */
    public static void setTransitionAnimation(Context context, Rect rect) {
    }
}
