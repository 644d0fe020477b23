// Stand-in for miuix.appcompat.app.AlertDialog (MIUI appcompat library): a real dialog with title, message, custom view and buttons, on AndroidX AppCompatDialog.
package miuix.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import miuix.appcompat.internal.widget.DialogParentPanel2;

public class AlertDialog extends AppCompatDialog implements DialogInterface {
    private static final int[] BUTTON_IDS = {android.R.id.button1, android.R.id.button2, android.R.id.button3};
    private static final int[] BUTTON_WHICH = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};

    private CharSequence mTitle;
    private View mCustomTitle;
    private CharSequence mMessage;
    private View mView;
    private final CharSequence[] mButtonTexts = new CharSequence[3];
    private final OnClickListener[] mButtonListeners = new OnClickListener[3];

    private TextView mTitleView;
    private TextView mMessageView;
    private FrameLayout mCustomPanel;
    private final Button[] mButtons = new Button[3];

    protected AlertDialog(Context context) {
        this(context, 0);
    }

    protected AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    private static int indexOf(int which) {
        for (int i = 0; i < BUTTON_WHICH.length; i++) {
            if (BUTTON_WHICH[i] == which) {
                return i;
            }
        }
        throw new IllegalArgumentException("Button does not exist: " + which);
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        DialogParentPanel2 panel = new DialogParentPanel2(context);
        panel.setId(androidx.appcompat.R.id.parentPanel);
        int padding = dp(24);
        panel.setPadding(padding, padding, padding, dp(12));

        if (mCustomTitle != null) {
            panel.addView(mCustomTitle);
        } else {
            mTitleView = new TextView(context);
            mTitleView.setId(androidx.appcompat.R.id.alertTitle);
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mTitleView.setPadding(0, 0, 0, dp(12));
            panel.addView(mTitleView);
        }

        ScrollView messagePanel = new ScrollView(context);
        mMessageView = new TextView(context);
        mMessageView.setId(android.R.id.message);
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messagePanel.addView(mMessageView);
        panel.addView(messagePanel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        mCustomPanel = new FrameLayout(context);
        mCustomPanel.setId(android.R.id.custom);
        panel.addView(mCustomPanel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttonPanel = new LinearLayout(context);
        buttonPanel.setGravity(Gravity.END);
        buttonPanel.setPadding(0, dp(12), 0, 0);
        // Neutral, negative, positive from start to end, as the platform dialog lays them out.
        for (int i = BUTTON_IDS.length - 1; i >= 0; i--) {
            final int which = BUTTON_WHICH[i];
            Button button = new Button(context);
            button.setId(BUTTON_IDS[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickListener listener = mButtonListeners[indexOf(which)];
                    if (listener != null) {
                        listener.onClick(AlertDialog.this, which);
                    }
                    dismiss();
                }
            });
            mButtons[i] = button;
            buttonPanel.addView(button);
        }
        panel.addView(buttonPanel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(panel);
        bindTitle();
        bindMessage();
        bindView();
        bindButtons();
    }

    private void bindTitle() {
        if (mTitleView != null) {
            mTitleView.setText(mTitle);
            mTitleView.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
        }
    }

    private void bindMessage() {
        if (mMessageView != null) {
            mMessageView.setText(mMessage);
            ((View) mMessageView.getParent()).setVisibility(
                    TextUtils.isEmpty(mMessage) ? View.GONE : View.VISIBLE);
        }
    }

    private void bindView() {
        if (mCustomPanel != null) {
            mCustomPanel.removeAllViews();
            if (mView != null) {
                if (mView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mView.getParent()).removeView(mView);
                }
                mCustomPanel.addView(mView);
            }
            mCustomPanel.setVisibility(mView == null ? View.GONE : View.VISIBLE);
        }
    }

    private void bindButtons() {
        for (int i = 0; i < mButtons.length; i++) {
            if (mButtons[i] != null) {
                mButtons[i].setText(mButtonTexts[i]);
                mButtons[i].setVisibility(TextUtils.isEmpty(mButtonTexts[i]) ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mTitle = title;
        bindTitle();
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    public void setCustomTitle(View customTitle) {
        mCustomTitle = customTitle;
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
        bindMessage();
    }

    public void setView(View view) {
        mView = view;
        bindView();
    }

    public void setButton(int which, CharSequence text, OnClickListener listener) {
        int index = indexOf(which);
        mButtonTexts[index] = text;
        mButtonListeners[index] = listener;
        bindButtons();
    }

    /** The button, once the dialog has been created (shown); null before. */
    public Button getButton(int which) {
        // An unknown which throws IllegalArgumentException here through indexOf, where the
        // platform AlertDialog's getButton gives null.
        return mButtons[indexOf(which)];
    }

    /** The message's text view, once the dialog has been created (shown); null before. */
    public TextView getMessageView() {
        return mMessageView;
    }

    public static class Builder {
        private final Context mContext;
        private final int mTheme;
        private CharSequence mTitle;
        private View mCustomTitle;
        private CharSequence mMessage;
        private View mView;
        private final CharSequence[] mButtonTexts = new CharSequence[3];
        private final OnClickListener[] mButtonListeners = new OnClickListener[3];
        private boolean mCancelable = true;
        private OnCancelListener mOnCancelListener;
        private OnDismissListener mOnDismissListener;
        private OnKeyListener mOnKeyListener;
        private OnShowListener mOnShowListener;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int theme) {
            mContext = context;
            mTheme = theme;
        }

        public Context getContext() {
            return mContext;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setCustomTitle(View customTitleView) {
            mCustomTitle = customTitleView;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(mContext.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        /** The layout is inflated here, with the builder's context. */
        public Builder setView(int layoutResId) {
            // Inflating with no parent here drops the layout_ attributes of the layout's root, so
            // the view takes the custom panel's default wrap-content params; the platform builder
            // instead keeps the id and inflates into the dialog's custom panel when the dialog is
            // made.
            return setView(LayoutInflater.from(mContext).inflate(layoutResId, null));
        }

        private Builder setButton(int which, CharSequence text, OnClickListener listener) {
            int index = indexOf(which);
            mButtonTexts[index] = text;
            mButtonListeners[index] = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            return setButton(BUTTON_POSITIVE, mContext.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            return setButton(BUTTON_POSITIVE, text, listener);
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            return setButton(BUTTON_NEGATIVE, mContext.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            return setButton(BUTTON_NEGATIVE, text, listener);
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener onCancelListener) {
            mOnCancelListener = onCancelListener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener onDismissListener) {
            mOnDismissListener = onDismissListener;
            return this;
        }

        public Builder setOnKeyListener(OnKeyListener onKeyListener) {
            mOnKeyListener = onKeyListener;
            return this;
        }

        public Builder setOnShowListener(OnShowListener onShowListener) {
            mOnShowListener = onShowListener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(mContext, mTheme);
            dialog.setTitle(mTitle);
            dialog.setCustomTitle(mCustomTitle);
            dialog.setMessage(mMessage);
            dialog.setView(mView);
            for (int i = 0; i < BUTTON_WHICH.length; i++) {
                if (mButtonTexts[i] != null) {
                    dialog.setButton(BUTTON_WHICH[i], mButtonTexts[i], mButtonListeners[i]);
                }
            }
            dialog.setCancelable(mCancelable);
            if (mCancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(mOnCancelListener);
            dialog.setOnDismissListener(mOnDismissListener);
            dialog.setOnKeyListener(mOnKeyListener);
            dialog.setOnShowListener(mOnShowListener);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
