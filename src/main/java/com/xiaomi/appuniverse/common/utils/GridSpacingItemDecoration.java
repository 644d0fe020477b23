/*
 * Computes spacing offsets for each RecyclerView grid item, using one of two layouts chosen by
 * orientation. In horizontal mode items fill each column from top to bottom. Outer columns get
 * horizontalMargin, and every row except the last gets doubled vertical spacing below it.
 * Otherwise items fill rows from left to right, and horizontalSpacing is split across the columns.
 */
package com.xiaomi.appuniverse.common.utils;

import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private boolean includeEdge;
    private int columnCount;
    private int rowCount;
    private int horizontalSpacing;
    private int verticalSpacing;
    private int horizontalMargin;
    private int orientation;

    public GridSpacingItemDecoration(int rowCount, int columnCount,
                          int horizontalSpacing, int verticalSpacing,
                          int horizontalMargin, int verticalMargin,
                          boolean includeEdge, int orientation) {
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing  = verticalSpacing;
        this.horizontalMargin = horizontalMargin;
        this.orientation = orientation;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state) {
        if (orientation == LinearLayout.HORIZONTAL) {
            int position = parent.getChildAdapterPosition(view);
            // rowCount must be nonzero or these operations throw; with rowCount 2, position 5
            // falls in row 1, column 2.
            int row = position % rowCount;
            int column = position / rowCount;

            outRect.top = 0;
            outRect.bottom = (row == rowCount - 1) ? 0 : verticalSpacing * 2;
            outRect.left = (column == 0) ? horizontalMargin : horizontalSpacing;
            // columnCount must match the real number of columns, or the last column gets spacing
            // instead of the margin.
            outRect.right = (column == (columnCount - 1)) ? horizontalMargin: horizontalSpacing;
        } else {
            // columnCount must be nonzero; with 3 columns, position 4 falls in column 1.
            int column = parent.getChildAdapterPosition(view) % columnCount;

            if (includeEdge) {
                // With 3 columns and spacing 30, columns get left/right 30/10, 20/20 and 10/30, so
                // both outer edges and each inner gap (10+20) equal 30.
                outRect.left = horizontalSpacing - column * horizontalSpacing / columnCount;
                outRect.right = (column + 1) * horizontalSpacing / columnCount;

                // Only the first row gets top spacing here; every item gets bottom spacing, so
                // each row gap equals verticalSpacing.
                if (parent.getChildAdapterPosition(view) < columnCount) {
                    outRect.top = verticalSpacing;
                }
                outRect.bottom = verticalSpacing;
            } else {
                // With 3 columns and spacing 30, columns get 0/20, 10/10 and 20/0, so outer edges
                // stay flush while each inner gap still totals 30.
                outRect.left = column * horizontalSpacing / columnCount;
                outRect.right = horizontalSpacing - (column + 1) * horizontalSpacing / columnCount;
                if (parent.getChildAdapterPosition(view) >= columnCount) {
                    outRect.top = verticalSpacing;
                }
            }
        }
    }
}
