/*
 * A CardView that replaces the default click with a press animation. A GestureDetector shrinks the
 * card while a press is held, and onTouchEvent decides on finger up whether the gesture was a tap.
 * For a tap it runs a down-and-up animation and fires the click listener only when that animation
 * ends; otherwise it restores the card. The first attribute of the TodayCardView styleable can
 * switch this off, leaving touches to CardView alone.
 */
package com.xiaomi.appuniverse.ui.today;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.cardview.widget.CardView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.AnimatorUtil;

public class TodayCardView extends CardView {
    /**
     * Position and wall-clock time of the last ACTION_DOWN, compared on ACTION_UP to classify a
     * tap.
     */
    private float downX, downY;
    private long downTime;
    private boolean clickAnimatorEnable;
    private GestureDetector gestureDetector;

    public TodayCardView(Context context) {
        this(context, null);
    }

    public TodayCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TodayCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Being clickable makes the default handling accept ACTION_DOWN, so the view keeps
        // receiving the rest of the touch sequence.
        setClickable(true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TodayCardView);
        // Index 0 of the styleable array, defaulting to true, so the animation is on unless the
        // layout turns it off.
        clickAnimatorEnable = a.getBoolean(0, true);
        a.recycle();

        // On API 19 and below the card gets a solid background color from resources.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            setBackgroundColor(context.getResources().getColor(R.color.today_card_bg_color_for_kitkat));
        }
        gestureDetector = new GestureDetector(context, new CardOnGestureListener(this));
    }

    @Override
    public boolean callOnClick() {
        return super.callOnClick();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!clickAnimatorEnable) {
            return super.onTouchEvent(ev);
        }
        // Every event goes to the detector first so it can time the press and call onShowPress or
        // onLongPress.
        gestureDetector.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                boolean isClick = false;
                // A tap needs all three: released within the tap timeout and moved less than the
                // touch slop on each axis. Example: lifting well inside the timeout after a 2 px
                // drift counts; holding past the timeout, or drifting the full slop on either
                // axis, does not.
                if (System.currentTimeMillis() - downTime <= ViewConfiguration.getTapTimeout() && Math.abs(downX - ev.getX()) < ViewConfiguration.getTouchSlop() && Math.abs(downY - ev.getY()) < ViewConfiguration.getTouchSlop()) {
                    isClick = true;
                }
                if (isClick) {
                    AnimatorUtil.startAnimDownAndUp(TodayCardView.this, new AnimatorUtil.AnimatorCallBack() {
                        @Override
                        public void onAnimationEnd() {
                            TodayCardView.this.callOnClick();
                        }
                    });
                    // Returning true keeps the up event from CardView's default handling, so the
                    // click fires once, from the animation callback.
                    return true;
                } else {
                    // Not a tap: undo any shrink from onShowPress or onLongPress, then let
                    // CardView handle the up event.
                    AnimatorUtil.startAnimUp(TodayCardView.this);
                    break;
                }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture, such as a parent taking over a scroll, also restores the
                // card.
                AnimatorUtil.startAnimUp(TodayCardView.this);
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Only onShowPress and onLongPress act, both shrinking the card; the rest return false and
     * leave tap handling to onTouchEvent. cardView is the enclosing card itself, as passed from
     * init.
     */
    private class CardOnGestureListener implements GestureDetector.OnGestureListener {
        private CardView cardView;

        public CardOnGestureListener(CardView cardView) {
            this.cardView = cardView;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            AnimatorUtil.startAnimDown(cardView);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            AnimatorUtil.startAnimDown(TodayCardView.this);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    }
}
