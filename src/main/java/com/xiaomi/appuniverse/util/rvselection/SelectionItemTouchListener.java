/*
 * Feeds every touch on the list to a GestureDetector. A single tap on an item that has an adapter
 * position toggles that position in the current SelectionTracker and counts as handled. The
 * tracker can be replaced at any time through setTracker. Taps on empty space, or on items without
 * a position, are left to the list.
 */
package com.xiaomi.appuniverse.util.rvselection;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a tap on a list item into selecting or deselecting it. The tap is consumed, so the item's
 * own click handling does not run while this listener is attached.
 */
public class SelectionItemTouchListener implements RecyclerView.OnItemTouchListener {
    private final RecyclerView mRecyclerView;
    private final GestureDetector mGestureDetector;
    private SelectionTracker mTracker;

    public SelectionItemTouchListener(RecyclerView recyclerView, SelectionTracker tracker) {
        mRecyclerView = recyclerView;
        mTracker = tracker;
        mGestureDetector = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return toggleItemAt(e);
                    }
                });
    }

    public void setTracker(SelectionTracker tracker) {
        mTracker = tracker;
    }

    private boolean toggleItemAt(MotionEvent e) {
        View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child == null) {
            return false;
        }
        // NO_POSITION comes back for a child that has no adapter position, for example one being
        // removed, so such taps are ignored.
        int position = mRecyclerView.getChildAdapterPosition(child);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        mTracker.selectOrDeselect(position);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        // Returns true, and so takes the gesture from the item, only when the detector handles the
        // event, which here is the up of a tap on an item.
        return mGestureDetector.onTouchEvent(e);
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
