package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A grid whose cells may span several columns and rows. Cells are placed row by row into
 * numColumns columns, each in the first free place wide enough for it; a cell that spans rows
 * keeps its columns taken in the rows below. Column width is gridWidth when set, else the width
 * divided evenly; row height is that of the tallest one-row cell. The views come from the
 * GridItemFactory and are reused by view type when the data changes.
 */
public class UnevenGrid extends ViewGroup {

    /**
     * One cell: widthCount columns by heightCount rows (1 x 1 unless set), and its view type for
     * reuse.
     */
    public static class GridItemData {
        public int widthCount = 1;
        public int heightCount = 1;
        public int viewType;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof GridItemData)) {
                return false;
            }
            GridItemData other = (GridItemData) obj;
            return widthCount == other.widthCount && heightCount == other.heightCount
                    && viewType == other.viewType;
        }

        @Override
        public int hashCode() {
            return (widthCount * 31 + heightCount) * 31 + viewType;
        }
    }

    public interface GridItemFactory {
        /**
         * The view of item; convertView is a dropped view of the same view type, or null.
         */
        View getView(GridItemData item, View convertView, ViewGroup parent);

        int getViewTypeCount();

        /**
         * Told when the grid drops a view.
         */
        void removeView(View view);
    }

    private GridItemFactory mGridItemFactory;
    private final List<GridItemData> mData = new ArrayList<>();
    private final SparseArray<LinkedList<View>> mRecycledViews = new SparseArray<>();
    private int mNumColumns = 1;
    private int mGridWidth;
    private int mHorizontalSpacing;
    // Column and row of each cell, filled by measure.
    private int[] mCellColumns = new int[0];
    private int[] mCellRows = new int[0];
    private int mColumnWidth;
    private int mRowHeight;

    public UnevenGrid(Context context) {
        this(context, null);
    }

    public UnevenGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGridItemFactory(GridItemFactory gridItemFactory) {
        mGridItemFactory = gridItemFactory;
    }

    public void setNumColumns(int numColumns) {
        mNumColumns = Math.max(1, numColumns);
        requestLayout();
    }

    /**
     * The width of one column in pixels; 0 divides the grid's width evenly.
     */
    public void setGridWidth(int gridWidth) {
        mGridWidth = gridWidth;
        requestLayout();
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        mHorizontalSpacing = horizontalSpacing;
        requestLayout();
    }

    /**
     * Shows data (null shows nothing); the old views go to the factory's removeView and are
     * reused for the new cells of their type.
     */
    public void updateData(List<? extends GridItemData> data) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (mGridItemFactory != null) {
                mGridItemFactory.removeView(child);
            }
            int viewType = i < mData.size() ? mData.get(i).viewType : 0;
            LinkedList<View> views = mRecycledViews.get(viewType);
            if (views == null) {
                views = new LinkedList<>();
                mRecycledViews.put(viewType, views);
            }
            views.add(child);
        }
        removeAllViewsInLayout();
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        if (mGridItemFactory != null) {
            for (GridItemData item : mData) {
                LinkedList<View> views = mRecycledViews.get(item.viewType);
                View convertView = views == null ? null : views.poll();
                View view = mGridItemFactory.getView(item, convertView, this);
                if (view != null) {
                    LayoutParams params = view.getLayoutParams();
                    addViewInLayout(view, -1, params != null ? params : generateDefaultLayoutParams(), true);
                }
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private int spanWidth(int columns) {
        return columns * mColumnWidth + (columns - 1) * mHorizontalSpacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        mColumnWidth = mGridWidth > 0 ? mGridWidth
                : Math.max(0, (width - (mNumColumns - 1) * mHorizontalSpacing) / mNumColumns);
        int count = Math.min(getChildCount(), mData.size());
        mCellColumns = new int[count];
        mCellRows = new int[count];

        // Place the cells: taken[row] marks the columns in use in that row.
        List<boolean[]> taken = new ArrayList<>();
        int rowCount = 0;
        for (int i = 0; i < count; i++) {
            GridItemData item = mData.get(i);
            int span = Math.min(Math.max(1, item.widthCount), mNumColumns);
            int rows = Math.max(1, item.heightCount);
            int row = 0;
            int column = -1;
            while (column < 0) {
                column = findFreeColumn(taken, row, span, rows);
                if (column < 0) {
                    row++;
                }
            }
            for (int r = row; r < row + rows; r++) {
                while (taken.size() <= r) {
                    taken.add(new boolean[mNumColumns]);
                }
                for (int c = column; c < column + span; c++) {
                    taken.get(r)[c] = true;
                }
            }
            mCellColumns[i] = column;
            mCellRows[i] = row;
            rowCount = Math.max(rowCount, row + rows);
        }

        // Row height: the tallest one-row cell.
        mRowHeight = 0;
        for (int i = 0; i < count; i++) {
            GridItemData item = mData.get(i);
            if (Math.max(1, item.heightCount) == 1) {
                View child = getChildAt(i);
                int span = Math.min(Math.max(1, item.widthCount), mNumColumns);
                child.measure(MeasureSpec.makeMeasureSpec(spanWidth(span), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                mRowHeight = Math.max(mRowHeight, child.getMeasuredHeight());
            }
        }
        for (int i = 0; i < count; i++) {
            GridItemData item = mData.get(i);
            int span = Math.min(Math.max(1, item.widthCount), mNumColumns);
            int rows = Math.max(1, item.heightCount);
            int height = rows * mRowHeight;
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(spanWidth(span), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        int contentWidth = mNumColumns * mColumnWidth + (mNumColumns - 1) * mHorizontalSpacing;
        int contentHeight = rowCount == 0 ? 0 : rowCount * mRowHeight;
        setMeasuredDimension(
                resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    private int findFreeColumn(List<boolean[]> taken, int row, int span, int rows) {
        for (int column = 0; column + span <= mNumColumns; column++) {
            boolean free = true;
            for (int r = row; r < row + rows && free; r++) {
                if (r >= taken.size()) {
                    break;
                }
                for (int c = column; c < column + span; c++) {
                    if (taken.get(r)[c]) {
                        free = false;
                        break;
                    }
                }
            }
            if (free) {
                return column;
            }
        }
        return -1;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = Math.min(getChildCount(), mCellColumns.length);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft() + mCellColumns[i] * (mColumnWidth + mHorizontalSpacing);
            int top = getPaddingTop() + mCellRows[i] * mRowHeight;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
