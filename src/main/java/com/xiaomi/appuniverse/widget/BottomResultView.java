/*
 * A bottom bar that shows a load error below content that already loaded, working with an
 * EmptyLoadingView. Its notifiable hides the bar whenever a load starts. When a load ends with
 * data but a non-success code, the bar shows the matching text and reports code 0 to the base
 * notifiable instead of the real code. bind must run after inflation and before the first error is
 * shown, because it wires the retry button and supplies the error texts.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.data.StatefulProgressNotifiable;
import com.xiaomi.appuniverse.model.LoadError;
import com.xiaomi.appuniverse.ui.EmptyLoadingView;
import com.xiaomi.appuniverse.util.ViewUtils;

public class BottomResultView extends RelativeLayout {

    protected EmptyLoadingView mLoadingView;

    protected TextView mBottomResultTextView;

    protected Button mBottomResultBtn;

    public StatefulProgressNotifiable mNotifiable = new StatefulProgressNotifiable() {
        public void startLoading(boolean loadFirstPage) {
            ViewUtils.hideView(BottomResultView.this);
            super.startLoading(loadFirstPage);
        }

        public void stopLoading(boolean hasData, boolean error, boolean hasMore, int errorCode) {
            // With no data, or on success, the result passes through unchanged. For example,
            // hasData true with NETWORK_ERROR shows this bar and passes error code 0.
            if (!hasData || errorCode == LoadError.SUCCESS) {
                super.stopLoading(hasData, error, hasMore, errorCode);
            } else {
                // the error is shown here instead of passing it on
                showBottomResult(errorCode);
                super.stopLoading(hasData, error, hasMore, 0);
            }
        }
    };

    public BottomResultView(Context context) {
        super(context);
    }

    public BottomResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void showBottomResult(int errorCode) {
        ViewUtils.showView(this);

        // Other codes make the bar visible but leave the previous text in place. Server and
        // network texts come from the bound loading view's args.
        switch (errorCode) {
            case LoadError.PARTITIAL_FAILED:
                mBottomResultTextView.setText(R.string.loading_partitial_failed);
                break;
            case LoadError.SERVER_ERROR:
                mBottomResultTextView.setText(mLoadingView.getArgs().getServerErrorText());
                break;
            case LoadError.NETWORK_ERROR:
                mBottomResultTextView.setText(mLoadingView.getArgs().getNetworkErrorText());
                break;
        }

    }

    public void bind(EmptyLoadingView loadingView) {
        mLoadingView = loadingView;
        // Links this notifiable to the loading view's notifiable.
        mNotifiable.linkTo(mLoadingView.mNotifiable);

        mBottomResultBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button reuses the loading view's refresh listener, which must be set
                // before the button is clicked.
                mLoadingView.getOnRefreshListener().onClick(v);
            }
        });
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        mBottomResultTextView = (TextView) findViewById(R.id.result_text);
        mBottomResultBtn = (Button) findViewById(R.id.refresh_btn);
    }
}
