/*
 * Draws a small badge, centred by hand in onDraw and sized to its text in onMeasure, that shows
 * either the number of running downloads (capped at 99) or an empty dot. Delayed refreshes go
 * through one main-thread Handler with token 1, so updateDownloadView can drop a pending refresh
 * before posting a new one. Each refresh runs an async fetch of sorted downloading apps. Back on
 * the main thread, it then either hides the view (progress mode with active downloads) or calls
 * updateBadge. The dot flag and its reason are static, shared by every instance, and both tracking
 * methods read them.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.component.base.CompatViewContextDefaults;
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext;
import com.xiaomi.appuniverse.common.utils.DownloadAnimUtilsKt;
import com.xiaomi.appuniverse.common.utils.GetSortedDownloadingApps;
import com.xiaomi.appuniverse.common.utils.HomeSearchBoxStyleManager;
import com.xiaomi.appuniverse.common.utils.SortedDownloadingAppsRunnable;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.DownloadBadgeManager;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.HashMap;

/**
 * 显示下载任务数量
 */
public class NumberTextView extends TextView implements DownloadBadgeManager.DownloadBadgeObserver,
    ICompatViewContext {
    private static final String TAG = "NumberTextView";
    /**
     * Every delayed badge runnable is posted with token 1, so removeCallbacksAndMessages(1) in
     * updateDownloadView can cancel whichever one is still waiting.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * This is the TextView's own paint, so the colour and size set in onDraw change the paint this
     * view draws with.
     */
    private TextPaint mPaint = getPaint();
    /**
     * Set only by the two-argument constructor; the tracking methods cast it to BaseActivity, so
     * they need a view inflated that way inside a BaseActivity.
     */
    private Context mActivityContext;
    /**
     * When true, any entry in the sorted downloading list makes the refresh hide the badge instead
     * of showing a count or dot.
     */
    private boolean mShowProgress;
    /**
     * The latest refresh's callback and task; onDetachedFromWindow clears the first and cancels
     * the second.
     */
    private GetSortedDownloadingApps updateDownloadBadgeCallback;
    private SortedDownloadingAppsRunnable updateDownloadBadgeRunnable;
    public static final int SHOW_OPEN_BADGE_FOR_UNFINISHED = 1;
    public static final int SHOW_OPEN_BADGE_FOR_SUCCESS = 2;
    /**
     * Static, so one instance setting it changes what every instance tracks; updateBadge
     * overwrites it whenever the running count is zero.
     */
    private static boolean mShowOpenBadge;
    /**
     * {@link #SHOW_OPEN_BADGE_FOR_UNFINISHED}
     * {@link #SHOW_OPEN_BADGE_FOR_SUCCESS}
     */
    private static int mShowOpenBadgeReason;
    /**
     * Tracking uses the text after the first underscore as oneTrackRef.
     */
    private String pageTag;

    public NumberTextView(Context context) {
        super(context);
    }

    public NumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivityContext = getActivityContext(getContext(), 0, 2);
    }

    private void postDelayOnUiThread(Runnable runnable, Object token, long delayMills) {
        // Posting at an absolute uptime together with the token is what lets the token-based
        // removal find this runnable.
        mUiHandler.postAtTime(runnable, token, SystemClock.uptimeMillis() + delayMills);
    }

    public void initView(Boolean showProgress, String tag) {
        mShowProgress = showProgress;
        pageTag = tag;
        // The first refresh waits 4000 ms. If the pause-dot experiment is on and there are
        // unfinished tasks, the dot is requested with the unfinished reason. Otherwise, whatever
        // the static flag already holds is passed on.
        postDelayOnUiThread(() -> {
            if (ExperimentManager.isShowDownloadPauseDot()
                && DownloadInstallManager.getManager().getUnfinishedTaskNum() > 0) {
                mShowOpenBadge = true;
                mShowOpenBadgeReason = SHOW_OPEN_BADGE_FOR_UNFINISHED;
            }
            updateDownloadBadge(mShowOpenBadge);
        }, 1, 4000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        updateDownloadBadgeCallback = null;
        if (updateDownloadBadgeRunnable != null) {
            // Cancels the fetch queued by the most recent updateDownloadBadge call.
            ThreadUtils.cancelAsyncTaskAction(updateDownloadBadgeRunnable);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        mPaint.setColor(getCurrentTextColor());
        mPaint.setTextSize(getTextSize());
        String text = getText().toString();
        // Example: width 40 and text width 10 give x = 20 - 5 = 15; width / 2 is integer division,
        // so an odd width loses its half pixel.
        float textX = canvas.getWidth() / 2 - mPaint.measureText(text) / 2f;
        // Baseline offset that centres the glyphs: height 40, ascent -12 and descent 4 give 20 -
        // (-8 / 2) = 24.
        float textY = canvas.getHeight() / 2 - ((mPaint.descent() + mPaint.ascent()) / 2f);
        canvas.drawText(getText().toString(), (int) textX, (int) textY, mPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height counts only the ascent above the baseline, not the descent, plus the compound
        // padding.
        int h = (int) -mPaint.ascent();
        h += getCompoundPaddingTop() + getCompoundPaddingBottom();
        int w = (int) Math.ceil(mPaint.measureText(getText().toString())) + getCompoundPaddingStart() + getCompoundPaddingEnd();
        int minW = getMinimumWidth();
        int minH = getMinimumHeight();
        // Explicit minimums apply only when both are non-zero; otherwise the suggested minimums,
        // which also reflect the background's size, are used.
        if (0 != minW && 0 != minH) {
            w = Math.max(minW, w);
            h = Math.max(minH, h);
        } else {
            w = Math.max(getSuggestedMinimumWidth(), w);
            h = Math.max(getSuggestedMinimumHeight(), h);
        }
        CharSequence text = getText();
        // An empty or one-character text becomes a square using the smaller side, e.g. 30 x 24
        // measures as 24 x 24.
        if (TextUtils.isEmpty(text) || 1 == text.length()) {
            int size = Math.min(w, h);
            w = size;
            h = size;
        }
        setMeasuredDimension(w, h);
    }

    public void setNumber(@Nullable String text) {
        super.setText(text);
        invalidate();
    }

    /**
     * A null number clears the text, which the empty-text rule in onMeasure then turns into a
     * square.
     */
    public void setNumber(@Nullable Number number) {
        super.setText(number != null ? String.valueOf(number) : null);
        invalidate();
    }

    public void setShowOpenBadgeReason(int mShowOpenBadgeReason) {
        // The parameter shadows the static field, hence the class-qualified assignment; the reason
        // then applies to all instances.
        NumberTextView.mShowOpenBadgeReason = mShowOpenBadgeReason;
    }

    /**
     * 展示点击事件埋点
     */
    public void trackClickEvent() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("item_type", "function");
        params.put("item_name", "downloadListButton");
        params.put("style_id", HomeSearchBoxStyleManager.getHomeSearchBoxStyle());
        // The message is added only while the dot is shown; any reason other than the unfinished
        // one is reported as active.
        if (mShowOpenBadge) {
            params.put("message",
                mShowOpenBadgeReason == SHOW_OPEN_BADGE_FOR_UNFINISHED ?
                    " pause_waiting" :
                    "active_waiting");
        }
        if (!TextUtils.isEmpty(pageTag)) {
            // Only the first underscore splits the tag: "a_b_c" gives "b_c", and "abc" stays
            // "abc".
            String ref = pageTag.contains("_") ?
                pageTag.substring(pageTag.indexOf("_") + 1) :
                pageTag;
            params.put("oneTrackRef", ref);
            params.put("launch_ref",
                ((BaseActivity)mActivityContext).getPageRef());
            params.put("launch_source_package",
                ((BaseActivity)mActivityContext).getSourcePackage());
        }
        // Runs even when pageTag is empty, so every click needs mActivityContext to be a
        // BaseActivity.
        params.put("launch_ref",
            ((BaseActivity) mActivityContext).getPageRef());
        OneTrackAnalyticUtils.trackEvent("click", params);
    }

    @Override
    public void updateDownloadBadge() {
        // Observer callback: refreshes with no dot after the default 100 ms delay, so a running
        // count can still appear.
        updateDownloadView(false);
    }

    public void updateDownloadBadgeWhenNetChanged() {
        // With the experiment on, this mirrors the 4000 ms check in initView, without first
        // removing an earlier pending refresh; with it off, the refresh runs at once without a
        // dot.
        if (ExperimentManager.isShowDownloadPauseDot()) {
            postDelayOnUiThread(() -> {
                if (DownloadInstallManager.getManager().getUnfinishedTaskNum() > 0) {
                    mShowOpenBadge = true;
                    mShowOpenBadgeReason = SHOW_OPEN_BADGE_FOR_UNFINISHED;
                }
                updateDownloadBadge(mShowOpenBadge);
            }, 1, 4000L);
        } else {
            updateDownloadBadge(false);
        }
    }

    /**
     * 更新小红点状态
     *
     * @param showOpenBadge 是否显示下载完成状态
     */
    public void updateDownloadView(boolean showOpenBadge) {
        updateDownloadView(showOpenBadge, 100);
    }

    public void updateDownloadViewWhenSwapProgressView(boolean showOpenBadge) {
        // Uses a longer 260 ms delay than the 100 ms default.
        updateDownloadView(showOpenBadge, 260);
    }

    private void updateDownloadView(boolean showOpenBadge, long delay) {
        // Removes any pending token-1 refresh, including the 4000 ms one from initView, so only
        // the newest request can run. When detached, nothing new is posted, so the pending refresh
        // is simply dropped.
        mUiHandler.removeCallbacksAndMessages(1);
        boolean isAttachedToWindow = isAttachedToWindow();
        Log.i(TAG, "isAttachedToWindow : " + isAttachedToWindow);
        if (isAttachedToWindow) {
            postDelayOnUiThread(() -> updateDownloadBadge(showOpenBadge), 1, delay);
        }
    }

    public void updateDownloadBadge(boolean showOpenBadge) {
        updateDownloadBadgeCallback = sortedDownloadingApps -> {
            // The running count is read inside the callback, before the switch to the main thread,
            // and is passed to updateBadge from there.
            final int unfinishedTaskNum = DownloadInstallInfo.getRunningApps().size();
            ThreadUtils.runOnMainThread(
                () -> {
                    // In progress mode, any downloading app hides the badge; the count and dot
                    // logic runs only when the list is empty or progress mode is off.
                    if (!sortedDownloadingApps.isEmpty() && mShowProgress) {
                        setVisibility(View.GONE);
                    } else {
                        updateBadge(showOpenBadge, unfinishedTaskNum);
                    }
                }
            );
        };
        updateDownloadBadgeRunnable = DownloadAnimUtilsKt.getSortedDownloadingApps(updateDownloadBadgeCallback);
        ThreadUtils.runInAsyncTask(updateDownloadBadgeRunnable);
    }

    private void updateBadge(boolean showOpenBadge,int unfinishedTaskNum) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        // When offline, a count of zero is used, so only the dot branch can run.
        if (!MarketUtils.isConnected()) {
            unfinishedTaskNum = 0;
        }
        if (unfinishedTaskNum <= 0) {
            // Stores the requested flag in the static field, replacing what initView or the
            // network check set.
            mShowOpenBadge = showOpenBadge;
            if (mShowOpenBadge) {
                setVisibility(View.VISIBLE);
                // Empty text makes onMeasure square the view at its minimum or background size,
                // drawing a plain dot.
                setNumber("");
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.rightMargin = getResources()
                    .getDimensionPixelOffset(R.dimen.dp_2_18);
                setLayoutParams(layoutParams);
                setBackgroundResource(DarkUtils.adaptDarkRes(R.drawable.action_badge_oval_small_bg, R.drawable.action_badge_oval_small_bg_dark));
                // Registers as an observer only while the dot shows, so a later
                // updateDownloadBadge() call can clear it; hiding unregisters.
                DownloadBadgeManager.addObserver(this);
            } else {
                setVisibility(View.GONE);
                DownloadBadgeManager.removeObserver(this);
            }
            // Exposure is tracked only in the zero-count branch, both when the dot appears and
            // when it hides.
            trackExposeEvent();
        } else {
            setVisibility(View.VISIBLE);
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.rightMargin = 0;
            // One to nine tasks use the oval background; ten or more use the wider background.
            if (unfinishedTaskNum < 10) {
                setBackgroundResource(DarkUtils.adaptDarkRes(R.drawable.action_badge_oval_bg, R.drawable.action_badge_oval_bg_dark));
            } else {
                setBackgroundResource(DarkUtils.adaptDarkRes(R.drawable.action_badge_bg, R.drawable.action_badge_bg_dark));
            }
            setLayoutParams(layoutParams);
            // Counts above 99 show as 99, e.g. 120 becomes "99".
            setNumber(Math.min(unfinishedTaskNum, 99));
        }
    }

    private void trackExposeEvent() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("item_type", "function");
        params.put("item_name", "downloadListButton");
        if (mShowOpenBadge) {
            params.put(
                "message",
                mShowOpenBadgeReason == SHOW_OPEN_BADGE_FOR_UNFINISHED ?
                    " pause_waiting" :
                    "active_waiting"
            );
        }
        if (!TextUtils.isEmpty(pageTag)) {
            String ref = pageTag.contains("_") ?
                pageTag.substring(pageTag.indexOf("_") + 1) :
                pageTag;
            params.put("oneTrackRef", ref);
            params.put("launch_ref",
                ((BaseActivity)mActivityContext).getPageRef());
            params.put("launch_source_package",
                ((BaseActivity)mActivityContext).getSourcePackage());
            // Unlike clicks, exposure is sent only when pageTag is non-empty.
            OneTrackAnalyticUtils.trackEvent("expose", params);
        }
    }


    @Override
    public Context getActivityContext(Context context, int option, int flags) {
        return CompatViewContextDefaults.getActivityContext(this, context, option, flags);
    }
}
