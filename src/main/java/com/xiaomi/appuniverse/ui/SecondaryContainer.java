/*
 * LinearLayout that, unless center mode is set, re-measures every child to exactly a quarter of
 * its available width after the normal pass. For example, 1080 px gives each child 270 px,
 * whatever the number of children.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SecondaryContainer extends LinearLayout {
    private boolean mLayoutItemCenter;

    public SecondaryContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The normal pass sets the container's own size first; re-measuring the children
        // afterwards does not change it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mLayoutItemCenter) {
            return;
        }

        int targetWidth = MeasureSpec.getSize(widthMeasureSpec);
        // A width spec of size 0 skips the re-measure and keeps the normal result.
        if (targetWidth > 0) {
            int childCount = getChildCount();
            for (int index = 0; index < childCount; ++index ) {
                View child = getChildAt(index);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                // Integer division drops the remainder: 1081 / 4 gives 270. The height spec is the
                // parent's spec minus vertical padding and margins.
                child.measure(MeasureSpec.makeMeasureSpec(targetWidth / 4, MeasureSpec.EXACTLY),
                        getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height));
            }
        }
    }

    /**
     * Takes effect at the next measure pass; no relayout is requested here.
     */
    public void setLayoutItemCenter(boolean layoutItemCenter) {
        mLayoutItemCenter = layoutItemCenter;
    }
}
