/*
 * Wraps a text view and an expand button, both found by id once the layout is inflated, and shows
 * the button only while the text is collapsed and canExpand allows expanding. Clicking either
 * child expands the view. Listeners run only on a real change to expanded. Most setters update the
 * text view and then call updateView, which waits until onMeasure has run once. onMeasure records
 * the text view's size, then replays any pending update. isEllipsized uses that recorded width to
 * lay the text out off-screen and count its lines.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;

import java.util.ArrayList;
import java.util.List;

public class ExpandableTextView extends FrameLayout {
    /**
     * Integer.MAX_VALUE means no line limit; while mMaxLines still holds it, isEllipsized answers
     * false without laying anything out.
     */
    private static final int MAX_LINES_DEFAULT = Integer.MAX_VALUE;

    private View mExpandButton;
    private boolean mIsExpand;
    private boolean mIsMeasured;
    private String mText;
    private TextView mTextView;

    /**
     * Size of the text view from the last recorded measure; -1 until then, which isEllipsized
     * treats as not measured.
     */
    private int mLastWidth = -1;
    private int mLastHeight = -1;

    private int mMaxLines = MAX_LINES_DEFAULT;
    /**
     * Set when an update was asked for before the first measure, or when the recorded size
     * changed, so onMeasure runs it.
     */
    private boolean mNeedUpdateView;

    private float mLineSpacingMultiplier = 1.0f;
    private float mLineSpacingExtra = 0.0f;

    private List<OnExpandListener> mExpandListeners;
    private boolean mIsForceEnabled = false;

    public static interface OnExpandListener {
        public void onExpand(ExpandableTextView tv);
    }

    public ExpandableTextView(Context context) {
        super(context);
        mExpandListeners = new ArrayList<OnExpandListener>();
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mExpandListeners = new ArrayList<OnExpandListener>();
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mExpandListeners = new ArrayList<OnExpandListener>();
    }

    /**
     * Returning false keeps the view collapsed: setExpand turns every request into false and the
     * button stays hidden.
     */
    protected boolean canExpand() {
        return true;
    }

    private void updateExpandButton() {
        if (!isExpand() && canExpand()) {
            if (mExpandButton.getVisibility() != View.VISIBLE)
                mExpandButton.setVisibility(View.VISIBLE);
        } else {
            if (mExpandButton.getVisibility() != View.GONE)
                mExpandButton.setVisibility(View.GONE);
        }
    }

    public void addExpandListener(OnExpandListener listener) {
        mExpandListeners.add(listener);
    }

    public TextView getMainTextView() {
        return mTextView;
    }

    /**
     * Returns early if either child id is missing; the setters dereference mTextView and so need
     * it to have been found.
     */
    protected void initialize() {
        mTextView = (TextView) findViewById(R.id.expandable_textview);
        mExpandButton = (View) findViewById(R.id.expand_button);

        if (mTextView == null || mExpandButton == null) {
            return;
        }

        mExpandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpand(true, true);
            }
        });

        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setExpand(true, true);
            }
        });
    }

    /**
     * Collapsed text counts as ellipsized when, laid out at the last measured width minus
     * horizontal padding, it takes more than mMaxLines lines. Example: width 300 with 10 padding
     * per side leaves 280; if mText wraps to 5 lines there and mMaxLines is 3, the answer is true.
     */
    public boolean isEllipsized() {
        if (mIsExpand || mText == null || mTextView == null || mMaxLines == MAX_LINES_DEFAULT
                || mLastWidth < 0 || mLastHeight < 0) {
            return false;
        }

        int maxAvailWidth = mLastWidth - mTextView.getPaddingLeft()
                - mTextView.getPaddingRight();
        if (maxAvailWidth < 0)
            return true;

        // Uses the text view's paint and the spacing stored by setLineSpacing, so the count
        // follows this view's settings.
        int lineCount = (new StaticLayout(mText, mTextView.getPaint(), maxAvailWidth,
                Layout.Alignment.ALIGN_NORMAL, mLineSpacingMultiplier, mLineSpacingExtra, false))
                .getLineCount();

        if (lineCount > mMaxLines) {
            return true;
        }

        return false;
    }

    public boolean isExpand() {
        return mIsExpand;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initialize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mIsMeasured = true;

        if (mTextView != null) {
            // The size is recorded only when both width and height differ from the stored values;
            // a change in just one keeps the old record.
            if (mLastWidth != mTextView.getMeasuredWidth()
                    && mLastHeight != mTextView.getMeasuredHeight()) {
                mLastWidth = mTextView.getMeasuredWidth();
                mLastHeight = mTextView.getMeasuredHeight();

                mNeedUpdateView = true;
            }
        }

        // The update can change the button's visibility, so the children are measured again.
        if (mNeedUpdateView) {
            updateView();
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Clears the measured flag so later updates wait for the next measure pass.
     */
    public void rebind() {
        mIsMeasured = false;
    }

    public void setEllipsize(TextUtils.TruncateAt enstrategy) {
        mTextView.setEllipsize(enstrategy);
        updateView();
    }

    public void setExpand(boolean isExpand) {
        setExpand(isExpand, true);
    }

    public void setForceEnabled(boolean isForceEnabled) {
        mIsForceEnabled = isForceEnabled;
        updateView();
    }

    public void setLineSpacing(float add, float mult) {
        mLineSpacingExtra = add;
        mLineSpacingMultiplier = mult;
        mTextView.setLineSpacing(mLineSpacingExtra, mLineSpacingMultiplier);
        updateView();
    }

    public void setMaxLines(int maxLines) {
        mMaxLines = maxLines;
        mTextView.setMaxLines(mMaxLines);
        updateView();
    }

    public void setText(String text) {
        // Prefixes the update_log_hint string; mText keeps the combined text, which isEllipsized
        // measures.
        mText = getResources().getString(R.string.update_log_hint) + text;
        mTextView.setText(mText);
        updateView();
    }

    /**
     * Shows text as it is, for a row of a list whose rows are reused: whether the row at position
     * was expanded is kept in the shared collapsedStatus (true while collapsed) and restored here.
     */
    public void setText(String text, final SparseBooleanArray collapsedStatus, final int position) {
        mText = text;
        mTextView.setText(mText);
        // Positions never stored default to true, so a new row starts collapsed.
        mIsExpand = !collapsedStatus.get(position, true);
        // Drops listeners added before, including the one for the row's old position, so expanding
        // marks only this position.
        mExpandListeners.clear();
        addExpandListener(new OnExpandListener() {
            @Override
            public void onExpand(ExpandableTextView tv) {
                collapsedStatus.put(position, false);
            }
        });
        updateView();
    }

    /**
     * Once measured, the only work done here is refreshing the button's visibility.
     */
    protected void updateView() {
        if (!mIsMeasured) {
            mNeedUpdateView = true;
            return;
        }

        mNeedUpdateView = false;

        updateExpandButton();
    }

    public void setExpand(boolean isExpand, boolean fireListener) {
        if (!canExpand())
            isExpand = false;

        // An unchanged state returns before updating or calling listeners, so repeated clicks
        // notify only once.
        if (isExpand == mIsExpand)
            return;

        mIsExpand = isExpand;

        updateView();

        if (mIsExpand && fireListener) {
            for (OnExpandListener listener : mExpandListeners) {
                listener.onExpand(this);
            }
        }
    }

}
