/*
 * Lays cards out as a looping stack driven by one number, scrollOffset. onLayoutChildren and
 * scrollHorizontallyBy both call fill, which scraps all views and rebuilds the stack from the
 * current step and the fraction of a card dragged. Selection is derived from scrollOffset with
 * floorDiv/floorMod, so the offset never needs bounds. fill reports selection changes after every
 * pass, and onScrollStateChanged snaps to a whole card once scrolling stops. scrollToPosition
 * waits for the first fill when the card width is still unknown.
 */
package com.xiaomi.appuniverse.common.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 层叠卡片布局：选中的卡片在最上层，其后的卡片依次叠在它下面，每深一层向右错开对应的 layer padding。
 * 横向拖动把最上层的卡片移出，下一张补上；列表首尾相接，最后一张之后是第一张。
 */
public class LayerCardLayoutManager extends RecyclerView.LayoutManager {

    public interface OnSelectChangedListener {
        void onSelectChanged(int selectedPosition, int lastSelectedPosition);
    }

    /**
     * The setter keeps this at least 1.
     */
    private int maxLayerCount = 1;
    /**
     * Held as a private copy, so later changes to the caller's array do not move cards.
     */
    private int[] layerPadding = new int[0];
    private OnSelectChangedListener onSelectChangedListener;
    private RecyclerView recyclerView;

    /**
     * 横向滚动的总距离，每张卡片的宽度算一步；不设上下限，由 getSelectedPosition 取模得到列表位置
     */
    private int scrollOffset = 0;
    private int cardWidth = 0;
    /**
     * -1 means nothing has been reported yet; the first selection found is stored without calling
     * the listener.
     */
    private int lastSelectedPosition = -1;
    /**
     * scrollToPosition 在卡片宽度未知(还未布局)时记下的位置
     */
    private int pendingPosition = -1;

    public void setMaxLayerCount(int maxLayerCount) {
        this.maxLayerCount = Math.max(1, maxLayerCount);
        requestLayout();
    }

    public int getMaxLayerCount() {
        return maxLayerCount;
    }

    /**
     * @param paddings 第 i 个值是第 i + 1 层卡片相对最上层卡片向右错开的距离(px)
     */
    public void initLayerPadding(int... paddings) {
        layerPadding = paddings == null ? new int[0] : paddings.clone();
        requestLayout();
    }

    public void setOnSelectChangedListener(OnSelectChangedListener onSelectChangedListener) {
        this.onSelectChangedListener = onSelectChangedListener;
    }

    public OnSelectChangedListener getOnSelectChangedListener() {
        return onSelectChangedListener;
    }

    /**
     * @return 最上层卡片的列表位置，没有数据时为 -1
     */
    public int getSelectedPosition() {
        int itemCount = getItemCount();
        if (itemCount <= 0) {
            return -1;
        }
        // Example: 5 items, cardWidth 300, scrollOffset -300 gives step -1, and floorMod(-1, 5) is
        // 4, the last card, which is how the list wraps backwards.
        return Math.floorMod(getSelectedStep(), itemCount);
    }

    public View getSelectedView() {
        int selectedPosition = getSelectedPosition();
        return selectedPosition < 0 ? null : findViewByPosition(selectedPosition);
    }

    /**
     * 平滑滚到下一张卡片
     */
    public void snapNext() {
        if (recyclerView == null || cardWidth <= 0 || getItemCount() <= 1) {
            return;
        }
        // Example: cardWidth 300, scrollOffset 450 gives step 1, so dx is 600 - 450 = 150, the
        // distance to the start of the next card.
        recyclerView.smoothScrollBy((getSelectedStep() + 1) * cardWidth - scrollOffset, 0);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Kept for the smoothScrollBy calls in snapNext and onScrollStateChanged; both skip their
        // work while it is null.
        recyclerView = view;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = null;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            // Reset so that the next non-empty layout stores its selection without notifying the
            // listener.
            lastSelectedPosition = -1;
            return;
        }
        fill(recycler, state.getItemCount());
    }

    @Override
    public boolean canScrollHorizontally() {
        // A single card has nowhere to loop to.
        return getItemCount() > 1;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() <= 1 || dx == 0) {
            return 0;
        }
        // scrollOffset is never clamped, and returning the whole dx means the drag is fully
        // consumed and never meets an edge.
        scrollOffset += dx;
        fill(recycler, state.getItemCount());
        return dx;
    }

    @Override
    public void scrollToPosition(int position) {
        if (cardWidth > 0) {
            // With a known width the position converts straight to an offset; otherwise fill
            // applies pendingPosition once it has measured the width.
            scrollOffset = position * cardWidth;
        } else {
            pendingPosition = position;
        }
        requestLayout();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // A drag or fling that stops between two cards settles on the nearer one.
        if (state == RecyclerView.SCROLL_STATE_IDLE && recyclerView != null && cardWidth > 0) {
            int remainder = Math.floorMod(scrollOffset, cardWidth);
            if (remainder != 0) {
                // Example: cardWidth 300, scrollOffset 820 gives remainder 220, and 440 is not
                // below 300, so dx is 80 and the stack settles at 900. At exactly half, 150, it
                // moves forward.
                int dx = remainder * 2 < cardWidth ? -remainder : cardWidth - remainder;
                recyclerView.smoothScrollBy(dx, 0);
            }
        }
    }

    private int getSelectedStep() {
        // Before the first measurement, every offset maps to step 0.
        return cardWidth <= 0 ? 0 : Math.floorDiv(scrollOffset, cardWidth);
    }

    private int getLayerOffset(int layer) {
        if (layer <= 0 || layerPadding.length == 0) {
            return 0;
        }
        // Layers past the end of the array reuse its last value. Example: paddings {20, 40}, layer
        // 3 gives min(3, 2) - 1 = 1, so the offset is 40.
        return layerPadding[Math.min(layer, layerPadding.length) - 1];
    }

    private void fill(RecyclerView.Recycler recycler, int itemCount) {
        detachAndScrapAttachedViews(recycler);
        int layerCount = Math.min(maxLayerCount, itemCount);
        int deepestOffset = getLayerOffset(layerCount - 1);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        // The deepest card's offset is taken out of the width so its right edge still fits.
        // Example: width 1080, no padding, deepest offset 40 gives cardWidth 1040.
        cardWidth = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - deepestOffset);
        if (pendingPosition >= 0 && cardWidth > 0) {
            scrollOffset = pendingPosition * cardWidth;
            pendingPosition = -1;
        }
        int step = getSelectedStep();
        // Always in [0, 1), because the step comes from floorDiv.
        float fraction = cardWidth <= 0 ? 0f : (scrollOffset - step * cardWidth) / (float) cardWidth;
        // While the top card is dragged away, one more card comes in at the back.
        int shownCount = fraction > 0f && itemCount > layerCount ? layerCount + 1 : layerCount;
        // The deepest card is added first, so the top card is drawn over the others.
        for (int layer = shownCount - 1; layer >= 0; layer--) {
            int position = Math.floorMod(step + layer, itemCount);
            View child = recycler.getViewForPosition(position);
            addView(child);
            // Passing deepestOffset as used width makes a MATCH_PARENT child exactly cardWidth
            // wide, apart from its margins.
            measureChildWithMargins(child, deepestOffset, 0);
            int childLeft;
            if (layer == 0) {
                // The top card slides left by the dragged distance.
                childLeft = left - Math.round(fraction * cardWidth);
            } else {
                // Each lower card glides from its own offset toward the one above. Example:
                // paddings {20, 40}, 3 layers, fraction 0.5: layer 2 goes from 40 toward 20 and
                // sits at 30, while the extra layer 3 starts at 40 and stays at 40.
                int from = getLayerOffset(Math.min(layer, layerCount - 1));
                int to = getLayerOffset(layer - 1);
                childLeft = left + Math.round(from + (to - from) * fraction);
            }
            layoutDecoratedWithMargins(child, childLeft, top, childLeft + getDecoratedMeasuredWidth(child),
                    top + getDecoratedMeasuredHeight(child));
        }
        // Runs on every scroll step as well as on layouts, so the listener hears a change as soon
        // as the drag crosses a card boundary.
        notifySelectChanged();
    }

    private void notifySelectChanged() {
        int selectedPosition = getSelectedPosition();
        if (selectedPosition != lastSelectedPosition) {
            int last = lastSelectedPosition;
            lastSelectedPosition = selectedPosition;
            if (onSelectChangedListener != null && last >= 0) {
                onSelectChangedListener.onSelectChanged(selectedPosition, last);
            }
        }
    }
}
