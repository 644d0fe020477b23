/*
 * Hosts a progress child and a result child, places them vertically according to a layout type,
 * switches their visibility, and counts network-type load failures so it can offer a diagnostics
 * dialog. After inflation, onFinishInflate finds both children, selects the screen-top layout and
 * hides everything. On each layout pass the normal layout runs first; the children's top margins
 * are then recomputed, and the children are laid out again if any margin changed. Subclasses call
 * onStartLoading and onStopLoading around each load, and failures reported there feed the dialog
 * counter. A static flag, shared by every instance, keeps a second diagnostics dialog from opening
 * while one is showing.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.feedback.FeedbackActivity;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.model.LoadError;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.DarkUtils;

import miuix.appcompat.app.AlertDialog;

/**
 * Base view that shows a loading progress view or a load result view on screen.
 * <p/>
 * After repeated network failures it offers a network diagnostics dialog.
 */
public class BaseLoadingView extends FrameLayout {
    /**
     * The layout type of LoadingView.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_ALIGN_SCREEN_TOP = 1;
    public static final int TYPE_CENTER_IN_LAYOUT = 2;
    public static final int TYPE_ALIGN_TOP = 3;

    /**
     * Fraction of the space left after subtracting the child's height from the display height,
     * used as the child's top position on screen.
     */
    private static final float DEFAULT_LOADING_PROGRESS_TOP_MARGIN_RATIO_IN_SCREEN = 0.46f;
    private static final float DEFAULT_LOADING_RESULT_TOP_MARGIN_RATIO_IN_SCREEN = 0.48f;
    /**
     * Read once, when the class is loaded, from the application context, so AppGlobals must hold a
     * context before any instance is created.
     */
    private static final int DEFAULT_TOP_MARGIN = AppGlobals.getContext().getResources().getDimensionPixelSize(R.dimen.empty_loading_view_margin_top);

    /**
     * Number of network-type failures after which the diagnostics dialog is offered.
     */
    private static final int MAX_NO_NETWORK_COUNT = 3;

    protected LoadProgressView mLoadingView;

    protected LoadResultView mResultView;

    private int mLayoutType = TYPE_NONE;

    /**
     * Field initializers run after the FrameLayout constructor, so getContext() already returns
     * the constructor's context here.
     */
    protected final LoadingArgs mLoadingArgs = LoadingArgs.newInstance(getContext());

    //value for TYPE_ALIGN_SCREEN_TOP, -1 means the ratios are used instead
    private int mTopMarginAlignScreenTop = -1;
    //value for TYPE_ALIGN_SCREEN_TOP
    private float mProgressTopMarginRatioAlignScreenTop = DEFAULT_LOADING_PROGRESS_TOP_MARGIN_RATIO_IN_SCREEN;
    //value for TYPE_ALIGN_SCREEN_TOP
    private float mResultViewTopMarginRatioAlignScreenTop = DEFAULT_LOADING_RESULT_TOP_MARGIN_RATIO_IN_SCREEN;
    //value for TYPE_ALIGN_TOP
    private int mTopMargin = DEFAULT_TOP_MARGIN;

    /**
     * Reset to 0 when a load starts and set to the final code when it stops.
     */
    private int mOldErrorCode = 0;

    /**
     * Counted per instance and never reset, so every network failure from the third onward tries
     * to show the dialog.
     */
    private int mNoNetworkCount;

    private boolean mTransparent = false;

    private boolean mIsPopup = false;

    /**
     * Static, so it is shared by all loading views in the process. It is set after show() and
     * cleared by the dismiss listener.
     */
    private static boolean sIsNoNetworkDialogShowing;

    public BaseLoadingView(Context context) {
        super(context);
    }

    public BaseLoadingView(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    /**
     * Converts a fixed on-screen y into a margin inside this view by subtracting this view's own
     * screen y. For example, a target of 500 with the view at y 200 gives 300, and the result is
     * clamped to 0 when the view starts below the target.
     */
    private boolean adjustContentPositionAlignScreenTopWithMargin() {
        int[] absoluteLocation = new int[2];
        getLocationOnScreen(absoluteLocation); // 考虑layout类型，判断loadingview的y坐标
        int topMargin = Math.max(mTopMarginAlignScreenTop - absoluteLocation[1], 0);
        boolean isAdjusted = adjustViewTopMargin(mResultView, topMargin);
        // 考虑loadingview和resultview同一位置
        isAdjusted |= adjustViewTopMargin(mLoadingView, topMargin
                + (mResultView.getMeasuredHeight() - mLoadingView.getMeasuredHeight()) / 2);
        return isAdjusted;
    }

    private boolean adjustContentPositionAlignScreenTopWithRatio() {
        // The non-short-circuit | makes sure both children are adjusted even when the first one
        // already changed.
        return adjustContentPositionAlignScreenTopWithRatio(mResultView, mResultViewTopMarginRatioAlignScreenTop)
                | adjustContentPositionAlignScreenTopWithRatio(mLoadingView, mProgressTopMarginRatioAlignScreenTop);
    }

    private boolean adjustContentPositionAlignTop() {
        boolean isAdjusted = adjustViewTopMargin(mResultView, mTopMargin);
        isAdjusted |= adjustViewTopMargin(mLoadingView, mTopMargin
                + (mResultView.getMeasuredHeight() - mLoadingView.getMeasuredHeight()) / 2);
        return isAdjusted;
    }

    private void adjustGravity(int gravity) {
        // Horizontal centring is always added, so TOP becomes TOP|CENTER_HORIZONTAL. The casts
        // require both children to be direct children of this FrameLayout.
        gravity = gravity | Gravity.CENTER_HORIZONTAL;
        android.widget.FrameLayout.LayoutParams resultParams = (android.widget.FrameLayout.LayoutParams) mResultView.getLayoutParams();
        resultParams.gravity = gravity;
        mResultView.setLayoutParams(resultParams);

        android.widget.FrameLayout.LayoutParams progressParams = (android.widget.FrameLayout.LayoutParams) mLoadingView.getLayoutParams();
        progressParams.gravity = gravity;
        mLoadingView.setLayoutParams(progressParams);
    }

    /**
     * Only edits the params object, without requesting a new layout. onLayout re-runs the layout
     * when this returns true.
     */
    private boolean adjustViewTopMargin(View view, int topMargin) {
        android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) view.getLayoutParams();
        if (params.topMargin != topMargin) {
            params.topMargin = topMargin;
            return true;
        }
        return false;
    }

    private void handleNetworkError() {
        mNoNetworkCount++;
        if (mNoNetworkCount >= MAX_NO_NETWORK_COUNT) {
            showNetworkDiagnosticsDialog();
        }
    }

    /**
     * Does nothing if a dialog is already up or the hosting activity is not active. The positive
     * button opens the feedback screen with the network_error extra and records a click event.
     */
    private void showNetworkDiagnosticsDialog() {
        if (sIsNoNetworkDialogShowing) {
            return;
        }

        final Context context = getContext();
        if (!ActivityMonitor.isActive(context)) { // 判断页面activity是否存活与激活状态
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog_Theme_DayNight);
        builder.setTitle(R.string.dialog_title_loading_no_network);
        builder.setMessage(R.string.dialog_message_loading_no_network);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() { // 对话框设置dismiss监听
            @Override
            public void onDismiss(DialogInterface dialog) {
                sIsNoNetworkDialogShowing = false;
            }
        });
        builder.setNegativeButton(R.string.dialog_no_network_btn_cancel, null);
        builder.setPositiveButton(R.string.dialog_no_network_btn_diagnostics, (dialogInterface, i) -> {
            final Intent intent = new Intent(context, FeedbackActivity.class);
            intent.putExtra("network_error", true);
            context.startActivity(intent);
            AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "networkErrorDialog", AnalyticParams.commonParams());
        });
        builder.show();
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "networkErrorDialog", AnalyticParams.commonParams());
        sIsNoNetworkDialogShowing = true;
    }

    private boolean tryAdjustContentPosition() {
        // A zero height means there is nothing to position against yet. Centre and none types
        // return false because gravity alone places their children.
        if (getHeight() == 0) {
            return false;
        }
        switch (mLayoutType) {
            case TYPE_ALIGN_SCREEN_TOP:
                return adjustContentPositionAlignScreenTop();
            case TYPE_ALIGN_TOP:
                return adjustContentPositionAlignTop();
        }

        return false;
    }

    protected boolean adjustContentPositionAlignScreenTop() {
        // -1 means no fixed screen margin was set, so the display-height ratios are used instead.
        if (mTopMarginAlignScreenTop != -1) {
            return adjustContentPositionAlignScreenTopWithMargin();
        } else {
            return adjustContentPositionAlignScreenTopWithRatio();
        }
    }

    public final LoadingArgs getArgs() {
        return mLoadingArgs;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must contain these ids with these exact view types, otherwise the
        // cast or the init call below fails.
        mLoadingView = (LoadProgressView) findViewById(R.id.progress_container);
        mResultView = (LoadResultView) findViewById(R.id.load_result);

        mResultView.init(mLoadingArgs);
        // Re-applies whatever transparency and popup flags were set before inflation finished.
        setTransparent(mTransparent, mIsPopup);

        // mLayoutType starts as TYPE_NONE, so this call passes the same-type check and applies top
        // gravity.
        setLayoutType(TYPE_ALIGN_SCREEN_TOP); // 设置align screen top

        // The whole view is hidden and both children are made invisible until a subclass shows one
        // of them.
        setVisibility(View.GONE);
        showResultView(false); // 设置result不显示
        showLoadingView(false); // 设置load不显示
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The first pass gives the children their measured sizes and gives this view its screen
        // location. If the margins then change, a second pass places the children with the new
        // margins in the same layout.
        super.onLayout(changed, left, top, right, bottom);
        if (tryAdjustContentPosition()) {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    protected final void onStartLoading() {
        mOldErrorCode = 0;
    }

    /**
     * Only the three codes below count toward the diagnostics dialog; any other code is stored
     * without being counted.
     */
    protected final void onStopLoading(int errorCode) {
        mOldErrorCode = errorCode;
        // error codes counted as network failures
        if (errorCode == LoadError.LOAD_URL_FAILED || errorCode == LoadError.WEB_URL_TIMEOUT
                || errorCode == LoadError.NETWORK_ERROR) {
            handleNetworkError();
        }
    }

    public void setImmersiveTextStyle(boolean immersive) {
        if (mResultView != null) {
            mResultView.setImmersiveTextStyle(immersive);
        }
    }

    /**
     * Set the layout type of LoadingView.
     *
     * @param layoutType The type of LoadingView.
     */
    public final void setLayoutType(int layoutType) {
        // Setting the same type again does nothing. TYPE_NONE and unknown values store the type
        // but leave the current gravity unchanged.
        if (mLayoutType == layoutType) { // 布局Type相同，不调整
            return;
        }
        mLayoutType = layoutType;
        switch (mLayoutType) {
            case TYPE_ALIGN_SCREEN_TOP:
            case TYPE_ALIGN_TOP:
                adjustGravity(Gravity.TOP);
                break;
            case TYPE_CENTER_IN_LAYOUT:
                adjustGravity(Gravity.CENTER);
                break;
        }
    }

    /**
     * Set the offset of displaying view.
     */
    public void setOffset(int offsetX, int offsetY) {
        if (mLoadingView != null) { // loadview设置offset
            mLoadingView.setOffSet(offsetX, offsetY);
        }
        if (mResultView != null) {
            mResultView.setOffset(offsetX, offsetY);
        }
    }

    public void setSupportDarkMode(boolean supportDarkMode) {
        if (mResultView != null) {
            mResultView.setSupportDarkMode(supportDarkMode);
        }
    }

    public void setTextColor(int textColor) {
        if (mResultView != null) {
            mResultView.setTextColor(textColor);
        }
    }

    /**
     * Set top margin of Loading View. Default get the value from {@link R.dimen#empty_loading_view_margin_top}.
     */
    public void setTopMargin(int topMargin) {
        // The result depends on the current layout type, so call this after setLayoutType. For any
        // type other than align-top, a value here switches screen-top placement from ratios to a
        // fixed margin. The change applies at the next layout pass.
        if (mLayoutType == TYPE_ALIGN_TOP) {
            mTopMargin = topMargin;
        } else {
            mTopMarginAlignScreenTop = topMargin;
        }
    }

    public void setTransparent(boolean transparent) {
        setTransparent(transparent, false);
    }

    protected final void showLoadingView(boolean show) {
        // INVISIBLE rather than GONE keeps the child measured, so its height is still available to
        // the margin calculations.
        mLoadingView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    protected final void showResultView(boolean show) {
        mResultView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void setTransparent(boolean transparent, boolean isPopup) {
        mTransparent = transparent;
        mIsPopup = isPopup;
        // Opaque popups get the popup drawable, other opaque views get the dark-mode-aware colour,
        // and transparent ones get no background.
        if (!mTransparent) {
            if (mIsPopup) {
                setBackground(getResources().getDrawable(R.drawable.bg_popup_detail_base));
            } else {
                setBackgroundColor(DarkUtils.getBackgroundColorAdaptDark());
            }
        } else {
            setBackground(null);
        }
    }

    private boolean adjustContentPositionAlignScreenTopWithRatio(View view, float ratio) {
        int[] absoluteLocation = new int[2];
        getLocationOnScreen(absoluteLocation);
        int measuredHeight = view.getMeasuredHeight();
        // For example, a 2400 px display, a 400 px child and a ratio of 0.48 give (2400 - 400) *
        // 0.48 = 960. With this view at screen y 200, the margin is 760, and it never goes below
        // 0.
        return adjustViewTopMargin(view, Math.max(0, (int) ((Client.getDisplayHeightPixels() - measuredHeight) * ratio) - absoluteLocation[1]));
    }
}
