/*
 * Shows a loading spinner with an optional message line that can step through weak-network tips.
 * Inflation calls onFinishInflate, which looks up the child views and then calls initResource.
 * initResource builds and tints the rotating drawable, sizes the spinner, hides the arrow, and
 * loads the tips with a random starting index. Callers then use show to make the view visible,
 * setOffSet to shift the spinner block, and changeTips repeatedly to move through the tips.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.view.AnimatedRotateDrawable;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.UIUtils;

import java.util.Random;

import miuix.androidbasewidget.widget.ProgressBar;

public class LoadProgressView extends RelativeLayout {
    private static final String TAG = "LoadProgressView";
    private RelativeLayout mProgress;
    private TextView mMessageView;
    private ProgressBar mProgressView;
    private ImageView mProgressArrow;
    /**
     * Tip strings come from the weak_network_tips array. mRandomStartNum is the index of the tip
     * that the next changeTips call reports and shows.
     */
    private String[] mTips;
    private int mRandomStartNum;

    public LoadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initResource() {
        AnimatedRotateDrawable animatedRotateDrawable =
                new AnimatedRotateDrawable(mProgressView, UIUtils.getLoadingProgressDrawable());
        animatedRotateDrawable.setFramesCount(60);
        animatedRotateDrawable.setFramesDuration(16);
        mProgressView.setIndeterminateDrawable(animatedRotateDrawable.asDrawable());
        // Dark mode uses the half_light colour and any other mode uses half_dark. SRC_IN keeps the
        // drawable's shape and replaces its colour with this one.
        int loadingAnimationColor = Client.isEnableDarkMode() ?
                getResources().getColor(R.color.half_light) : getResources().getColor(
                R.color.half_dark);
        mProgressView.getIndeterminateDrawable().setColorFilter(loadingAnimationColor,
                PorterDuff.Mode.SRC_IN);
        // Width and height are written into the existing layout params object, giving a square of
        // 21.8182 dp converted to pixels.
        ViewGroup.LayoutParams layoutParams = mProgressView.getLayoutParams();
        layoutParams.height = ResourceUtils.dp2px(21.8182f);
        layoutParams.width = ResourceUtils.dp2px(21.8182f);
        mProgressArrow.setVisibility(GONE);

        mTips = AppGlobals.getResources().getStringArray(R.array.weak_network_tips);
        // nextInt(length - 1) returns 0 to length - 2, so the start is never the last tip; with 5
        // tips the start is 0 to 3.
        mRandomStartNum = new Random().nextInt(mTips.length - 1);

    }

    /**
     * Tracks and logs the tip at the current index. If that index is below the last one, it
     * displays that tip and moves the index one step on. At the last index it leaves the text
     * unchanged and draws a fresh random start. With 3 tips starting at 0, the first call shows
     * tip 0, the second shows tip 1, and the third only reseeds.
     */
    public void changeTips() {
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "loadingViewTipChange",
                AnalyticParams.commonParams().addExt("loadingViewTipText", mTips[mRandomStartNum]));
        Log.d(TAG, "change tip: " + mTips[mRandomStartNum]);
        if (mRandomStartNum < mTips.length - 1) {
            String tip = mTips[mRandomStartNum++];
            mMessageView.setText(tip);
        } else {
            mRandomStartNum = new Random().nextInt(mTips.length - 1);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mProgress = (RelativeLayout) findViewById(R.id.progress_view);
        mMessageView = (TextView) findViewById(R.id.message);
        mProgressView = (ProgressBar) findViewById(R.id.progress);
        mProgressArrow = (ImageView) findViewById(R.id.progress_arrow);
        // initResource must run after these lookups because it uses mProgressView and
        // mProgressArrow.
        initResource();
    }

    /**
     * Both arguments are in dp. A positive value becomes the left or top margin, and a negative
     * one becomes the right or bottom margin by its absolute value. For example, setOffSet(-10,
     * 20) gives a right margin of dp2px(10) and a top margin of dp2px(20).
     */
    public void setOffSet(int left, int top) {
        RelativeLayout.LayoutParams params = (LayoutParams) mProgress.getLayoutParams();
        params.setMargins(left > 0 ? ResourceUtils.dp2px(left) : 0, top > 0 ? ResourceUtils.dp2px(top) : 0,
                left < 0 ? ResourceUtils.dp2px(Math.abs(left)) : 0,
                top < 0 ? ResourceUtils.dp2px(Math.abs(top)) : 0);
        mProgress.setLayoutParams(params);
    }

    public void show(boolean showMessage) {
        setVisibility(VISIBLE);
        mMessageView.setVisibility(showMessage ? VISIBLE : GONE);
    }
}
