package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.appuniverse.data.StatefulProgressNotifiable;

/**
 * The loading row at the end of a paged list: progress while the next page loads, the error with
 * its retry when a page failed, and nothing otherwise. The list's pager drives it through
 * mNotifiable.
 */
public class FooterLoadingView extends BaseLoadingView {

    public final StatefulProgressNotifiable mNotifiable = new StatefulProgressNotifiable() {
        @Override
        public void onStateChange() {
            updateState();
        }
    };

    public FooterLoadingView(Context context) {
        super(context);
    }

    public FooterLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // A footer row sits in the list's flow, never aligned to the screen.
        setLayoutType(TYPE_NONE);
    }

    /**
     * The retry of a failed page calls this.
     */
    public void setRefreshable(Refreshable refreshable) {
        getArgs().setRefreshable(refreshable);
    }

    private void updateState() {
        if (mNotifiable.mIsLoading) {
            onStartLoading();
            setVisibility(View.VISIBLE);
            showResultView(false);
            showLoadingView(true);
        } else if (mNotifiable.mIsFinished) {
            int errorCode = mNotifiable.mErrorCode;
            onStopLoading(errorCode);
            showLoadingView(false);
            if (errorCode != 0) {
                setVisibility(View.VISIBLE);
                showResultView(true);
                mResultView.stopLoading(false, errorCode);
            } else {
                showResultView(false);
                setVisibility(View.GONE);
            }
        }
    }
}
