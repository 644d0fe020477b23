/*
 * Lays out recommendation cards as horizontal screens built from a DesktopRecommendInfo. setData
 * clears the view and builds one card per app, each with a RefInfo assembled from the app's uri
 * and extra params. It then selects screen currId and plays the fade-in. setCurrentScreenInner
 * inflates the cards within mMaxPreloadChildCount of the current screen and records a show each
 * time the index changes. removeItem animates a card up and out, drops its data entry and screen,
 * slides the neighbours into place and finishes the Activity when no card is left.
 */
package com.xiaomi.appuniverse.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.market.sdk.AppstoreAppInfo;
import com.market.sdk.DesktopRecommendInfo;
import com.xiaomi.analytics.Action;
import com.xiaomi.analytics.Actions;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.widget.ScreenView;

import java.security.InvalidParameterException;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Horizontal pager of recommendation cards. Invariant: mData.appInfoList.get(i) belongs to screen i, so
 * removals must drop both at the same index.
 */
public class DesktopRecommendView extends ScreenView {
    /**
     * 200dp in pixels, rounded, from the system display metrics; for example, density 3 gives
     * 600.5, which truncates to 600.
     */
    private static final int REMOVE_DISTANCE =
            (int) (Resources.getSystem().getDisplayMetrics().density * 200 + 0.5f);
    /**
     * Starting downward offset (300dp, kept as a float) of each card's fade-in.
     */
    private static final float FADEIN_DISTANCE =
            Resources.getSystem().getDisplayMetrics().density * 300;
    private static final String TAG = "DesktopRecommendView";
    private DesktopRecommendInfo mData;
    private String mExtraParams;
    /**
     * Number of screens kept inflated on each side of the current one; it starts at 1 and becomes
     * 2 once the first fade-in reaches the right edge of the window.
     */
    private int mMaxPreloadChildCount = 1;
    private int mCurrIndex = -1;
    /**
     * The first tracked show is reported with pos 0, every later one with -1.
     */
    private boolean mIsFirstTrackSystem = true;
    /**
     * Typed as Context but cast to BaseActivity in initView, so it must be one.
     */
    private Context mActivity;

    public DesktopRecommendView(Context context) {
        this(context, null);
    }

    public DesktopRecommendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = context;
    }

    /**
     * Lifts the view by REMOVE_DISTANCE while fading it to transparent, both linearly over 150 ms.
     */
    private Animator createRemoveAnimator(View view) {
        ObjectAnimator translation = ObjectAnimator.ofFloat(view,
                TRANSLATION_Y, -REMOVE_DISTANCE);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, ALPHA, 0.f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(translation).with(alpha);
        animatorSet.setDuration(150);
        animatorSet.setInterpolator(new LinearInterpolator());
        return animatorSet;
    }

    /**
     * Searches by identity and returns -1 when the view is no longer a screen.
     */
    private int getScreenIndex(View screen) {
        int screenCount = getScreenCount();
        for (int i = 0; i < screenCount; i++) {
            if (getScreen(i) == screen) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cards are inflated unattached and then added in list order, so screen i matches appInfoList
     * entry i.
     */
    private void initView() {
        setScreenAlignment(2);
        setScreenTransitionType(9);
        for (int i = 0; i < mData.appInfoList.size(); i++) {
            DesktopRecommendDetailView detailView = (DesktopRecommendDetailView)
                    LayoutInflater.from(getContext()).inflate(R.layout.desktop_recommend_detail_view_stub, this, false);
            AppstoreAppInfo info = mData.appInfoList.get(i);
            RefInfo ref = RefInfo.createFromUri(info.uri);
            ref.addExtraParam("sid", mData.sid);
            // If the uri has no close parameter, the extra is null and the card's "1" check fails,
            // so the card stays after a download starts.
            ref.addExtraParam("closeDesRec", info.uri.getQueryParameter("close"));
            ref.addControlParam("marketClientControlParam_update_ad_download_log", "true");
            ref.addParamsFromJSON(mExtraParams);
            ref.addExtraParam("sourcePackage", ((BaseActivity) mActivity).getSourcePackage());
            detailView.bindData(info, ref, mData.folderId);
            addView(detailView);
        }
    }

    /**
     * Returns false without animating when there are no screens. Otherwise it fades out while
     * sliding down 40% of the measured height.
     */
    public boolean hide() {
        if (getScreenCount() > 0) {
            animate().alpha(0.f).translationY(getMeasuredHeight() * 0.4f);
            return true;
        }

        return false;
    }

    /**
     * The index is looked up when the animation ends rather than before, because an earlier
     * removal may have shifted indices during the 150 ms. A child already gone returns early.
     */
    public void removeItem(final View child) {
        Animator animator = createRemoveAnimator(child);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                int index = getScreenIndex(child);
                if (index < 0) {
                    return;
                }

                mData.appInfoList.remove(index);
                removeScreen(index);
                int count = getScreenCount();
                if (count == 0) {
                    Activity activity = (Activity) getContext();
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                } else if (index == count) {
                    for (int i = 0; i < index; i++) {
                        ObjectAnimator.ofFloat(getChildAt(i), TRANSLATION_X,
                                -mChildScreenWidth, 0f).start();
                    }
                } else {
                    for (int i = index; i < count; i++) {
                        ObjectAnimator.ofFloat(getChildAt(i), TRANSLATION_X,
                                mChildScreenWidth, 0f).start();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Sets the current screen before detaching the view. The current screen stays unchanged when a
     * later screen is removed, or when the current screen is removed and is not the last one.
     * Otherwise the current screen moves back one, clamped at 0: directly when alignment is 2, by
     * snapping otherwise. For example, current 2 of 3 with index 2 removed gives current 1.
     */
    @Override
    public void removeScreen(int index) {
        if (index >= getScreenCount()) {
            throw new InvalidParameterException("The view specified by the index must be a screen.");
        } else {
            if (index >= mCurrentScreen &&
                    (index != mCurrentScreen || index != getScreenCount() - 1)) {
                setCurrentScreen(mCurrentScreen);
            } else {
                if (mScreenAlignment == 2) {
                    setCurrentScreen(Math.max(0, mCurrentScreen - 1));
                } else {
                    snapToScreen(Math.max(0, mCurrentScreen - 1));
                }
            }

            if (mScreenSeekBar != null) {
                mScreenSeekBar.removeViewAt(index);
            }

            mScreenCounter--;
            removeViewAt(index);
        }
    }

    /**
     * Window example: screen 3 with radius 1 gives left 2 and visits 2 to 4, capped by the screen
     * count. Each card's initView inflates only once.
     */
    @Override
    public void setCurrentScreenInner(int screenIndex) {
        int left = (screenIndex - mMaxPreloadChildCount > 0)
                ? screenIndex - mMaxPreloadChildCount : 0;
        for (int i = left;
             0 <= i && i <= screenIndex + mMaxPreloadChildCount &&
                     i < getScreenCount();
             i++) {
            ((DesktopRecommendDetailView) getScreen(i)).initView();
        }

        // mCurrIndex starts at -1, so the first call always records a show. screenIndex must be a
        // valid index into mData.appInfoList.
        if (screenIndex != mCurrIndex && mData != null) {
            mCurrIndex = screenIndex;
            trackAppShow(mData.appInfoList.get(mCurrIndex));
        }
        super.setCurrentScreenInner(screenIndex);
    }

    /**
     * The order matters: the cards must exist before setCurrentScreenInner casts and binds them
     * and before show animates them. currId must be a valid index.
     */
    public void setData(DesktopRecommendInfo data, int currId, String extraParams) {
        mData = data;
        mExtraParams = extraParams;
        removeAllViews();
        initView();
        setCurrentScreenInner(currId);
        show();
    }

    /**
     * Fades in the cards in the preload window from FADEIN_DISTANCE below, staggered 50 ms apart
     * starting at a 100 ms delay.
     */
    public void show() {
        int currentScreenIndex = getCurrentScreenIndex();
        int left = (currentScreenIndex - mMaxPreloadChildCount > 0) ?
                currentScreenIndex - mMaxPreloadChildCount : 0;
        for (int i = left, timer = 100;
             i <= currentScreenIndex + mMaxPreloadChildCount &&
                     i < getScreenCount();
             i++, timer += 50) {
            final DesktopRecommendDetailView detailView =
                    (DesktopRecommendDetailView) getScreen(i);

            detailView.setAlpha(0);
            detailView.setTranslationY(FADEIN_DISTANCE);
            detailView.animate().alpha(1f)
                    .translationY(0)
                    .setInterpolator(CircEaseOutInterpolator.Instance)
                    .setStartDelay(timer)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            detailView.setTranslationY(0);

                            // When the card at the right edge of the window finishes, the radius
                            // widens to 2 and the window is recomputed, so more cards get inflated
                            // after the entry animation.
                            int pos = getCurrentScreenIndex();
                            if (detailView == getScreen(pos + mMaxPreloadChildCount)) {
                                mMaxPreloadChildCount = 2;
                                setCurrentScreenInner(pos);
                            }
                        }
                    })
                    .start();
        }
    }

    /**
     * Builds an ad action from the app's identifiers and merges in every key of the JSON held in
     * the uri's extra_query_params parameter. A JSON error is logged and those keys are skipped.
     * Any other exception aborts tracking and leaves mIsFirstTrackSystem unchanged.
     */
    private void trackAppShow(AppstoreAppInfo app) {
        try {
            Action action = Actions.newAdAction("CLICK");
            action.addParam("appId", app.appId);
            action.addParam("e", "APP_CLICK");
            action.addParam("ads", app.ads);
            action.addParam("ad", app.ads);
            action.addParam("digest", app.digest);
            action.addParam("ei", app.experimentalId);
            action.addParam("pn", app.packageName);
            action.addParam("pos", mIsFirstTrackSystem ? 0 : -1);
            action.addParam("appKey", "miuihome_recommendationview1");
            String extra = app.uri.getQueryParameter("extra_query_params");
            if (!TextUtils.isEmpty(extra)) {
                try {
                    JSONObject params = new JSONObject(extra);
                    Iterator<String> keys = params.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        action.addParam(key, params.getString(key));
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            AnalyticsUtils.track("miuihome_recommendationview1",
                    "com.miui.home", action);
            mIsFirstTrackSystem = false;
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
    }

    /**
     * Circular ease-out: f(x) = sqrt(1 - (x-1)^2), so f(0) = 0, f(0.5) ≈ 0.866 and f(1) = 1.
     * Motion is fast at first and slows toward the end. A single shared instance is enough because
     * the class keeps no state.
     */
    static class CircEaseOutInterpolator implements Interpolator {
        public static final CircEaseOutInterpolator Instance
                = new CircEaseOutInterpolator();

        @Override
        public float getInterpolation(float x) {
            x -= 1;
            return (float) Math.sqrt(1.0f - x * x);
        }
    }
}
