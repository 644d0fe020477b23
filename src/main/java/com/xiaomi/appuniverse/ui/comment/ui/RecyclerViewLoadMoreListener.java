/*
 * Scroll listener that calls onLoadMore when scrolling stops with the adapter's last item visible.
 * It acts only for LinearLayoutManager layouts, and subclasses decide what loading more means.
 */
package com.xiaomi.appuniverse.ui.comment.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewLoadMoreListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(layoutManager instanceof LinearLayoutManager){
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;
            int lastItemPosition = linearLayoutManager.findLastVisibleItemPosition();

            // Example: with 21 items (20 comments plus a footer), the check passes once the state
            // is idle and position 20 is the last visible one, so a fling ending there gives one
            // call, not one per frame.
            if(newState == RecyclerView.SCROLL_STATE_IDLE &&
                    lastItemPosition + 1 == adapter.getItemCount()){
                onLoadMore();
            }
        }
    }

    /**
     * Fires again each time scrolling settles at the bottom, so an implementation receives
     * repeated calls while a page is still loading unless it tracks that itself.
     */
    public abstract void  onLoadMore();
}
