package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of texts one after another in its two TextViews, switching every duration ms while
 * started and attached to a window. Subclasses hear of each newly shown text through onNextShow.
 */
public class TextViewSwitcher extends TextSwitcher {
    private static final long DEFAULT_DURATION = 3000;

    private final List<String> mTextList = new ArrayList<>();
    private long mDuration = DEFAULT_DURATION;
    private int mCurrentIndex = -1;
    private boolean mStarted;

    private final Runnable mSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            showNext();
            scheduleNext();
        }
    };

    public TextViewSwitcher(Context context) {
        super(context);
    }

    public TextViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the texts and shows the first one at once.
     */
    public TextViewSwitcher setTextList(List<String> textList) {
        mTextList.clear();
        if (textList != null) {
            mTextList.addAll(textList);
        }
        mCurrentIndex = -1;
        if (!mTextList.isEmpty()) {
            mCurrentIndex = 0;
            setCurrentText(mTextList.get(0));
            onNextShow();
        }
        scheduleNext();
        return this;
    }

    public TextViewSwitcher setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    public TextViewSwitcher setInAnimation(int animationResId) {
        setInAnimation(AnimationUtils.loadAnimation(getContext(), animationResId));
        return this;
    }

    public TextViewSwitcher setOutAnimation(int animationResId) {
        setOutAnimation(AnimationUtils.loadAnimation(getContext(), animationResId));
        return this;
    }

    /**
     * The index in the text list of the text shown now; -1 while there is none.
     */
    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public void start() {
        mStarted = true;
        scheduleNext();
    }

    public void stop() {
        mStarted = false;
        removeCallbacks(mSwitchRunnable);
    }

    @Override
    public void showNext() {
        if (mTextList.size() < 2) {
            return;
        }
        mCurrentIndex = (mCurrentIndex + 1) % mTextList.size();
        ((TextView) getNextView()).setText(mTextList.get(mCurrentIndex));
        super.showNext();
        onNextShow();
    }

    /**
     * Called each time another text becomes the shown one.
     */
    protected void onNextShow() {
    }

    private void scheduleNext() {
        removeCallbacks(mSwitchRunnable);
        if (mStarted && isAttachedToWindow() && mTextList.size() > 1) {
            postDelayed(mSwitchRunnable, mDuration);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleNext();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mSwitchRunnable);
        super.onDetachedFromWindow();
    }
}
