package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.data.ProgressNotifiable;
import com.xiaomi.appuniverse.data.StatefulProgressNotifiable;
import com.xiaomi.appuniverse.widget.BaseLoadingView;

/**
 * The loading and empty state of a list page: a progress view while the page loads without data,
 * the result view (empty text or error with retry, from getArgs()) when it ends without data, and
 * nothing once there is data. The page's loader drives it through mNotifiable.
 */
public class EmptyLoadingView extends BaseLoadingView {

    /**
     * Told whenever the view shows or hides its loading state; hasContent says whether the page has
     * data under it.
     */
    public interface VisibilityChangeCallback {
        void onVisibilityChange(boolean showLoading, boolean hasContent);
    }

    public final StatefulProgressNotifiable mNotifiable = new StatefulProgressNotifiable() {
        @Override
        public void onStateChange() {
            updateState();
        }
    };

    private boolean mNoLoadingMore = false;
    private VisibilityChangeCallback mVisibilityChangeCallback;
    private FrameLayout mSecondaryFrameLayout;

    public EmptyLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.empty_loading_view, this, true);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mSecondaryFrameLayout = findViewById(R.id.secondary_frame_layout);
    }

    public ProgressNotifiable getNotificable() {
        return mNotifiable;
    }

    /**
     * With data already shown, a new load shows no progress (the list loads its next page).
     */
    public void setNoLoadingMore(boolean noLoadingMore) {
        mNoLoadingMore = noLoadingMore;
    }

    public void setVisibilityChangeCallback(VisibilityChangeCallback callback) {
        mVisibilityChangeCallback = callback;
    }

    /**
     * A layer under the loading and result views, for content a page shows in their place.
     */
    public FrameLayout getSecondaryFrameLayout() {
        return mSecondaryFrameLayout;
    }

    /**
     * The retry action of the result view, for another retry button of the page.
     */
    public View.OnClickListener getOnRefreshListener() {
        return mResultView.getOnRefreshListener();
    }

    public void startLoading() {
        mNotifiable.startLoading(mNotifiable.hasData());
    }

    /**
     * Ends a load that brought data.
     */
    public void stopLoading() {
        mNotifiable.stopLoading(true, false, 0);
    }

    private void updateState() {
        boolean hasData = mNotifiable.hasData();
        boolean showLoading = false;
        if (mNotifiable.mIsLoading) {
            onStartLoading();
            // With data on screen the progress shows over it, unless the page loads more quietly.
            showLoading = !hasData || !mNoLoadingMore;
            showResultView(false);
            showLoadingView(showLoading);
            setVisibility(showLoading ? View.VISIBLE : View.GONE);
        } else if (mNotifiable.mIsFinished) {
            int errorCode = mNotifiable.mErrorCode;
            onStopLoading(errorCode);
            showLoadingView(false);
            if (hasData) {
                showResultView(false);
                setVisibility(View.GONE);
            } else {
                // No data: the empty text on success, the error and its retry otherwise.
                setVisibility(View.VISIBLE);
                showResultView(true);
                mResultView.stopLoading(false, errorCode);
            }
        }
        if (mVisibilityChangeCallback != null) {
            mVisibilityChangeCallback.onVisibilityChange(showLoading, hasData);
        }
    }
}
