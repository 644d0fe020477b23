// Stand-in for miuix.viewpager.widget.ViewPager (MIUI viewpager library): a pager whose dragging can be switched off.
package miuix.viewpager.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.OriginalViewPager;

public class ViewPager extends OriginalViewPager {
    private boolean mDraggable = true;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** While not draggable the user can't swipe between pages; setCurrentItem still works. */
    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDraggable && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mDraggable && super.onTouchEvent(ev);
    }
}
