// Stand-in for the KCG download engine SDK (obfuscated i.i.a.* in the callers): starts and stops the engine
// through KsService. The engine is a native library that is not on this device, so it never runs: start reports
// an error to the listener and isRunning() stays false.
package com.ksyun.pp.kcg;

import android.content.Context;

import com.ksyun.pp.service.KsService;

public class KcgService {
    /** Error reported when the engine could not be started. */
    public static final int ERROR_START_FAILED = -1;

    private static KcgService sInstance;

    private KsService mKsService;
    private KcgStatusListener mListener;
    private volatile boolean mRunning;

    public static synchronized KcgService getInstance() {
        if (sInstance == null) {
            sInstance = new KcgService();
        }
        return sInstance;
    }

    /** Drops the instance, so the next getInstance() starts afresh. */
    public static synchronized void release() {
        sInstance = null;
    }

    public void init(Context context, KcgConfig config) {
        mKsService = new KsService(context.getApplicationContext(), config.toParams(), null);
        mRunning = mKsService.startService();
        if (!mRunning && mListener != null) {
            mListener.onError(ERROR_START_FAILED, "kcg engine could not start");
        }
    }

    public void setStatusListener(KcgStatusListener listener) {
        mListener = listener;
    }

    public void stop() {
        mRunning = false;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /** The engine's version: "", as there is no engine library to report one. */
    public String getVersion() {
        return "";
    }
}
