/*
 * Counts started activities to keep the shared isBackground flag, which DnsConfigManager.refresh
 * reads before polling. Returning to the foreground asks the manager for a refresh unless one is
 * already queued. Going to the background drops queued polls unless the config allows background
 * updates.
 */
package app.dns;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    public static boolean isBackground;

    public int startedCount = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++this.startedCount;
        // Only a 0-to-1 transition counts. isBackground starts false, so the first activity
        // started at launch triggers nothing here.
        boolean toForeground = (this.startedCount == 1) && isBackground;
        if (toForeground) {
            isBackground = false;
            DnsConfigManager.Holder.INSTANCE.refreshIfDue();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        --this.startedCount;
        // The !isBackground check makes this block run once per move to the background.
        if (this.startedCount <= 0 && !isBackground) {
            isBackground = true;
            DnsConfigManager manager = DnsConfigManager.Holder.INSTANCE;
            // Stop polling in the background unless background updates are allowed
            if (isBackground && !manager.config.config.isBackgroundUpdate()) {
                manager.handler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
