/*
 * Forwards every adapter change notification to a wrapped observer, adding headerCount to each
 * position. Item counts and payloads pass through unchanged. This lets an inner adapter's
 * notifications line up with a list that shows headerCount rows before its items.
 */
package com.xiaomi.appuniverse.ui.today;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Passes an adapter's change notifications on to another observer with every position moved by
 * headerCount, for adapters whose items sit after that many leading rows.
 */
public class AdapterDataObserverProxy extends RecyclerView.AdapterDataObserver {
    private final RecyclerView.AdapterDataObserver mObserver;
    private final int mHeaderCount;

    public AdapterDataObserverProxy(RecyclerView.AdapterDataObserver observer, int headerCount) {
        mObserver = observer;
        mHeaderCount = headerCount;
    }

    @Override
    public void onChanged() {
        // A whole-data change carries no positions, so it is forwarded as is.
        mObserver.onChanged();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        // With headerCount 2, a change of 3 items from position 0 reaches the observer as
        // positions 2 to 4.
        mObserver.onItemRangeChanged(positionStart + mHeaderCount, itemCount);
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
        mObserver.onItemRangeChanged(positionStart + mHeaderCount, itemCount, payload);
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        mObserver.onItemRangeInserted(positionStart + mHeaderCount, itemCount);
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        mObserver.onItemRangeRemoved(positionStart + mHeaderCount, itemCount);
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        // Both ends of a move are shifted by the same amount.
        mObserver.onItemRangeMoved(fromPosition + mHeaderCount, toPosition + mHeaderCount, itemCount);
    }

}
