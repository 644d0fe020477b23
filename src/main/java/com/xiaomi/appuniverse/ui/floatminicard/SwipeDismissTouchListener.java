/*
 * Drags a view with the finger and either dismisses it or springs it back when the finger lifts.
 * ACTION_DOWN starts tracking, and only if canDismiss() allows it. ACTION_MOVE locks the gesture
 * to horizontal or vertical once it passes the touch slop. ACTION_UP judges distance and velocity,
 * then starts animateDismiss() or animateBack(). The vertical dismiss direction comes from the
 * dismissUpward constructor argument. The only per-gesture state is the down point, the two
 * swiping flags and the velocity tracker, and resetTracking() clears all of them.
 */
package com.xiaomi.appuniverse.ui.floatminicard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a floating card be swiped away. Touches on the view it is set on move the whole card: a
 * horizontal swipe dismisses to the left (reason DIRECTION_LEFT) or right (DIRECTION_RIGHT); a
 * vertical swipe dismisses upward (DIRECTION_UP) when the card sits at the top of the screen, else
 * downward (DIRECTION_DOWN). A swipe that goes less than half the card's size (and is not flung)
 * moves it back. A touch outside the window is passed to DismissCallbacks.outside().
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;
    public static final int DIRECTION_UP = 2;
    public static final int DIRECTION_DOWN = 3;

    /**
     * Duration in milliseconds of both the spring-back and the dismiss animations.
     */
    private static final long ANIMATION_TIME = 200L;

    public interface DismissCallbacks {
        boolean canDismiss();

        void onDismiss(View view, Object token, int direction);

        void outside();
    }

    private final View mView;
    /**
     * When true, only upward vertical drags count toward a dismiss. When false, only downward ones
     * do.
     */
    private final boolean mDismissUpward;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;

    private float mDownX;
    private float mDownY;
    private boolean mSwipingHorizontal;
    private boolean mSwipingVertical;
    /**
     * This is null whenever no gesture is being tracked. A gesture that began while canDismiss()
     * was false leaves it null, so MOVE, UP and CANCEL ignore that gesture.
     */
    private VelocityTracker mVelocityTracker;

    public SwipeDismissTouchListener(View view, boolean dismissUpward, DismissCallbacks callbacks) {
        mView = view;
        mDismissUpward = dismissUpward;
        mCallbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        mSlop = configuration.getScaledTouchSlop();
        // The fling threshold is sixteen times the system's minimum fling velocity. So a release
        // under half the card's size dismisses only if it is very fast.
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_OUTSIDE:
                mCallbacks.outside();
                return false;
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mSwipingHorizontal = false;
                mSwipingVertical = false;
                if (mCallbacks.canDismiss()) {
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }
                // Returning false lets the view's own touch handling see the press as well.
                return false;
            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                // The axis is chosen once per gesture. Horizontal wins when |dx| exceeds both the
                // slop and |dy|. Vertical needs |dy| above the slop and a drag in the dismiss
                // direction. For example, with slop 8 and dismissUpward true, dx=5 and dy=-20 give
                // a vertical swipe.
                if (!mSwipingHorizontal && !mSwipingVertical) {
                    if (Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
                        mSwipingHorizontal = true;
                    } else if (Math.abs(deltaY) > mSlop && isDismissDirection(deltaY)) {
                        mSwipingVertical = true;
                    }
                    if (mSwipingHorizontal || mSwipingVertical) {
                        // Once a swipe starts, the parent may no longer intercept the rest of the
                        // gesture.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mSwipingHorizontal) {
                    mView.setTranslationX(deltaX);
                    // The card fades linearly with distance. On a 400 px wide card, dx=100 gives
                    // alpha 0.75, and dx of 400 or more gives 0.
                    mView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / mView.getWidth()));
                    return true;
                }
                if (mSwipingVertical) {
                    // Dragging back past the start point pins the card at 0 instead of moving it
                    // against the dismiss direction.
                    mView.setTranslationY(isDismissDirection(deltaY) ? deltaY : 0f);
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                // Velocities are in pixels per second, capped at the system maximum fling
                // velocity.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                boolean handled = mSwipingHorizontal || mSwipingVertical;
                if (mSwipingHorizontal) {
                    float velocityX = mVelocityTracker.getXVelocity();
                    // The card dismisses when it has moved past half its width, or on a fast fling
                    // whose sign matches the drag. For example, a 300 px card released at dx=-160
                    // goes left to translationX -300.
                    boolean dismiss = Math.abs(deltaX) > mView.getWidth() / 2f
                            || (Math.abs(velocityX) >= mMinFlingVelocity && (velocityX < 0) == (deltaX < 0));
                    if (dismiss) {
                        boolean right = deltaX > 0;
                        animateDismiss(right ? mView.getWidth() : -mView.getWidth(), 0f,
                                right ? DIRECTION_RIGHT : DIRECTION_LEFT);
                    } else {
                        animateBack();
                    }
                } else if (mSwipingVertical) {
                    float velocityY = mVelocityTracker.getYVelocity();
                    boolean dismiss = Math.abs(deltaY) > mView.getHeight() / 2f
                            || (Math.abs(velocityY) >= mMinFlingVelocity && isDismissDirection(velocityY));
                    if (dismiss) {
                        animateDismiss(0f, mDismissUpward ? -mView.getHeight() : mView.getHeight(),
                                mDismissUpward ? DIRECTION_UP : DIRECTION_DOWN);
                    } else {
                        animateBack();
                    }
                }
                resetTracking();
                // True only if a swipe had begun, so a plain tap stays unconsumed.
                return handled;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled tracked gesture puts the card back and drops the tracker.
                if (mVelocityTracker != null) {
                    animateBack();
                    resetTracking();
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Used for both drag deltas and velocities, since both share the screen's sign convention.
     */
    private boolean isDismissDirection(float deltaY) {
        return mDismissUpward ? deltaY < 0 : deltaY > 0;
    }

    private void resetTracking() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mSwipingHorizontal = false;
        mSwipingVertical = false;
    }

    private void animateBack() {
        mView.animate().translationX(0f).translationY(0f).alpha(1f).setDuration(ANIMATION_TIME)
                .setListener(null);
    }

    private void animateDismiss(float translationX, float translationY, final int direction) {
        mView.animate().translationX(translationX).translationY(translationY).alpha(0f)
                .setDuration(ANIMATION_TIME)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view's animator is shared, so the listener is cleared so later
                        // animate() calls don't fire it. The translation and alpha are reset only
                        // after onDismiss() runs, leaving the view at rest for reuse.
                        mView.animate().setListener(null);
                        mCallbacks.onDismiss(mView, null, direction);
                        mView.setTranslationX(0f);
                        mView.setTranslationY(0f);
                        mView.setAlpha(1f);
                    }
                });
    }
}
