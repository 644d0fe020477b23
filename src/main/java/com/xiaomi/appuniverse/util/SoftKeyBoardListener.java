package com.xiaomi.appuniverse.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes over an activity, from how much the window's
 * visible height shrinks or grows.
 */
public class SoftKeyBoardListener {
    /**
     * A change in visible height smaller than this (status bar, toolbars) is no keyboard.
     */
    private static final int MIN_KEYBOARD_HEIGHT = 200;

    private final View mRootView;
    private int mVisibleHeight;
    private OnSoftKeyBoardChangeListener mListener;

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }

    private SoftKeyBoardListener(Activity activity) {
        mRootView = activity.getWindow().getDecorView();
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                mRootView.getWindowVisibleDisplayFrame(rect);
                int visibleHeight = rect.height();
                if (mVisibleHeight == 0) {
                    mVisibleHeight = visibleHeight;
                    return;
                }
                if (mVisibleHeight - visibleHeight > MIN_KEYBOARD_HEIGHT) {
                    if (mListener != null) {
                        mListener.keyBoardShow(mVisibleHeight - visibleHeight);
                    }
                    mVisibleHeight = visibleHeight;
                } else if (visibleHeight - mVisibleHeight > MIN_KEYBOARD_HEIGHT) {
                    if (mListener != null) {
                        mListener.keyBoardHide(visibleHeight - mVisibleHeight);
                    }
                    mVisibleHeight = visibleHeight;
                }
            }
        });
    }

    /**
     * Starts watching the activity's window; a null activity is ignored.
     */
    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        SoftKeyBoardListener keyBoardListener = new SoftKeyBoardListener(activity);
        keyBoardListener.mListener = listener;
    }
}
