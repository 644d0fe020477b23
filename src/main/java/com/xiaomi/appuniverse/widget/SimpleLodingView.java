/*
 * A loading panel built on BaseLoadingView that switches between a progress indicator and a result
 * view, and reports visibility changes to one registered callback. startLoading shows the panel
 * and the loading view and hides the result view. stopLoading hides the loading view; on a
 * non-zero error code it keeps the panel visible and lets the result view show the error and retry
 * option, and on success it hides the panel. On the provision page the spinner shrinks to 27dp and
 * the arrow is hidden.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.provision.ProvisionConfig;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ResourceUtils;

import miuix.androidbasewidget.widget.ProgressBar;

public class SimpleLodingView extends BaseLoadingView {
    private ProgressBar mProgressView;
    private ImageView mProgressArrow;

    public SimpleLodingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 0 when there is no result view.
     */
    public int getRetryCount() {
        if (mResultView == null) {
            return 0;
        }
        return mResultView.getRetryTimes();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mProgressView = findViewById(R.id.progress);
        mProgressArrow = (ImageView) findViewById(R.id.progress_arrow);
        if (ProvisionConfig.isProvisionPage(getContext())) {
            ViewGroup.LayoutParams lp = mProgressView.getLayoutParams();
            lp.height = ResourceUtils.dp2px(27);
            lp.width = ResourceUtils.dp2px(27);
            mProgressArrow.setVisibility(GONE);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A single listener; each set replaces the previous one, and null stops notifications.
     */
    private VisibilityChangeCallback visibilityChangeCallback;

    /**
     * Every non-VISIBLE value counts as hidden, so a change between INVISIBLE and GONE returns
     * early and super is never called. Example: current GONE, request INVISIBLE gives false ==
     * false, so the view stays GONE. The callback fires only on a real shown/hidden change, after
     * super applies it.
     */
    @Override public void setVisibility(int visibility) {
        boolean newStatus = visibility == VISIBLE;
        boolean oldStatus = getVisibility() == VISIBLE;
        if(newStatus == oldStatus){
            return;
        }
        super.setVisibility(visibility);
        if (null != visibilityChangeCallback) {
            visibilityChangeCallback.onVisibilityChange(newStatus);
        }
    }

    public void setVisibilityChangeCallback(VisibilityChangeCallback callback) {
        this.visibilityChangeCallback = callback;
    }

    public void startLoading() {
        onStartLoading();
        this.setVisibility(VISIBLE);
        mLoadingView.setVisibility(VISIBLE);
        mResultView.setVisibility(INVISIBLE);
    }

    /**
     * Like startLoading(), but the flag is passed to mLoadingView.show instead of always making
     * the loading view visible.
     */
    public void startLoading(boolean visible) {
        onStartLoading();
        this.setVisibility(VISIBLE);
        mLoadingView.show(visible);
        mResultView.setVisibility(INVISIBLE);
    }

    public void stopLoading(boolean retry, int errorCode) {
        if (MarketUtils.DEBUG_NETWORK) {
            Log.d(SimpleLodingView.class.getSimpleName(), "stopLoading: " + errorCode);
        }
        // The subclass hook runs before any view state changes.
        onStopLoading(errorCode);
        showLoadingView(false);
        // 0 means the load succeeded
        if (errorCode != 0) {
            setVisibility(VISIBLE);
            showResultView(true);
            mResultView.stopLoading(retry, errorCode);
        } else {
            setVisibility(GONE);
            showResultView(false);
        }
    }

    public interface VisibilityChangeCallback {
        void onVisibilityChange(boolean visible);
    }
}
