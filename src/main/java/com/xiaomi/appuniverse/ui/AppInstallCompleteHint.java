/*
 * Shows a brief overlay hint over the current screen after an app installed from the store
 * finishes installing, and tapping it opens that app. handlePackageInstalled schedules a
 * NotififyTask on the main thread after a delay. The task checks the daily cap, the cancel set and
 * the resumed activity, then calls showNotification. showNotification adds the view to the
 * activity's WindowManager, tracks an exposure event and sets up three ways to close: a timer,
 * view detach, and destruction of an activity of the same class. The static sIsShown flag allows
 * one hint at a time, and dismiss resets the fields that hold the current view, window manager and
 * callback.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat;
import com.xiaomi.appuniverse.common.image.LocalAppInfoIconLoader;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.service.AppActiveStatService;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DeviceUtils;
import com.xiaomi.appuniverse.util.Features;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.ViewUtils;

import java.util.HashMap;
import java.util.Set;

public class AppInstallCompleteHint {
    /**
     * Wait in milliseconds between the install event and the attempt to show the hint (10 s).
     */
    private static final long DELAY_TIME = 10000;
    /**
     * Time in milliseconds before the shown hint is closed by the timer (5 s).
     */
    private static final long DURATION = 5000;

    /**
     * Preference key holding the time the last hint was shown; runSafely uses it to reset the
     * counter.
     */
    private static final String KEY_LAST_APP_INSTALL_NOTIFY_TIME = "last_app_install_notify_time";

    /**
     * Set at the start of showNotification and cleared only by dismiss; every entry point checks
     * it so a second overlay is never added.
     */
    private static volatile boolean sIsShown;

    private static final AppInstallCompleteHint sInstance = new AppInstallCompleteHint();
    /**
     * Packages whose pending hint must be dropped; it is a copy-on-write set, so adds and removes
     * from different threads need no locking.
     */
    private Set<String> mCanceledPkgList = CollectionUtils.newCopyOnWriteArraySet();
    private View mCurrentView;
    private WindowManager mCurrentWindowManager;
    private Application.ActivityLifecycleCallbacks mCurrentCallback;
    /**
     * Number of hints shown since the last reset; it is kept in memory and compared against the
     * configured maximum.
     */
    private int mNotifyCounter;

    /**
     * Removes the view only while it is still attached, because the timer, the detach listener and
     * the lifecycle callback can each call this after the view is gone.
     */
    private void dismiss() {
        if (sIsShown && mCurrentWindowManager != null && mCurrentView != null
                && mCurrentView.getParent() != null) {
            mCurrentWindowManager.removeViewImmediate(mCurrentView);
        }
        ActivityMonitor.unregisterCallback(mCurrentCallback);
        mCurrentCallback = null;
        mCurrentView = null;
        mCurrentWindowManager = null;
        sIsShown = false;
    }

    public static AppInstallCompleteHint getInstance() {
        return sInstance;
    }

    /**
     * Starts from the page parameters and adds the package and fixed "toast" item fields; item_id
     * and category are added only when the app info lookup succeeds. With categories ["Games"],
     * both category and subcategory become "Games".
     */
    private HashMap<String, Object> getOneTrackParams(Context context, String packageName) {
        HashMap<String, Object> params = OneTrackAnalyticUtils.getPageParams(context);

        AppInfo appInfo = AppInfo.getByPackageName(packageName, false);
        params.put("package_name", packageName);
        params.put("item_type", "toast");
        params.put("item_name", "toast");

        if (appInfo != null) {
            params.put("item_id", appInfo.appId);

            if (!appInfo.categoryNames.isEmpty()) {
                params.put("category", appInfo.categoryNames.get(0));
                if (appInfo.categoryNames.size() > 1) {
                    params.put("subcategory", appInfo.categoryNames.get(1));
                } else {
                    params.put("subcategory", appInfo.categoryNames.get(0));
                }
            }
        }

        return params;
    }

    private View initView(Context context, String packageName) {
        // Inflated with no parent because its layout comes from the WindowManager params in
        // showNotification.
        View view = LayoutInflater.from(context).inflate(R.layout.app_install_notify, null);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Any removal of the view from its window, including one caused by the activity
                // window going away, resets the shared state.
                dismiss();
            }
        });
        TextView message = (TextView) ViewUtils.getViewById(view, R.id.message);
        // Opaque light gray, given as ARGB.
        message.setTextColor(0xffececec);
        // The string resource is parsed as HTML so that any markup in it renders as styled text.
        message.setText(Html.fromHtml(AppGlobals.getContext().getString(R.string.app_install_complete_notification)));

        ImageView icon = (ImageView) ViewUtils.getViewById(view, R.id.icon);
        icon.setImageDrawable(LocalAppInfoIconLoader.getInstance().getApplicationDrawable(packageName));
        return view;
    }

    /**
     * The context must be an Activity because it is cast for its WindowManager. sIsShown is set
     * before any view work, so a call that comes in during setup returns early.
     */
    private void showNotification(Context context, String packageName, Intent launchIntent) {
        if (sIsShown) {
            return;
        }
        sIsShown = true;

        View view = initView(context, packageName);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        mCurrentWindowManager = ((Activity) context).getWindowManager();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.gravity = Gravity.BOTTOM;
        // Offset from the bottom edge: the margin dimension plus the navigation bar height, so the
        // hint sits above the navigation bar.
        lp.y = context.getResources().getDimensionPixelSize(R.dimen.app_install_complete_hint_margin)
                + DeviceUtils.getNavigationBarHeight();

        lp.windowAnimations = R.style.AppInstallNotificationWindowAnimation;

        // Not focusable, so the activity underneath keeps key input; the screen stays on while the
        // hint shows.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        mCurrentView = view;
        mCurrentWindowManager.addView(view, lp);
        mCurrentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(context instanceof Activity)) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // The launch is recorded with its source tag before the app is started.
                AppActiveStatService.recordAppLaunch(packageName,
                        new RefInfo("installCompleteHint", -1));
                context.startActivity(launchIntent);
                trackClickEvent(context, packageName);
            }
        });

        // Timed close after DURATION; dismiss tolerates being called when the hint is already
        // closed.
        MarketApp.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, DURATION);

        mCurrentCallback = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                // Matches on the activity class, not the instance.
                if (activity != null && activity.getClass() == context.getClass()) {
                    dismiss();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }
        };
        ActivityMonitor.registerCallback(mCurrentCallback);
        trackExposeEvent(context, packageName);
    }

    private void trackClickEvent(Context context, String packageName) {
        OneTrackAnalyticUtils.trackEvent("click",
                getOneTrackParams(context, packageName));
    }

    private void trackExposeEvent(Context context, String packageName) {
        OneTrackAnalyticUtils.trackEvent("expose",
                getOneTrackParams(context, packageName));
    }

    /**
     * Marks the package so a pending task skips it. It also closes whatever hint is currently
     * shown, whichever package that hint belongs to.
     */
    public void cancelNotification(String packageName) {
        mCanceledPkgList.add(packageName);
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (sIsShown) {
                    dismiss();
                }
            }
        });

    }

    /**
     * Proceeds only when the feature is enabled and the package was installed through the store.
     */
    public void handlePackageInstalled(String packageName) {
        if (!Features.get().isAppInstallNotifySupported() || !PackageManagerCompat
                .isInstallFromMarket(packageName)) {
            return;
        }

        // Clears any earlier cancel mark, so an old cancellation does not suppress the hint for
        // this new install.
        if (mCanceledPkgList.contains(packageName)) {
            mCanceledPkgList.remove(packageName);
        }
        MarketApp.runOnMainThreadDelayed(new NotififyTask(packageName), DELAY_TIME);
    }

    private class NotififyTask implements Runnable {
        public String packageName;

        public NotififyTask(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void run() {
            // Exceptions are caught and printed, so a failure in the checks or in view setup does
            // not crash the main thread.
            try {
                runSafely();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void runSafely() {
            if (sIsShown) {
                return;
            }

            // 86400000 ms is 24 hours, measured from the last shown hint rather than a calendar
            // day. For example, a last hint at T and a check at T+25h resets the counter to 0.
            if (System.currentTimeMillis() - PrefUtils.getLong(KEY_LAST_APP_INSTALL_NOTIFY_TIME)
                    > 86400000L) {
                mNotifyCounter = 0;//day reset
            }
            // Cap from client config; with a maximum of 3 and a counter of 3, nothing is shown.
            if (mNotifyCounter >= ClientConfig.get().maxAppInstallNotifyCount) {
                return;
            }

            // The cancel mark is consumed here, so it suppresses one pending task only.
            if (mCanceledPkgList.contains(packageName)) {
                mCanceledPkgList.remove(packageName);
                return;
            }

            // Shows only over a resumed activity that implements IActivity, opts in and currently
            // has window focus.
            Activity activity = ActivityMonitor.getResumedActivity();
            if (!(activity instanceof IActivity)) {
                return;
            }
            IActivity iAcitivity = (IActivity) activity;
            boolean canShow = iAcitivity.needShowAppInstallNofication() && activity.hasWindowFocus();

            Intent launchIntent = LocalAppManager.getManager().getLaunchIntent(packageName);
            // Without a launch intent there is nothing to open, so the hint is skipped.
            canShow &= (launchIntent != null);
            if (canShow) {
                // The counter and timestamp are updated before showing, so the cap counts this
                // hint.
                mNotifyCounter++;
                PrefUtils.setLong(KEY_LAST_APP_INSTALL_NOTIFY_TIME,
                        System.currentTimeMillis());
                showNotification(activity, packageName, launchIntent);
            }
        }
    }
}
