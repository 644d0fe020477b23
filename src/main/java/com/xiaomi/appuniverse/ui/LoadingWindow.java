/*
 * Shows a small loading panel, with a spinning image and an optional message, as a separate window
 * added directly to the activity's WindowManager. Chained setters change the shared layout params,
 * which show hands to addView. A Back key press in RootView reports a cancel. Only when the window
 * is cancelable does that cancel dismiss it and call the caller's listener. isShown makes repeated
 * show or dismiss calls do nothing.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.view.AnimatedRotateDrawable;

public class LoadingWindow {
    private Activity activity;
    private boolean isShown;
    private RootView rootView;
    private WindowManager.LayoutParams layoutParams;
    private OnCancelListener onCancelListenerWrapped;
    private OnDismissListener onDismissListener;
    private boolean cancelable = true;
    private boolean dismissed = false;
    private ImageView loadingView;
    private AnimatedRotateDrawable loadingDrawable;

    public LoadingWindow(Activity activity) {
        this.activity = activity;

        layoutParams = new WindowManager.LayoutParams();
        // A sub-panel type ties the window to the activity's window and draws it above the
        // activity's content.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.CENTER;
        // FLAG_NOT_FOCUSABLE is not set, so the window takes focus and receives the Back key.
        layoutParams.flags = LayoutParams.FLAG_KEEP_SCREEN_ON;

        // The layout is inflated with no parent because it becomes the root of its own window. Its
        // root element must be a RootView, or the cast fails.
        rootView = (RootView) LayoutInflater.from(activity).inflate(R.layout.loading_window, null);
        rootView.setOnCancelListener(onCancelListener);

        // get loading_view
        loadingView = (ImageView) rootView.findViewById(R.id.loadingView);
        loadingDrawable = new AnimatedRotateDrawable(loadingView, R.drawable.loading_window_circle);
        // 60 frames of 16 ms each give a cycle of 960 ms.
        loadingDrawable.setFramesCount(60); // 60 frames totally
        loadingDrawable.setFramesDuration(16); // each frame durates 16 ms(60FPS)
        loadingView.setImageDrawable(loadingDrawable.asDrawable());
    }

    public void dismiss() {
        // The dismiss listener fires only when a shown window is actually removed.
        if (!isShown) {
            return;
        }
        isShown = false;
        loadingDrawable.destroy();
        activity.getWindowManager().removeView(rootView);
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }

    public LoadingWindow setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public LoadingWindow setDimAmount(float amount) {
        // An amount of zero or less is ignored. For example, 0.5 sets a half dim and adds
        // FLAG_DIM_BEHIND to the flags already set.
        if (amount > 0) {
            layoutParams.dimAmount = amount;
            layoutParams.flags |= LayoutParams.FLAG_DIM_BEHIND;
        }
        return this;
    }

    public LoadingWindow setFlag(int flags) {
        // This replaces every flag, including FLAG_KEEP_SCREEN_ON and any dim flag, so call it
        // before setDimAmount when both are needed.
        layoutParams.flags = flags;
        return this;
    }

    public LoadingWindow setGravity(int gravity) {
        layoutParams.gravity = gravity;
        return this;
    }

    public LoadingWindow setMessage(String msg) {
        rootView.setMessage(msg);
        return this;
    }

    public LoadingWindow setOnCancelListener(OnCancelListener listener) {
        onCancelListenerWrapped = listener;
        // Setting a listener makes the window cancelable again, overriding an earlier
        // setCancelable(false), so call order matters.
        cancelable = true;
        return this;
    }

    public LoadingWindow setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
        return this;
    }

    public LoadingWindow setSize(int width, int height) {
        // Negative sizes are rejected. Because WRAP_CONTENT and MATCH_PARENT are negative
        // constants, this setter cannot restore them once a fixed size is set.
        if (width >= 0 && height >= 0) {
            layoutParams.width = width;
            layoutParams.height = height;
        }
        return this;
    }

    public LoadingWindow setVerticalMargin(float margin) {
        // verticalMargin is a fraction of the container height, and only positive values are
        // applied.
        if (margin > 0) {
            layoutParams.verticalMargin = margin;
        }
        return this;
    }

    public void show() {
        // Setters change layoutParams in place without updateViewLayout, so they take effect only
        // when addView runs here.
        if (isShown) {
            return;
        }
        if (!dismissed) {
            isShown = true;
            activity.getWindowManager().addView(rootView, layoutParams);
        } else {
            throw new RuntimeException("the LoadingWindow has been dismissed");
        }
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor hands it to rootView.
     */
    private OnCancelListener onCancelListener = new OnCancelListener() {
        @Override
        public void onCancel() {
            // RootView consumes the Back key either way, so Back does nothing while the window is
            // not cancelable.
            if (!cancelable) {
                return;
            }

            // The window is removed first, so onDismiss runs before the caller's onCancel.
            dismiss();

            if (onCancelListenerWrapped != null) {
                onCancelListenerWrapped.onCancel();
            }
        }
    };

    public static class RootView extends FrameLayout {

        private TextView messageView;
        private OnCancelListener onCancelListener;

        public RootView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Only the key code is checked, not the action, so a press and a release each report a
            // cancel if both reach this view.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (onCancelListener != null) {
                    onCancelListener.onCancel();
                }
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        }

        @Override
        public void onFinishInflate() {
            super.onFinishInflate();
            // messageView is looked up once inflation finishes, which setMessage depends on.
            messageView = (TextView) findViewById(R.id.message);
        }

        public void setMessage(String msg) {
            // A null or empty message hides the text view instead of showing it blank.
            if (!TextUtils.isEmpty(msg)) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(msg);
            } else {
                messageView.setVisibility(View.GONE);
            }
        }

        public void setOnCancelListener(OnCancelListener onCancelListener) {
            this.onCancelListener = onCancelListener;
        }
    }

    /**
     * Called after a cancel that was allowed, once the window is already dismissed.
     */
    public interface OnCancelListener {
        void onCancel();
    }

    /**
     * Called each time a shown window is removed, whether by dismiss or by a cancel.
     */
    public interface OnDismissListener {
        void onDismiss();
    }
}
