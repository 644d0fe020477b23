/*
 * Provides an empty-result view placed inside a ListView that sizes its own height from the list's
 * width and from the space the other rows leave. Until it is adjusted, onMeasure reports a
 * provisional height of width × mMinRatio and posts mAdjustRunnable; adjustSize then computes the
 * real height, writes it into the layout params and requests layout, deferring that request
 * through mRelayoutRunnable during a layout pass. Once the view has drawn, later measures count as
 * adjusted. rebindSize with a new item count clears both flags so the cycle runs again. A
 * WaitAdjustListView parent is told to wait while the view is unadjusted and is marked finished
 * afterwards.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.widget.WaitAdjustListView;

public class AdaptiveEmptyResultView extends EmptyResultView {
    private static final String TAG = "AdaptiveEmptyResultView";
    private static final float NORMAL_RATIO = 1f;

    private float mMinRatio = 0.8f;
    private int mListItemCount = 0;
    private boolean mIsAdjusted = false;
    private boolean mIsShown = false;
    /**
     * Both runnables are posted and may run after the view has left the window, hence the
     * attachment checks.
     */
    private Runnable mAdjustRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAttachedToWindow()) {
                adjustSize();
            }
        }
    };

    private Runnable mRelayoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAttachedToWindow()) {
                requestLayout();
            }
        }
    };

    public AdaptiveEmptyResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void adjustSize() {
        if (getParent() == null || !(getParent() instanceof ListView)) {
            return;
        }

        ListView listView = (ListView) getParent();

        int height = 0;
        // Example with a list 1080 wide and mMinRatio 0.8: fewer children than mListItemCount
        // gives 864, and any footer gives 1080. Otherwise the height is the list height minus the
        // other children; a 1920-tall list with 600 px of rows leaves 1320, kept because it is at
        // least 864, while a result under 864 is replaced by 1080.
        if (listView.getChildCount() < mListItemCount) {
            height = (int) ((float) listView.getMeasuredWidth() * mMinRatio);
        } else if (listView.getFooterViewsCount() != 0) {
            height = (int) ((float) listView.getMeasuredWidth() * NORMAL_RATIO);
        } else {
            height = 0;
            for (int i = listView.getChildCount() - 1; i >= 0; i--) {
                View child = listView.getChildAt(i);
                if (child != this) {
                    height += child.getMeasuredHeight();
                }
            }
            height = listView.getMeasuredHeight() - height;
            if (height < (int) ((float) listView.getMeasuredWidth() * mMinRatio)) {
                height = (int) ((float) listView.getMeasuredWidth() * NORMAL_RATIO);
            }
        }

        Log.v(TAG, "adjustSize: " + height);

        // The height is reapplied when it changed or on the first adjustment.
        if (height != getMeasuredHeight() || !mIsAdjusted) {
            getLayoutParams().height = height;
            // A layout request made while layout is running is posted to run after the current
            // pass.
            if (!isInLayout()) {
                requestLayout();
            } else {
                MarketApp.runOnMainThread(mRelayoutRunnable);
            }
        }
        mIsAdjusted = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mIsShown = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Once the view has drawn, it keeps the height adjustSize gave it instead of dropping back
        // to the provisional one.
        if (mIsShown) {
            mIsAdjusted = true;
        }
        if (!mIsAdjusted) {
            setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * mMinRatio));
            MarketApp.runOnMainThread(mAdjustRunnable);
            if (getParent() != null && getParent() instanceof WaitAdjustListView) {
                ((WaitAdjustListView) getParent()).startWait();
            }
        } else if (getParent() != null && getParent() instanceof WaitAdjustListView) {
            ((WaitAdjustListView) getParent()).setAdjustFinished(true);
        }
    }

    /**
     * A repeated count is ignored. A new count requests layout at once if the view was already
     * sized, then clears both flags so the next measure starts over.
     */
    public void rebindSize(int itemCount) {
        if (itemCount == mListItemCount) {
            Log.v(TAG, "rebindSize: " + itemCount + ", not changed");
            return;
        }
        Log.v(TAG, "rebindSize: " + itemCount);
        mListItemCount = itemCount;
        if (mIsAdjusted) {
            mRelayoutRunnable.run();
        }
        mIsAdjusted = false;
        mIsShown = false;
    }

    public void setMinRatio(float ratio) {
        mMinRatio = ratio;
    }
}
