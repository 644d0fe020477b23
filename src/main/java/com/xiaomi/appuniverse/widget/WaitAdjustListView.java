/*
 * A ListView whose showing can be held back until an adjustment is reported finished. startWait
 * makes the list INVISIBLE and arms a one-shot wait. While the wait is armed, a request to show
 * the list from GONE becomes INVISIBLE instead. setAdjustFinished then applies the last visibility
 * that was requested.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;

public class WaitAdjustListView extends ListView {
    private static final String TAG = "WaitAdjustListView";
    private boolean mNeedWait = false;
    private boolean mAdjustFinished = false;
    /**
     * The visibility last asked for through setVisibility. It is applied when setAdjustFinished
     * changes state.
     */
    private int mTargetVisibility;

    public WaitAdjustListView(Context context) {
        this(context, null);
    }

    public WaitAdjustListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTargetVisibility = getVisibility();
    }

    /**
     * A repeated value is ignored. Any change, to true or to false, applies mTargetVisibility.
     */
    public void setAdjustFinished(boolean finished) {
        if (mAdjustFinished == finished) {
            return;
        }

        if (MarketUtils.DEBUG) {
            Log.v(TAG, "setAdjustFinished: " + finished);
        }
        mAdjustFinished = finished;

        // update visibility
        super.setVisibility(mTargetVisibility);
    }

    @Override
    public void setVisibility(int visibility) {
        mTargetVisibility = visibility;

        if (!mNeedWait) {
            super.setVisibility(visibility);
            return;
        }

        // Example: startWait, then setVisibility(GONE) applies GONE; a later
        // setVisibility(VISIBLE) gives INVISIBLE and uses up the wait.
        if (!mAdjustFinished
                && getVisibility() == View.GONE
                && visibility != View.GONE) {
            if (MarketUtils.DEBUG) {
                Log.v(TAG, "setVisibility: " + visibility + " -> " + View.INVISIBLE);
            }
            // use INVISIBLE instead if try to show the view when it is GONE
            super.setVisibility(View.INVISIBLE);

            // consume mNeedWait
            mNeedWait = false;
        } else {
            super.setVisibility(visibility);
        }
    }

    public void startWait() {
        mNeedWait = true;

        // set the controlled view to INVISIBLE
        super.setVisibility(View.INVISIBLE);

        // Cleared so that a following setAdjustFinished(true) is not skipped by the equality
        // check.
        mAdjustFinished = false;
    }
}
