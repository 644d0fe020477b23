// Stand-in for androidx.viewpager.widget.OriginalViewPager (MIUI's fork of the AndroidX ViewPager): the AndroidX ViewPager with its own page listener type.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;

public class OriginalViewPager extends ViewPager {
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    /** A page listener of this pager's type with empty callbacks, for callers that override one. */
    public static class SimpleOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener implements OnPageChangeListener {
    }

    public OriginalViewPager(Context context) {
        super(context);
    }

    public OriginalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The one listener set through this call; listeners added with addOnPageChangeListener stay. */
    @SuppressWarnings("deprecation")
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
    }

    /** Makes the pages for the current item now; callers reach it by reflection on this class. */
    @Override
    void populate() {
        super.populate();
    }
}
