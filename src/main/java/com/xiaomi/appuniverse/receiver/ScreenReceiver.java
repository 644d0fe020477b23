/*
 * Tracks whether the screen is on and passes screen and unlock broadcasts on to the update,
 * download, install and video components and to registered listeners. A single, lazily created
 * instance registers itself for SCREEN_OFF, SCREEN_ON and USER_PRESENT the first time the state is
 * queried or registerIfNeeded is called. The on/off state is cached in mScreenState, and each
 * broadcast clears it so the next query re-reads PowerManager. Broadcast handling runs in a task
 * posted through ThreadUtils.runInAsyncTask and only in the main process, so listeners are called
 * from that task rather than from the thread that delivered the intent.
 */
package com.xiaomi.appuniverse.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.InstallManager;
import com.xiaomi.appuniverse.business_core.subscribe.AutoDownloadScheduler;
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateManager;
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateScheduler;
import com.xiaomi.appuniverse.business_core.update.auto.CheckUpdateService;
import com.xiaomi.appuniverse.business_core.update.self.SelfUpdateService;
import com.xiaomi.appuniverse.common.component.focus_video.CmsVideoManager;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ProcessUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ScreenReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenReceiver";
    /**
     * Created on the first getInstance call and then reused by every static accessor.
     */
    private static ScreenReceiver sInstance;
    /**
     * Copy-on-write set: adding the same listener twice keeps one entry, and the notify loops walk
     * a snapshot, so a listener may add or remove listeners while it is being called.
     */
    private Set<ScreenListener> mScreenListeners = new CopyOnWriteArraySet<>();
    /**
     * Wall-clock milliseconds of the last SCREEN_OFF handled in the main process, reset to 0 on
     * SCREEN_ON, and also 0 before any screen event.
     */
    private long mLockScreenTime = 0L;
    /**
     * Volatile so that the unlocked first check in registerIfNeeded sees a registration made on
     * another thread.
     */
    private volatile boolean mRegisterd;

    public interface ScreenListener {

         void onScreenOff();

         void onScreenOn();
    }

    /**
     * Cached screen state, where null means unknown and makes the next query read PowerManager.
     */
    private volatile Boolean mScreenState;

    public static ScreenReceiver getInstance() {
        if (sInstance == null) {
            sInstance = new ScreenReceiver();
        }
        return sInstance;
    }

    public static long getLockScreenTime() {
        return getInstance().mLockScreenTime;
    }

    /**
     * Registration comes first because only a received broadcast clears the cache; without it a
     * cached value would never be refreshed.
     */
    private boolean getScreenState() {
        registerIfNeeded();
        Boolean screenOn = mScreenState;
        if (screenOn == null) {
            screenOn = ((PowerManager) AppGlobals.getSystemService("power")).isScreenOn();
        }
        mScreenState = screenOn;
        return screenOn.booleanValue();
    }

    public void addScreenListener(ScreenListener listener) {
        if (listener != null) {
            mScreenListeners.add(listener);
        }
    }

    public boolean isScreenOff() {
        return !getScreenState();
    }

    public boolean isScreenOn() {
        return getScreenState();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Cleared synchronously, before the async work is posted, so a query made while the
        // handler is pending reads PowerManager instead of the old value.
        mScreenState = null;
        ThreadUtils.runInAsyncTask(() -> {
            // In other processes the broadcast has no effect beyond clearing the cache above.
            if (!ProcessUtils.isInProcess(ProcessUtils.Processes.MAIN)) {
                return;
            }
            Log.w(TAG, intent.toString());
            if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                if (MarketUtils.DEBUG) {
                    Log.i(TAG, "Screen is off!");
                }
                mLockScreenTime = System.currentTimeMillis();
                SelfUpdateService.tryStartSelfUpdate("screen_off");
                AutoUpdateScheduler.onScreenOff();
                AutoDownloadScheduler.onScreenOff();
                InstallManager.getManager().handleScreenOff();
                DownloadInstallManager.getManager().handleScreenOff();
                CmsVideoManager.INSTANCE.onScreenOff();
                // Registered listeners are notified last, after every built-in component has
                // handled screen-off.
                ScreenReceiver.this.onScreenOff();
            } else if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                if (MarketUtils.DEBUG) {
                    Log.i(TAG, "Screen is on!");
                }
                // Zero tells getLockScreenTime callers that the screen is not currently locked.
                mLockScreenTime = 0;
                InstallManager.getManager().handleScreenOn();
                DownloadInstallManager.getManager().handleScreenOn();
                AutoUpdateScheduler.onScreenOn();
                AutoDownloadScheduler.onScreenOn();
                AutoUpdateManager.getManager().pauseByUnlockScreen();
                CmsVideoManager.INSTANCE.onScreenOn();
                // Listeners again come after the built-in components, as on screen-off.
                ScreenReceiver.this.onScreenOn();
            } else if ("android.intent.action.USER_PRESENT".equals(intent.getAction())) {
                if (MarketUtils.DEBUG) {
                    Log.i(TAG, "Screen is user present!");
                }
                // USER_PRESENT only reaches CheckUpdateService, and listeners get no callback for
                // it.
                CheckUpdateService.onUserPresent();
            }
        });
    }

    public void onScreenOff() {
        if (mScreenListeners.size() > 0) {
            for (ScreenListener listener : mScreenListeners) {
                listener.onScreenOff();
            }
        }
    }

    public void onScreenOn() {
        if (mScreenListeners.size() > 0) {
            for (ScreenListener listener : mScreenListeners) {
                listener.onScreenOn();
            }
        }
    }

    public void registerIfNeeded() {
        // Double-checked: the volatile flag skips the lock once registered, and the recheck under
        // the lock stops two threads from both registering.
        if (!mRegisterd) {
            synchronized (this) {
                if (!mRegisterd) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.intent.action.SCREEN_OFF");
                    filter.addAction("android.intent.action.SCREEN_ON");
                    filter.addAction("android.intent.action.USER_PRESENT");
                    // Registered on the application context from AppGlobals, not on any caller's
                    // context.
                    AppGlobals.getContext().registerReceiver(this, filter);
                    mRegisterd = true;
                }
            }
        }
    }

    /**
     * Null is ignored, and removing a listener that was never added changes nothing.
     */
    public void removeScreenListener(ScreenListener listener) {
        if (listener != null) {
            mScreenListeners.remove(listener);
        }
    }
}
