// Stand-in for androidx.recyclerview.widget.SnapHelperExtension (MIUI's fork of AndroidX RecyclerView): page snapping that may let the list over-scroll at its ends.
package androidx.recyclerview.widget;

import android.view.View;

public class SnapHelperExtension extends PagerSnapHelper {
    private boolean mEnableOverScroll;
    private RecyclerView mRecyclerView;

    /** With over-scroll on, the list keeps its over-scroll effect at the first and last page. */
    public void setEnableOverScroll(boolean enable) {
        mEnableOverScroll = enable;
        applyOverScroll();
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        applyOverScroll();
    }

    private void applyOverScroll() {
        if (mRecyclerView != null) {
            mRecyclerView.setOverScrollMode(mEnableOverScroll ? View.OVER_SCROLL_IF_CONTENT_SCROLLS : View.OVER_SCROLL_NEVER);
        }
    }
}
