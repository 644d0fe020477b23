/*
 * Adds a fixed left gap before every item except the one at adapter position 0, so gaps appear
 * only between items of a horizontal list.
 */
package com.xiaomi.appuniverse.ui.minicard.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 微卡 横滑列表 item分割线
 */

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpace;

    public SpaceItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        //除第一个item外，左边距设为space
        if (parent.getChildAdapterPosition(view) != 0) {
            // Example: with space 12, the item offsets run 0, 12, 12, … and only the left edge is
            // changed.
            outRect.left = mSpace;
        }
    }
}
