/*
 * Shows a DesktopRecommendView for the app list and starting index carried in the intent, and
 * returns the id of the app on screen when closed. handleIntent reads the extras and reports
 * whether they are usable, and onCreate feeds the view only in that case. finish sets the result
 * first, then fades the window out and finishes for real only when the fade ends.
 */
package com.xiaomi.appuniverse.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.market.sdk.DesktopRecommendInfo;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.util.CollectionUtils;

/**
 * 桌面推荐应用详情页，关闭时窗口渐隐。
 *
 * @see DesktopRecommendView
 */
@PageSettings(
        pageTag = "desktopRecommend",
        swipeBackSupported = false,
        overrideBackAnim = false,
        needCheckUpdate = false,
        needShowSplash = false)
public class DesktopRecommendAppDetailActivity extends BaseActivity {

    private DesktopRecommendView mDesktopRecommendView;
    private DesktopRecommendInfo mRecommendInfo;
    private int mSelectedIndex;
    private String mExtraParams;

    /**
     * mSelectedIndex must be below the size of mRecommendInfo.appInfoList for the view to receive data.
     */
    private boolean isDataValid() {
        return (mRecommendInfo != null)
                && !CollectionUtils.isEmpty(mRecommendInfo.appInfoList)
                && (mSelectedIndex < mRecommendInfo.appInfoList.size());
    }

    /**
     * Animates the window's alpha from 1 to 0 over the animator's default 300 ms; when hide()
     * returns true, the fade starts after a 100 ms delay.
     */
    private void startCloseAnimation() {
        if (mDesktopRecommendView != null) {
            boolean closeFinished = mDesktopRecommendView.hide();
            ValueAnimator alphaAnimator = ValueAnimator.ofFloat(1.0f, 0.f);
            alphaAnimator.addUpdateListener(
                    new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (Float) animation.getAnimatedValue();
                            Window window = getWindow();
                            WindowManager.LayoutParams params = window.getAttributes();
                            params.alpha = value;
                            window.setAttributes(params);
                        }
                    });
            alphaAnimator.addListener(
                    new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Calls the base finish rather than this class's override, so the
                            // result is not rebuilt and the fade does not start again; 0, 0
                            // suppresses the exit transition.
                            DesktopRecommendAppDetailActivity.super.finish();
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
            alphaAnimator.setStartDelay(closeFinished ? 100L : 0L);
            alphaAnimator.start();
        }
    }

    /**
     * The result always carries RESULT_OK. "appId" is added only when the data is valid and the
     * current screen index is within mRecommendInfo.appInfoList.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        if (isDataValid()) {
            // The index comes from the view's current screen, not mSelectedIndex, and is
            // bounds-checked against the list on its own, since isDataValid only checks
            // mSelectedIndex.
            int currIndex = mDesktopRecommendView.getCurrentScreenIndex();
            if (currIndex < mRecommendInfo.appInfoList.size()) {
                data.putExtra("appId", mRecommendInfo.appInfoList.get(currIndex).appId);
            }
        }
        setResult(RESULT_OK, data);
        // When a view exists, the real finish waits for the fade to end; without one, the base
        // finish runs at once.
        if (mDesktopRecommendView != null) {
            startCloseAnimation();
        } else {
            super.finish();
        }
    }

    @Override
    public boolean handleIntent(boolean isIntentReloaded) {
        // The return value is isDataValid after the extras are read; a missing currentAppIndex
        // defaults to 0, which selects the first app.
        super.handleIntent(isIntentReloaded);
        Intent intent = getIntent();
        mRecommendInfo = intent.getParcelableExtra("desktopRecommendInfo");
        mSelectedIndex = intent.getIntExtra("currentAppIndex", 0);
        mExtraParams = intent.getStringExtra("extra_query_params");
        return isDataValid();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.desktop_recommend_activity);
        mDesktopRecommendView = getViewById(R.id.desktop_recommend);
        // setData is skipped when the extras are unusable.
        if (isDataValid()) {
            mDesktopRecommendView.setData(mRecommendInfo, mSelectedIndex, mExtraParams);
        }
    }

    @Override
    public boolean needCheckAppPrivacy() {
        return false;
    }

    @Override
    public BackConfig onCreateDefaultBackConfig() {
        return null;
    }
}
