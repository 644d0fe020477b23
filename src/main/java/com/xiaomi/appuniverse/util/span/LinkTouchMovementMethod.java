/*
 * Tracks one press on a TouchableSpan per gesture. A down over a span marks it pressed and selects
 * its text, a move off it releases it and marks the press dropped, and an up still over the same
 * span clicks it. The pressed span and the dropped flag live in the single shared instance, so
 * every TextView using getInstance shares them. Touches that start outside any span fall through
 * to LinkMovementMethod.
 */
package com.xiaomi.appuniverse.util.span;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod that also shows TouchableSpans pressed while they are touched. A press that
 * moves off the span is dropped.
 */
public class LinkTouchMovementMethod extends LinkMovementMethod {
    private static LinkTouchMovementMethod sInstance;

    private TouchableSpan mPressedSpan;

    /**
     * Set when a move leaves the pressed span, so the gesture's closing event is consumed instead
     * of reaching the superclass.
     */
    private boolean mPressDropped;

    public static synchronized LinkTouchMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LinkTouchMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPressDropped = false;
                mPressedSpan = spanAt(textView, spannable, event);
                if (mPressedSpan != null) {
                    mPressedSpan.setPressed(true);
                    Selection.setSelection(spannable, spannable.getSpanStart(mPressedSpan),
                            spannable.getSpanEnd(mPressedSpan));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                TouchableSpan span = spanAt(textView, spannable, event);
                if (mPressedSpan != null && span != mPressedSpan) {
                    release(spannable);
                    mPressDropped = true;
                }
                break;
            default:
                if (mPressDropped) {
                    mPressDropped = false;
                    return true;
                }
                if (mPressedSpan != null) {
                    // Only ACTION_UP over the same span clicks; ACTION_CANCEL, or an up elsewhere,
                    // just releases the span.
                    boolean clicked = event.getAction() == MotionEvent.ACTION_UP
                            && spanAt(textView, spannable, event) == mPressedSpan;
                    // Kept because release clears mPressedSpan before onClick runs.
                    TouchableSpan pressed = mPressedSpan;
                    release(spannable);
                    if (clicked) {
                        pressed.onClick(textView);
                    }
                    textView.invalidate();
                    return true;
                }
                break;
        }
        textView.invalidate();
        return mPressedSpan != null || super.onTouchEvent(textView, spannable, event);
    }

    private void release(Spannable spannable) {
        mPressedSpan.setPressed(false);
        mPressedSpan = null;
        Selection.removeSelection(spannable);
    }

    private TouchableSpan spanAt(TextView textView, Spannable spannable, MotionEvent event) {
        // Maps the touch point into layout coordinates: with x 120, left padding 20 and scrollX 0
        // the layout x is 100.
        int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
        int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
        if (textView.getLayout() == null) {
            return null;
        }
        int line = textView.getLayout().getLineForVertical(y);
        int offset = textView.getLayout().getOffsetForHorizontal(line, x);
        TouchableSpan[] spans = spannable.getSpans(offset, offset, TouchableSpan.class);
        // Where spans overlap at the offset, the first one returned is used.
        return spans.length > 0 ? spans[0] : null;
    }
}
