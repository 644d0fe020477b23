/*
 * Shows one floating mini-card at a time as an overlay window through the system WindowManager,
 * sliding it in from the top or bottom edge and closing it by timer, by request or when a new card
 * replaces it. showFloatCard picks the card layout from the intent, dismisses the previous card,
 * and then either shows the new one at once through doShow or, for an app-update card, waits until
 * the app's status calls for it. doShow builds the window parameters for the current orientation,
 * adds the view, and schedules closeTimer from the per-caller display-time configuration. The
 * process-wide singleton keeps the current layout, position, app info, update-card data and
 * display time, which the timer, the AppInfo listener and the dismiss paths all read.
 */
package com.xiaomi.appuniverse.ui.floatminicard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.update.external.AppUpdateFloatCardData;
import com.xiaomi.appuniverse.business_core.update.external.AppUpdateFloatCardLayout;
import com.xiaomi.appuniverse.business_core.update.external.AppUpdateMarketManager;
import com.xiaomi.appuniverse.business_ui.directmail.DirectMailUtil;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.data.DownloadAuthManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.BroadcastSender;
import com.xiaomi.appuniverse.model.FloatCardConfig;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FloatWindowManager {

    private static final String TAG = "FloatWindowManager";

    private Context mContext;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private FrameLayout mLayout;
    private WeakReference<WindowDismissListener> mListener;
    /**
     * Edge the card is placed at: -1 puts it at the bottom and any other value puts it at the top.
     * showFloatCard sets it from the "overlayPosition" extra, which defaults to 1.
     */
    private int mPosition = 1;
    private AppInfo mAppInfo;
    private AppUpdateFloatCardData mAppUpdateFloatCardData;
    /**
     * Bound to the looper of the thread that first creates the singleton; closeTimer and the
     * deferred layout calls run on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Delay in milliseconds used both to schedule closeTimer and to postpone it again while the
     * card is dragged away from its resting place.
     */
    private int mDisplayTime = 0;
    private final Runnable closeTimer = new Runnable() {
        @Override
        public void run() {
            if(mLayout != null) {
                ViewGroup rootView = mLayout.findViewById(R.id.floatCardRootView);
                // showWithAnimation always brings the root view back to zero translation, so any
                // offset here means the user is holding or has moved the card. In that case
                // closing is postponed by another full display time instead of closing under the
                // finger.
                if(rootView.getTranslationX() != 0 || rootView.getTranslationY() != 0){
                    //if view is dragged, then delay time
                    mHandler.postDelayed(this, mDisplayTime);
                    return;
                 }
            }
            // If the layout is already gone, doFinish sees no window and returns, so a stale timer
            // does nothing.
            doFinish(true);
        }
    };

    public interface WindowDismissListener {
        void onWindowDismissed();
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile FloatWindowManager sInstance;

    private FloatWindowManager(Context context) {
        try {
            mContext = context;
            mWindowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);

            if(mLayoutParams == null){
                mLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

            }
        }catch(VerifyError er){
            er.printStackTrace();
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void setLayout(FrameLayout layout) {
        mLayout = layout;
    }

    public void setListener(WindowDismissListener listener) {
        // Held weakly, so the manager does not keep the listener's owner alive; a collected
        // listener is simply not called.
        mListener = new WeakReference<>(listener);
    }

    public void setLayoutParams(WindowManager.LayoutParams layoutParams) {
        mLayoutParams = layoutParams;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public FrameLayout getLayout() {
        return mLayout;
    }

    /**
     * Leaf views come back as a one-element list. For a group, the group itself is added ahead of
     * each child's subtree, so a group with two leaf children yields [group, child1, group,
     * child2].
     */
    public ArrayList<View> getAllChildren(View view) {
        if (!(view instanceof ViewGroup)) {
            ArrayList<View> single = new ArrayList<>();
            single.add(view);
            return single;
        }
        ArrayList<View> result = new ArrayList<>();
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            ArrayList<View> childViews = new ArrayList<>();
            childViews.add(view);
            childViews.addAll(getAllChildren(child));
            result.addAll(childViews);
        }
        return result;
    }

    private boolean isAppUpdateFloatCardIntent(Intent intent) {
        return AppUpdateMarketManager.Companion.getInstance().isFloatCardIntent(intent);
    }

    private boolean tryInitAppUpdateFloatCardData(Intent intent) {
        mAppUpdateFloatCardData = AppUpdateMarketManager.Companion.getInstance().getFloatCardData(intent);
        return mAppUpdateFloatCardData != null;
    }

    private boolean isAppUpdateFloatCard() {
        return mAppUpdateFloatCardData != null;
    }

    private void releaseAppUpdateFloatCard() {
        // Cleared first, so the AppInfo listener's null check ignores any status update that is
        // still in flight.
        mAppUpdateFloatCardData = null;
        if (mAppInfo != null) {
            mAppInfo.removeUpdateListener(mAppUpdateAppInfoListener);
        }
        if (mLayout instanceof AppUpdateFloatCardLayout) {
            AppUpdateFloatCardLayout layout = (AppUpdateFloatCardLayout) mLayout;
            // Release is posted to the main thread because the layout's views may only be touched
            // there.
            MarketApp.runOnMainThread(layout::release);
        }
    }

    private void tryToShowForAppUpdate() {
        if (mAppUpdateFloatCardData != null && mAppInfo != null) {
            // With both notification kinds off, nothing is shown, and the card stays created but
            // unattached.
            if (!mAppUpdateFloatCardData.isDownloadingNotificationEnable() && !mAppUpdateFloatCardData.isInstallingNotificationEnable()) {
                Log.i(TAG, "tryToShowForAppUpdate downloading and installing notification are not enable");
                return;
            }
            if (mAppInfo.getStatus() == AppInfo.AppStatus.STATUS_INSTALL_IMMEDIATELY) {
                if (mAppUpdateFloatCardData.isInstallingNotificationEnable()) {
                    showInstallImmediately();
                }
            } else {
                if (mAppUpdateFloatCardData.isDownloadingNotificationEnable()) {
                    showNormal();
                } else if (mAppUpdateFloatCardData.isInstallingNotificationEnable()) {
                    mAppInfo.addUpdateListener(mAppUpdateAppInfoListener, false);
                }
            }
        }
    }

    private final AppInfo.AppInfoUpdateListener mAppUpdateAppInfoListener = new AppInfo.AppInfoUpdateListener() {
        @Override
        public void onStatusUpdate(AppInfo appInfo) {
            // After releaseAppUpdateFloatCard this data is null, so late callbacks for a finished
            // card are ignored.
            if (mAppUpdateFloatCardData != null && appInfo != null) {
                if (appInfo.getStatus() == AppInfo.AppStatus.STATUS_INSTALL_IMMEDIATELY) {
                    if (mAppUpdateFloatCardData.isInstallingNotificationEnable()) {
                        showInstallImmediately();
                    } else {
                        // The app reached install-immediately but install notices are disabled, so
                        // a download card still on screen is removed.
                        doDismiss();
                    }
                }
            }
        }

        @Override
        public void onContentUpdate(AppInfo appInfo) {}
    };

    private void showInstallImmediately() {
        if (mLayout instanceof AppUpdateFloatCardLayout) {
            AppUpdateFloatCardLayout layout = (AppUpdateFloatCardLayout) mLayout;
            // Guards against starting the install view twice when both the direct check and the
            // listener report the same status.
            if (layout.isInstallImmediatelyShowing()) {
                return;
            }
            Runnable task = () -> {
                if (isFloatWindowShow()) {
                    layout.startShowInstallImmediately();
                } else {
                    int orientation = AppGlobals.getResources().getConfiguration().orientation;
                    doShow(orientation);
                    // Posted rather than called directly, so the install view is set up only after
                    // the layout has been added to the window.
                    mHandler.post(layout::showInstallImmediately);
                }
                // doShow's own timer path returns early for update cards, so the update card's
                // duration is scheduled here.
                setDisplayTimeForAppUpdate();
            };
            MarketApp.runOnMainThread(task);
        }
    }

    private void showNormal() {
        if (mLayout instanceof AppUpdateFloatCardLayout) {
            AppUpdateFloatCardLayout layout = (AppUpdateFloatCardLayout) mLayout;
            Runnable task = () -> {
                int orientation = AppGlobals.getResources().getConfiguration().orientation;
                doShow(orientation);
                // Deferred until the view is attached. The listener is registered only after the
                // normal view is up, so a later switch to install-immediately can replace it.
                mHandler.post(() -> {
                    layout.showNormal();
                    if (mAppInfo != null) {
                        mAppInfo.addUpdateListener(mAppUpdateAppInfoListener, false);
                    }
                });
            };
            MarketApp.runOnMainThread(task);
        }
    }

    public static FloatWindowManager getInstance() {
        return getInstance(AppGlobals.getContext());
    }

    /**
     * The context of the first call wins; later calls return the same instance and ignore their
     * argument.
     */
    public static FloatWindowManager getInstance(Context context) {
        if(sInstance == null) {
            synchronized(FloatWindowManager.class) {
                if(sInstance == null) {
                    sInstance = new FloatWindowManager(context);
                }
            }
        }
        return sInstance;
    }

    private void setDisplayTime(RefInfo refInfo) {
        if (refInfo != null) {
            String callerPackage = refInfo.getExtraParam("callerPackage");
            // Passes whenFinish=false, so the regular display time applies, and update cards
            // return early there.
            removeFloatCardByDisplayTime(callerPackage, FloatCardConfig.get().getDisplayTime(), false);
        }
    }

    private void setDisplayTimeForAppUpdate() {
        if (mAppUpdateFloatCardData != null && !mAppUpdateFloatCardData.isPersistentShowing()) {
            // The card duration is read as seconds and cast to int before scaling, for example 5
            // becomes 5000 ms. Zero or less, or persistent showing, leaves no timer.
            mDisplayTime = (int) mAppUpdateFloatCardData.getFloatCardDuration() * 1000;
            if (mDisplayTime > 0) {
                mHandler.postDelayed(closeTimer, mDisplayTime);
            }
        }
    }

    public void onConfigurationChanged(final Configuration newConfig) {
        if(isFloatWindowShow()) {
            // A temporary dismiss keeps the layout and update data and does not notify the
            // listener, so the same card can be re-added with parameters for the new orientation.
            doDismiss(true);
            doShow(newConfig.orientation);
            if (isAppUpdateFloatCard()) {
                // displayWindow cleared closeTimer, so an update card's timer restarts with its
                // full duration; plain cards are rescheduled inside doShow.
                setDisplayTimeForAppUpdate();
            }
        }
    }

    private void initLayoutParams(int gravity, int orientation) {
        // Every card layout is expected to implement IFloatCardLayout; the cast depends on that.
        IFloatCardLayout layout = mLayout != null ? (IFloatCardLayout) mLayout : null;
        // Landscape uses a fixed 360 dp wide card centred horizontally, while portrait spans the
        // full screen width.
        int width = orientation == Configuration.ORIENTATION_LANDSCAPE ? ResourceUtils.dp2px(360) : WindowManager.LayoutParams.MATCH_PARENT;
        mLayoutParams = new WindowManager.LayoutParams(
                width,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Any value other than -1 anchors the card to the top, offset by the layout's top
        // position; -1 anchors it to the bottom.
        if (gravity != -1) {
            mLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            if (layout != null) {
                mLayoutParams.y = layout.getPositionOnTop();
            }
        } else {
            mLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            if (layout != null) {
                mLayoutParams.y = layout.getPositionOnBottom();
            }
        }
        // The window type is replaced after construction, so TYPE_SYSTEM_ERROR, not the type
        // passed to the constructor, is the one used.
        mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    }

    private void addViewToWindowManager() {

        if (mLayout == null) {
            ExceptionUtils.recordException("show_float_card_error", new IllegalArgumentException("view must not be null when add to a view"));
            return;
        }

        // Adding a view that is already attached is skipped, while focus and the slide-in
        // animation still run.
        if (!isFloatWindowShow()) {
            mWindowManager.addView(mLayout, mLayoutParams);
        }
        mLayout.requestFocus();
        showWithAnimation();
    }

    public void displayWindow() {
        // Cancels any close pending from an earlier card, so it cannot close the card being shown
        // now.
        mHandler.removeCallbacks(closeTimer);
        addViewToWindowManager();
        if (mLayout instanceof IFloatCardLayout) {
            ((IFloatCardLayout)mLayout).recordShowTime();
        }
    }

    public boolean isFloatWindowShow() {
        // A view added to the WindowManager has a parent until it is removed, so this tells
        // whether the card is on screen.
        return mLayout != null && mLayout.getParent() != null;
    }

    private void doShow(int orientation) {
        setLayout(mLayout);
        // The parameters must be rebuilt before displayWindow, because addView reads
        // mLayoutParams; mPosition serves as the gravity switch.
        initLayoutParams(mPosition, orientation);
        setLayoutParams(mLayoutParams);
        setPosition(mPosition);
        displayWindow();
        if (mLayout instanceof IFloatCardLayout) {
            IFloatCardLayout layout = (IFloatCardLayout) mLayout;
            setDisplayTime(layout.getRefInfo());
        }
    }

    public void showFloatCard(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            // A request for the package already on screen is ignored, and the running card and its
            // timer stay as they are.
            if (isFloatWindowShow() && TextUtils.equals(intent.getExtras().getString("packageName"), getPkgName())) {
                return;
            }
            AppUpdateFloatCardData appUpdateFloatCardData = null;
            if (isAppUpdateFloatCardIntent(intent)) {
                // If the update data cannot be read, the request is dropped before the current
                // card is touched.
                if (!tryInitAppUpdateFloatCardData(intent)) {
                    Log.i(TAG, "showFloatCard tryInitAppUpdateFloatCardData failed for intent : " + intent);
                    return;
                }
                appUpdateFloatCardData = mAppUpdateFloatCardData;
            }
            mPosition = intent.getExtras().getInt("overlayPosition", 1);
            // This full dismiss releases the old update card, clears mLayout and notifies the
            // listener before the new layout is built.
            doDismiss();
            if (mAppInfo != null) {
                // Stops the previous app's status updates from reaching the listener, which serves
                // only one app at a time.
                mAppInfo.removeUpdateListener(mAppUpdateAppInfoListener);
            }
            // The new card's update data, read above, or none for a plain card: dismissing an
            // update card on screen releases the data, and one waiting, not shown, keeps its own.
            mAppUpdateFloatCardData = appUpdateFloatCardData;
            mAppInfo = AppInfo.getByPackageName(intent.getStringExtra("packageName"));
            if (isAppUpdateFloatCard()) {
                mLayout = new AppUpdateFloatCardLayout(intent);
            } else if (DirectMailUtil.supportDirectMail(intent)) {
                mLayout = new FloatMiniCardLayoutV2(intent);
            } else {
                // The plain card is built with download-auth info tied to the app resolved from
                // the intent.
                DownloadAuthManager.DownloadAuthInfo info = new DownloadAuthManager.DownloadAuthInfo(mAppInfo, 3);
                mLayout = new FloatMiniCardLayout(intent, mPosition, info);
            }
            if (isAppUpdateFloatCard()) {
                tryToShowForAppUpdate();
            } else {
                int orientation = AppGlobals.getResources().getConfiguration().orientation;
                doShow(orientation);
            }
        }

    }

    /**
     * Fades out and slides away the current layout, then dismisses it.
     */
    private void finishWithAnimation() {
        try {
            if (mLayout == null) {
                return;
            }
            // Fades the whole layout over 250 ms. The window is removed only when the animation
            // ends, so it stays attached until then.
            ViewPropertyAnimator animate = mLayout.animate().setDuration(250).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mLayout != null) {
                        mLayout.setVisibility(View.GONE);
                    }
                    doDismiss();
                }
            });
            // Slides 300 px toward the edge the card came from: downward for a bottom card and
            // upward for a top card.
            if (mPosition == -1) {
                animate.translationY(300);
            } else {
                animate.translationY(-300);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the animation cannot be set up, the card is removed at once so it does not stay
            // on screen.
            doDismiss();
        }
    }


    public void doDismiss() {
        doDismiss(false);
    }

    /**
     * Track the close event and the view before finishing current layout.
     */
    public void doFinish(boolean withAnimation) {
        // Nothing is tracked or broadcast when no card is on screen, which also covers a timer
        // that fires after a dismiss.
        if (!isFloatWindowShow()) {
            return;
        }
        // Analytics and the close broadcast run before the dismiss, because the package names are
        // read from the layout that the dismiss clears.
        AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "miniCard", AnalyticParams.commonParams()
                .addExt("minicardType", "float")
                .addExt("callerPackage", getCallerPackage())
                .addExt("overlayPosition", Integer.valueOf(mPosition))
                .addExt("packageName", getPkgName())
                .addExt("floatCardAction", "closeFloatCard"));
        BroadcastSender.MiniCard.sendWhenCardClosed(getPkgName(), null, getCallerPackage(), "floatCard");

        mHandler.removeCallbacks(closeTimer);
        if (mLayout instanceof IFloatCardLayout) {
            IFloatCardLayout layout = (IFloatCardLayout) mLayout;
            RefInfo refInfo = layout.getRefInfo();
            if (refInfo != null) {
                // The view is tracked with the time recorded in displayWindow.
                layout.trackOneTrackView(refInfo, layout.getShowTime());
            }
        }
        if (withAnimation) {
            finishWithAnimation();
        } else {
            doDismiss();
        }
    }

    private void showWithAnimation() {
        if (mLayout == null) {
            return;
        }
        ViewGroup rootView = mLayout.findViewById(R.id.floatCardRootView);
        // Resets any drag offset left from before, which closeTimer would otherwise read as the
        // card being dragged.
        rootView.setTranslationX(0);
        // Starts 300 px outside the anchored edge with alpha 0, then animates into place over 250
        // ms.
        if (mPosition == -1) {
            rootView.setTranslationY(300);
        } else {
            rootView.setTranslationY(-300);
        }
        rootView.setAlpha(0);
        rootView.animate().setDuration(250).alpha(1).translationY(0).translationX(0);
        rootView.setVisibility(View.VISIBLE);
    }

    private void doDismiss(boolean tempDismiss) {
        // When no card is attached, nothing happens, including no listener callback and no
        // release.
        if (isFloatWindowShow() && mWindowManager != null) {
            mWindowManager.removeView(mLayout);
            // A temporary dismiss only detaches the view; a full one also releases update-card
            // state, drops the layout and notifies the listener.
            if (!tempDismiss) {
                releaseAppUpdateFloatCard();
                mLayout = null;
            }
            if (!tempDismiss && mListener != null) {
                WindowDismissListener listener = mListener.get();
                if (listener != null) {
                    listener.onWindowDismissed();
                }
            }
        }
    }


    private String getCallerPackage() {
        if (getLayout() != null) {
            // Both getters return "" when there is no layout, which the analytics and broadcast
            // calls receive as is.
            return ((IFloatCardLayout) getLayout()).getCallerPackage();
        }
        return "";
    }

    private String getPkgName() {
        if (getLayout() != null) {
            return ((IFloatCardLayout) getLayout()).getPkgName();
        }
        return "";
    }


    public void removeFloatCardByDisplayTime(String callerPackage, List<Map<String,String>> displays, boolean whenFinish){
        // Missing display rules or an empty caller package leave no timer at all.
        if( null == displays || 0 == displays.size() || TextUtils.isEmpty(callerPackage)) return;
        if (isAppUpdateFloatCard() && !whenFinish){
            // app update float card will auto dismiss by self.
            return;
        }
        // Starts from the configured default, which a matching entry for the caller may override.
        if (!whenFinish) {
            mDisplayTime = FloatCardConfig.get().getFloatCardDisplayTime();
        } else {
            mDisplayTime = FloatCardConfig.get().getFloatCardDisplayTimeWhenFinish();
        }
        try {
            // Each entry whose "packageName" matches overrides the value, so the last match wins.
            // For example, {packageName=caller, floatCardDisplayTime=4000} gives a 4000 ms timer.
            for(int i = 0; i < displays.size(); i++){
                Map<String, String> displayMap = displays.get(i);
                if(TextUtils.equals(callerPackage, displayMap.get("packageName"))){
                    if (whenFinish) {
                        String refFinishDisplayTime = displayMap.get("floatCardDisplayTimeWhenFinish");
                        mDisplayTime = Integer.parseInt(refFinishDisplayTime);
                    } else {
                        String refShowTime = displayMap.get("floatCardDisplayTime");
                        mDisplayTime = Integer.parseInt(refShowTime);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // a non-positive display time keeps the card open
        if (mDisplayTime > 0) {
            mHandler.postDelayed(closeTimer, mDisplayTime);
        }
    }
}
