package com.xiaomi.appuniverse.common.image;

import android.view.View;
import android.widget.AbsListView;

/**
 * Loads the images of the visible ImageLoadable rows of a list each time it comes to rest, so a
 * fling does not start a load for every row it passes.
 */
public class ImageLoaderOnScrollListenerWrapper implements AbsListView.OnScrollListener {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) {
            return;
        }
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof ImageLoadable) {
                ((ImageLoadable) child).loadImage();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
