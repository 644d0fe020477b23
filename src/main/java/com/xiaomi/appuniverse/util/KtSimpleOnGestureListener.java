/*
 * A subclass of SimpleOnGestureListener whose onFling, onScroll and onSingleTapUp overrides only
 * call the parent, so each returns the parent's default of false and adds no behavior.
 */
package com.xiaomi.appuniverse.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class KtSimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return super.onSingleTapUp(e);
    }
}
