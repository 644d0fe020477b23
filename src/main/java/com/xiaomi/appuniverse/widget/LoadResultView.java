/*
 * Shows the outcome of a load as a message, an image and one action button that serves either as a
 * retry button or as a success action. init must supply a LoadingArgs before reset, stopLoading or
 * the show helpers run, since they all read it. stopLoading first resets every child, then picks
 * texts, images and the button's listener from the args by result code. For network-type errors
 * with a Refreshable, a wrapper is registered with Refreshable.AutoRefresh so that refreshData
 * reaches the caller. Success and detachment unregister that wrapper.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.LoadError;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ViewUtils;

public class LoadResultView extends RelativeLayout {
    private static final String TAG = "LoadingResultView";

    private ImageView mResultImageView;
    private TextView mResultTextView;
    private Button mActionButton;
    /**
     * Set by init and read by every reset and show path, so it must not be null when those run.
     */
    private LoadingArgs mLoadingArgs;
    /**
     * Counts retry clicks; it only increases when a Refreshable is present at click time.
     */
    private int mRetryTimes = 0;
    private OnClickListener mOnRefreshListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a Refreshable, a click is ignored and not counted.
            if (mLoadingArgs.getRefreshable() != null) {
                ++mRetryTimes;
                mLoadingArgs.getRefreshable().clickToRefresh();
            }
        }
    };
    /**
     * 处理刷新或重启后，刷新数据动作
     */
    private Refreshable refreshable = new Refreshable() {
        @Override
        public void refreshData() {
            // Looks up the args' Refreshable on every call, so a Refreshable set after
            // registration still receives the refresh.
            if (mLoadingArgs.getRefreshable() != null) {
                mLoadingArgs.getRefreshable().refreshData();
            }
        }
    };

    public LoadResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void showMessage(String text) {
        // Empty or null text leaves the message as reset left it, which is invisible.
        if (!TextUtils.isEmpty(text)) {
            mResultTextView.setText(text);
            mResultTextView.setVisibility(VISIBLE);
        }
    }

    private void showResultImage(Drawable drawable) {
        // When the args want no result image, the image stays GONE as reset set it.
        if (mLoadingArgs.isNeedResultImage()) {
            mResultImageView.setVisibility(VISIBLE);
            mResultImageView.setImageDrawable(drawable);
        }
    }

    private void showRetryBtn() {
        // Without a Refreshable, the button keeps the state reset gave it.
        if (mLoadingArgs.getRefreshable() != null) {
            mActionButton.setVisibility(VISIBLE);
            mActionButton.setText(mLoadingArgs.getRetryBtnText());
            mActionButton.setOnClickListener(mOnRefreshListener);
        }
    }

    private void showSuccessBtn() {
        // All three conditions are needed. The success text is null by default, so the button
        // stays INVISIBLE unless the caller sets the text.
        if (mLoadingArgs.isNeedSuccessBtn() && !TextUtils.isEmpty(mLoadingArgs.getSuccessBtnText())
                && mLoadingArgs.getSuccessBtnListener() != null) {
            mActionButton.setVisibility(VISIBLE);
            mActionButton.setText(mLoadingArgs.getSuccessBtnText());
            mActionButton.setOnClickListener(mLoadingArgs.getSuccessBtnListener());
        } else {
            mActionButton.setVisibility(INVISIBLE);
        }
    }

    private void showSuccessImage() {
        if (mLoadingArgs.isNeedResultImage() && mLoadingArgs.getSuccessImg() != null) {
            mResultImageView.setImageDrawable(mLoadingArgs.getSuccessImg());
            mResultImageView.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns the same listener the retry button uses, so clicks routed through it also count in
     * getRetryTimes.
     */
    public View.OnClickListener getOnRefreshListener() {
        return mOnRefreshListener;
    }

    public int getRetryTimes() {
        return mRetryTimes;
    }

    public void init(LoadingArgs loadingArgs) {
        mLoadingArgs = loadingArgs;
    }

    @Override
    public void onDetachedFromWindow() {
        // Drops the auto-refresh registration so a detached view is not asked to refresh.
        Refreshable.AutoRefresh.unregister(refreshable);
        super.onDetachedFromWindow();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mResultImageView = (ImageView) ViewUtils.getViewById(this, R.id.image);
        mResultTextView = (TextView) ViewUtils.getViewById(this, R.id.message);
        mActionButton = (Button) ViewUtils.getViewById(this, R.id.action_button);
        DarkUtils.adaptDarkTextColor(mResultTextView, R.color.white_70_transparent);
        DarkUtils.adaptDarkTextColor(mActionButton, R.color.white_70_transparent);
    }

    public void reset() {
        // INVISIBLE keeps a child's space in the layout while GONE removes it. The image keeps its
        // space only when the args want a result image. The button keeps its space only when it
        // could become a retry or success button.
        mResultImageView.setVisibility(mLoadingArgs.isNeedResultImage() ? INVISIBLE : GONE);
        mResultTextView.setVisibility(INVISIBLE);
        final boolean noActionButton = (mLoadingArgs.getRefreshable() == null
                && !mLoadingArgs.isNeedSuccessBtn());
        mActionButton.setVisibility(noActionButton ? GONE : INVISIBLE);
    }

    public void setImmersiveTextStyle(boolean isImmersiveStyle) {
        Context context = getContext();
        // Returns early if init has not run yet.
        if (context == null || mLoadingArgs == null) {
            return;
        }
        if (isImmersiveStyle) {
            mResultTextView.setTextColor(ContextCompat.getColor(context, R.color.white_90_transparent));
            mActionButton.setTextColor(ContextCompat.getColor(context, R.color.white_70_transparent));
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.native_button_radius_background_immersive);
            mActionButton.setBackground(drawable);
        } else {
            // The non-immersive path changes only the button background; text colours stay as they
            // were.
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.native_button_radius_background);
            mActionButton.setBackground(drawable);
        }
    }

    public void setOffset(int left, int top) {
        // A positive value becomes left or top padding; otherwise the value itself is used as
        // right or bottom padding. For example, setOffset(-8, 12) sets padding (0, 12, -8, 0).
        // Values are used as given, without dp conversion.
        int dx = left > 0 ? 0 : left;
        int dy = top > 0 ? 0 : top;
        setPadding(left > 0 ? left : 0, top > 0 ? top : 0, dx, dy);
    }

    public void setSupportDarkMode(boolean isSupport) {
        // setTextAppearance(int) needs API 23. White is applied first so that a colour defined in
        // the style wins.
        if (isSupport && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mResultTextView.setTextColor(Color.WHITE);
            mResultTextView.setTextAppearance(R.style.TextAppearance_Title_Secondary);
            mActionButton.setTextColor(Color.WHITE);
            mActionButton.setTextAppearance(R.style.TextAppearance_Title_Secondary);
        }
    }

    public void setTextColor(int textColor) {
        mResultTextView.setTextColor(textColor);
        mActionButton.setTextColor(textColor);
    }

    /**
     * WEB_URL_TIMEOUT and LOAD_URL_FAILED are shown like NETWORK_ERROR. Any other code leaves
     * only the reset state. In simple mode, success shows nothing and network or server errors show
     * only a toast.
     */
    public void stopLoading(boolean isSimpleMode, int result) {
        // Clears the previous result first so views shown by an earlier call don't linger.
        reset();
        switch (result) {
            case LoadError.SUCCESS:
                if (!isSimpleMode) {
                    showMessage(mLoadingArgs.getSuccessText());
                    showSuccessBtn();
                    showSuccessImage();
                }
                // Runs in simple mode too, ending any auto-refresh registered by an earlier error.
                Refreshable.AutoRefresh.unregister(refreshable);
                break;
            case LoadError.NETWORK_ERROR:
                if (isSimpleMode) {
                    MarketApp.showToast(mLoadingArgs.getNetworkErrorText(), Toast.LENGTH_SHORT);
                } else {
                    // show retry
                    if (mLoadingArgs.getRefreshable() != null) {
                        // Registration happens only with a Refreshable to call. Server errors
                        // never register.
                        Refreshable.AutoRefresh.register(refreshable);
                    }
                    showMessage(mLoadingArgs.getNetworkErrorText());
                    showResultImage(mLoadingArgs.getNetworkErrorImg());
                    showRetryBtn();
                }
                break;
            case LoadError.SERVER_ERROR:
                if (isSimpleMode) {
                    MarketApp.showToast(mLoadingArgs.getServerErrorText(), Toast.LENGTH_SHORT);
                } else {
                    showMessage(mLoadingArgs.getServerErrorText());
                    showResultImage(mLoadingArgs.getServerErrorImg());
                    showRetryBtn();
                }
                break;
            // This branch doesn't check isSimpleMode, so even in simple mode the full message,
            // image and retry button are shown instead of a toast.
            case LoadError.WEB_URL_TIMEOUT:
            case LoadError.LOAD_URL_FAILED:
                if (mLoadingArgs.getRefreshable() != null) {
                    Refreshable.AutoRefresh.register(refreshable);
                }
                showMessage(mLoadingArgs.getNetworkErrorText());
                showResultImage(mLoadingArgs.getNetworkErrorImg());
                showRetryBtn();
                break;
        }
    }
}
