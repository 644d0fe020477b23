/*
 * Adds horizontal offsets to the items of a single-row list: horizontalMargin at the two outer
 * ends and horizontalSpacing everywhere else, with no vertical offset.
 */
package com.xiaomi.appuniverse.common.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ListSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int horizontalSpacing;
    private int size;
    private int horizontalMargin;

    public ListSpacingItemDecoration(int size, int horizontalSpacing, int horizontalMargin) {
        this.size = size;
        this.horizontalSpacing = horizontalSpacing;
        this.horizontalMargin = horizontalMargin;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.top = 0;
        outRect.bottom = 0;
        outRect.left = (position == 0) ? horizontalMargin : horizontalSpacing;
        // size must equal the item count for the last item to get the margin; with size 1 the only
        // item gets the margin on both sides.
        outRect.right = (position == (size - 1)) ? horizontalMargin : horizontalSpacing;
    }
}
