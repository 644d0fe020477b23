/*
 * Wraps a PopupWindow. PopupWindowBuilder collects settings into the fields of one
 * CommonPopWindow, and build applies them when create is called. Each show method does nothing
 * until build has run; it then dims the host activity window if asked and shows the popup. The
 * popup's dismiss listener undoes the dimming. The dimmed window is kept in a field between
 * dimBackground and restoreBackground, so the two work as a pair around one showing. build also
 * measures the content view so that showAsAnchor can use its height.
 */
package com.xiaomi.appuniverse.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A PopupWindow set up through PopupWindowBuilder: content view, size, focus, outside touch,
 * clipping, and an optional dimming of the screen behind it while it shows.
 */
public class CommonPopWindow {
    /**
     * This value goes into the activity window's alpha while the popup shows.
     */
    private static final float DARK_BACKGROUND_ALPHA = 0.5f;

    /**
     * Where showAsAnchor puts the window against its anchor.
     */
    public enum VerticalGravity {
        ABOVE,
        BELOW
    }

    private final Context mContext;
    private View mContentView;
    private int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * By default the popup takes focus and reacts to touches outside it.
     */
    private boolean mFocusable = true;
    private boolean mOutsideTouchable = true;
    private boolean mClippingEnable = true;
    private boolean mBackgroundDark = false;
    private PopupWindow mPopupWindow;
    private Window mDimmedWindow;

    private CommonPopWindow(Context context) {
        mContext = context;
    }

    private CommonPopWindow build() {
        // mContentView is read directly here, so setView must be called before create.
        mPopupWindow = new PopupWindow(mContentView, mWidth, mHeight, mFocusable);
        mPopupWindow.setOutsideTouchable(mOutsideTouchable);
        mPopupWindow.setClippingEnabled(mClippingEnable);
        // A transparent background is set so the content view's own look shows.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Every dismissal runs restoreBackground, whether through dissmiss, a touch outside or
        // back.
        mPopupWindow.setOnDismissListener(this::restoreBackground);
        // Measuring without constraints gives the content's natural size, which showAsAnchor
        // reads.
        mContentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return this;
    }

    public PopupWindow getPopupWindow() {
        return mPopupWindow;
    }

    public void showAsDropDown(View anchor, int xOffset, int yOffset) {
        if (mPopupWindow != null) {
            dimBackground();
            mPopupWindow.showAsDropDown(anchor, xOffset, yOffset);
        }
    }

    public void showAsDropDown(View anchor, int xOffset, int yOffset, int gravity) {
        if (mPopupWindow != null) {
            dimBackground();
            mPopupWindow.showAsDropDown(anchor, xOffset, yOffset, gravity);
        }
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (mPopupWindow != null) {
            dimBackground();
            mPopupWindow.showAtLocation(parent, gravity, x, y);
        }
    }

    /**
     * Shows the window below or above the anchor, its left edge at the anchor's plus xOffset,
     * moved down by yOffset.
     */
    public void showAsAnchor(View anchor, VerticalGravity verticalGravity, int xOffset, int yOffset) {
        if (mPopupWindow == null) {
            return;
        }
        int y = yOffset;
        if (verticalGravity == VerticalGravity.ABOVE) {
            // Take an anchor 100 px high, content 300 px high and yOffset 10: y is 10 - 400 =
            // -390. The popup's top is then 290 px above the anchor's top and its bottom 10 px
            // below it.
            y -= anchor.getHeight() + mContentView.getMeasuredHeight();
        }
        dimBackground();
        mPopupWindow.showAsDropDown(anchor, xOffset, y);
    }

    public void dissmiss() {
        // A dismiss call when nothing is showing does nothing.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private void dimBackground() {
        // Without enableBackgroundDark(true) the window is never touched.
        if (!mBackgroundDark) {
            return;
        }
        Activity activity = findActivity(mContext);
        // With no Activity in the context chain nothing is dimmed, and mDimmedWindow keeps its
        // previous value.
        if (activity == null) {
            return;
        }
        mDimmedWindow = activity.getWindow();
        WindowManager.LayoutParams params = mDimmedWindow.getAttributes();
        params.alpha = DARK_BACKGROUND_ALPHA;
        mDimmedWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mDimmedWindow.setAttributes(params);
    }

    private void restoreBackground() {
        if (mDimmedWindow != null) {
            WindowManager.LayoutParams params = mDimmedWindow.getAttributes();
            params.alpha = 1f;
            mDimmedWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            mDimmedWindow.setAttributes(params);
            // Cleared so that a later dismissal without dimming restores nothing.
            mDimmedWindow = null;
        }
    }

    private static Activity findActivity(Context context) {
        // Unwraps wrappers until an Activity turns up. A chain that ends in a non-wrapper context
        // without one gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static class PopupWindowBuilder {
        /**
         * The builder writes straight into the private fields of the instance that create returns.
         * Calling create again builds a new PopupWindow on that same instance.
         */
        private final CommonPopWindow mCommonPopWindow;

        public PopupWindowBuilder(Context context) {
            mCommonPopWindow = new CommonPopWindow(context);
        }

        public PopupWindowBuilder setView(View contentView) {
            mCommonPopWindow.mContentView = contentView;
            return this;
        }

        /**
         * Width and height in pixels, or LayoutParams.MATCH_PARENT (-1) / WRAP_CONTENT (-2).
         */
        public PopupWindowBuilder size(int width, int height) {
            mCommonPopWindow.mWidth = width;
            mCommonPopWindow.mHeight = height;
            return this;
        }

        public PopupWindowBuilder setFocusable(boolean focusable) {
            mCommonPopWindow.mFocusable = focusable;
            return this;
        }

        public PopupWindowBuilder setOutsideTouchable(boolean outsideTouchable) {
            mCommonPopWindow.mOutsideTouchable = outsideTouchable;
            return this;
        }

        public PopupWindowBuilder setClippingEnable(boolean clippingEnable) {
            mCommonPopWindow.mClippingEnable = clippingEnable;
            return this;
        }

        /**
         * Dims the activity behind the window while it shows.
         */
        public PopupWindowBuilder enableBackgroundDark(boolean backgroundDark) {
            mCommonPopWindow.mBackgroundDark = backgroundDark;
            return this;
        }

        public CommonPopWindow create() {
            return mCommonPopWindow.build();
        }
    }
}
