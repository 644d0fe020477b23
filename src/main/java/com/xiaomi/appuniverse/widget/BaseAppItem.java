/*
 * List item view bound to one AppInfo at a time. rebind unbinds the previous app, stores the new
 * app and RefInfo, registers an update listener and refreshes content and status at once; later
 * updates are posted to the main thread and are ignored unless their appId matches the bound app.
 * When tracking is on, the first child draw after a bind starts a delayed exposure callback, which
 * unbind cancels; detaching from the window unbinds unless told to ignore it. Clicks not consumed
 * by an OnClickListener open the app detail page and, when tracking, report the click through a
 * subclass hook.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.Trace;

/**
 * AppItem基类，提供了更新监听、点击时的跳转逻辑
 *
 */
public abstract class BaseAppItem extends RelativeLayout {

    private static final String TAG = "BaseAppItem";
    private static final boolean DEBUG_EXPOSURE_AND_CLICK = false;

    protected AppInfo appInfo;
    protected RefInfo refInfo;
    /**
     * Gates both the exposure callback and onTrackClick; off unless setTrackExposureAndClick turns
     * it on.
     */
    protected boolean shouldTrackExposureAndClick = false;
    /**
     * Milliseconds from the first child draw to the exposure callback; read when timing starts, so
     * changing it affects only later timings.
     */
    protected long exposureDelay = 800;
    /**
     * Cleared by unbind, so each bind starts exposure timing at most once.
     */
    protected boolean everDrawn = false;
    protected boolean exposureTiming = false;
    protected boolean ignoreDetachedFromWindow = false;

    /**
     * Callbacks may come from any thread, so each hops to the main thread; the appId check runs
     * there, and updates for an app replaced by rebind in between are dropped.
     */
    private AppInfo.AppInfoUpdateListener mUpdateListener = new AppInfo.AppInfoUpdateListener() {
        @Override
        public void onContentUpdate(final AppInfo newAppInfo) {
            ThreadUtils.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    updateViewContent(newAppInfo);
                }
            });
        }

        @Override
        public void onStatusUpdate(final AppInfo newAppInfo) {
            ThreadUtils.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    updateViewStatus(newAppInfo);
                }
            });
        }
    };

    protected Runnable mExposureRunnable = new Runnable() {
        @Override
        public void run() {
            // Rechecked at run time, so turning tracking off while the delay is pending suppresses
            // the exposure.
            if (shouldTrackExposureAndClick) {
                onTrackExposure();
            }
        }
    };

    /**
     * Instantiates a new base app item.
     *
     * @param context
     *            the context
     */
    public BaseAppItem(Context context) {
        super(context);
        // Only this constructor sets clickable here; inflated items get it in onFinishInflate.
        setClickable(true);
    }
    
    /**
     * Instantiates a new base app item.
     *
     * @param context
     *            the context
     */
    public BaseAppItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseAppItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void cancelExposureTiming() {
        // With tracking off nothing is cancelled, but a pending callback then does nothing because
        // it checks the same flag.
        if (!shouldTrackExposureAndClick) {
            return;
        }
        if (exposureTiming) {
            ThreadUtils.cancelRun(mExposureRunnable);
        }
        exposureTiming = false;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // drawChild runs for every child on every frame; the flag limits the timing start to the
        // first call after a bind.
        if (!everDrawn) {
            startExposureTiming();
            everDrawn = true;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    public RefInfo getRefInfo(){
        return refInfo;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!ignoreDetachedFromWindow) {
            unbind();
        }
    }

    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
        DarkUtils.adaptDarkBackground(this, R.drawable.card_item_dark_bg);
        setClickable(true);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Trace.beginSection("onMeasure");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Trace.endSection();
    }

    @Override
    public boolean performClick() {
        // The base call returns true when an OnClickListener handled the click, so the detail page
        // and click tracking are skipped.
        if (super.performClick()) {
            return true;
        }

        // A click after unbind, when appInfo is null, is refused instead of opening the detail
        // page.
        if (appInfo == null) {
            ExceptionUtils.showToastIfDebug("BaseAppItem onClick after unbind");
            return false;
        }

        performClickAction();
        if (shouldTrackExposureAndClick) {
            onTrackClick();
        }
        return true;
    }
    
    protected void performClickAction() {
        MarketUtils.startAppDetailActivity(getContext(), appInfo.appId, refInfo);
    }

    /**
     * Rebind.
     *
     * @param app
     *            the app
     */
    public void rebind(AppInfo app, RefInfo refInfo) {
        // Unbinding first detaches the listener from the previous AppInfo, cancels its pending
        // exposure and clears everDrawn, so the new app starts fresh.
        unbind();
        this.appInfo = app;
        this.refInfo = refInfo;
        rebindCommon();
    }

    protected void rebindCommon() {
        appInfo.addUpdateListener(mUpdateListener, true);
        // Content and status are refreshed immediately rather than waiting for the first update
        // callback.
        updateViewContent(appInfo);
        updateViewStatus(appInfo);
    }

    protected void onTrackClick() {
    }

    protected void onTrackExposure() {
    }

    protected void onUpdateViewContent() {
    }

    protected void onUpdateViewStatus() {
    }

    /**
     * Removes the update observer.
     */
    public void unbind() {
        Trace.beginSection("BaseAppItem.unbind");
        if (appInfo != null) {
            appInfo.removeUpdateListener(mUpdateListener);
        }
        cancelExposureTiming();
        everDrawn = false;
        appInfo = null;
        refInfo = null;
        Trace.endSection();
    }

    protected void updateViewContent(final AppInfo newAppInfo) {
        // Matching by appId rather than by reference lets a different AppInfo instance for the
        // same app refresh the view.
        if (appInfo != null && (TextUtils.equals(appInfo.appId, newAppInfo.appId))) {
            Trace.beginSection("updateViewContent");
            onUpdateViewContent();
            Trace.endSection();
        }
    }


    protected void updateViewStatus(final AppInfo newAppInfo) {
        if (appInfo != null && (TextUtils.equals(appInfo.appId, newAppInfo.appId))) {
            Trace.beginSection("updateViewStatus");
            onUpdateViewStatus();
            Trace.endSection();
        }
    }

    public void setTrackExposureAndClick(boolean shouldTrack) {
        shouldTrackExposureAndClick = shouldTrack;
    }

    public void setExposureDelay(long exposureDelayMillis) {
        exposureDelay = exposureDelayMillis;
    }

    protected void startExposureTiming() {
        if (!shouldTrackExposureAndClick) {
            return;
        }

        exposureTiming = true;
        // Cancelled through cancelExposureTiming when unbind runs.
        ThreadUtils.runOnMainThreadDelayed(mExposureRunnable, exposureDelay);
    }

    /**
     * When set, detaching keeps the binding and its update listener until unbind or rebind is
     * called.
     */
    public void setIgnoreDetachedFromWindow(boolean ignore) {
        ignoreDetachedFromWindow = ignore;
    }
}
