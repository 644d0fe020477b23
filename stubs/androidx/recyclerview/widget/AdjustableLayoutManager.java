// Stand-in for androidx.recyclerview.widget.AdjustableLayoutManager (MIUI's fork of AndroidX RecyclerView): a linear layout whose items of one view type are stretched to at least a share of the list's height.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;

public class AdjustableLayoutManager extends LinearLayoutManager {
    private int mAdjustViewType = Integer.MIN_VALUE;
    private float mAdjustMinHeightRatio;

    public AdjustableLayoutManager(Context context) {
        super(context);
    }

    /** Items of this view type (an empty-result row, say) are the ones stretched. */
    public void setAdjustViewType(int viewType) {
        mAdjustViewType = viewType;
    }

    /** The least height of a stretched item, as a share of the list's height (0.4 = 40%). */
    public void setAdjustMinHeightRatio(float ratio) {
        mAdjustMinHeightRatio = ratio;
    }

    @Override
    public void measureChildWithMargins(View child, int widthUsed, int heightUsed) {
        super.measureChildWithMargins(child, widthUsed, heightUsed);
        if (getItemViewType(child) != mAdjustViewType || getOrientation() != VERTICAL) {
            return;
        }
        int minHeight = (int) ((getHeight() - getPaddingTop() - getPaddingBottom()) * mAdjustMinHeightRatio);
        if (child.getMeasuredHeight() < minHeight) {
            child.measure(View.MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(minHeight, View.MeasureSpec.EXACTLY));
        }
    }
}
