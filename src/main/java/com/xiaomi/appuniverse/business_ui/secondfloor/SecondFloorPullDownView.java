/*
 * Lets the wrapped content be dragged down by a mostly vertical, downward finger move and springs
 * it back afterwards. Once the move passes the touch slop, this view takes the gesture from its
 * children and shifts the content by half the finger's travel through translationY. Handlers hear
 * onStartPullDown, then onPositionChange for each step, then onEndPullDown when the finger lifts.
 * onRelease then animates the offset to 0 and sends onReset. The optional interceptor can veto
 * starting a pull and any further downward step, and no pull can start while the return animation
 * runs.
 */
package com.xiaomi.appuniverse.business_ui.secondfloor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps the page content and lets it be pulled down. The pull is reported to the UI handlers; the
 * content goes back to its place when the finger lifts or when onRelease is called.
 */
public class SecondFloorPullDownView extends FrameLayout {
    /**
     * The content moves half as far as the finger.
     */
    private static final float PULL_RESISTANCE = 0.5f;
    /**
     * Length in milliseconds of the return animation that onRelease starts.
     */
    private static final long RESET_DURATION = 300L;

    /**
     * Iteration runs over a snapshot, so a handler may add or remove handlers while it is being
     * notified.
     */
    private final List<SecondFloorUIHandler> uiHandlers = new CopyOnWriteArrayList<>();
    private final int touchSlop;
    private SecondFloorPullInterceptor pullInterceptor;
    private View content;
    private float downX;
    private float downY;
    private float lastY;
    private boolean isPulling;
    /**
     * Current translationY of the content in pixels; the clamp in onTouchEvent keeps it at 0 or
     * above.
     */
    private int offset;
    /**
     * Non-null only while the return animation runs; that blocks new pulls and repeated onRelease
     * calls.
     */
    private ValueAnimator resetAnimator;

    public SecondFloorPullDownView(Context context) {
        this(context, null);
    }

    public SecondFloorPullDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pixels the finger must travel downwards from the down point before a pull starts.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Takes the content's place (index and layout params) in its parent and holds the content.
     */
    public void wrapContent(View content) {
        // While content stays null, canStartPullDown refuses every pull and onRelease does
        // nothing.
        this.content = content;
        ViewGroup parent = (ViewGroup) content.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(content);
            ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
            // A view can have only one parent, so the content must leave its old parent before
            // this view takes its slot and it is re-added below.
            parent.removeView(content);
            parent.addView(this, index, layoutParams);
        }
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setPullInterceptor(SecondFloorPullInterceptor pullInterceptor) {
        this.pullInterceptor = pullInterceptor;
    }

    public void addUIHandler(SecondFloorUIHandler handler) {
        if (handler != null && !uiHandlers.contains(handler)) {
            uiHandlers.add(handler);
        }
    }

    public void removeUIHandler(SecondFloorUIHandler handler) {
        uiHandlers.remove(handler);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Measured from the down point, not from the last move, so the slop check compares
                // the whole travel so far.
                float dy = ev.getY() - downY;
                float dx = ev.getX() - downX;
                // Only a mostly vertical move downwards starts a pull.
                if (!isPulling && dy > touchSlop && Math.abs(dy) > Math.abs(dx) && canStartPullDown()) {
                    // lastY is reset here, so the first offset step counts only movement made
                    // after the slop was crossed.
                    startPullDown(ev.getY());
                    return true;
                }
                break;
            default:
                break;
        }
        // Once a pull is under way, every later event of the gesture goes to onTouchEvent.
        return isPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isPulling) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                // Compared with the previous event, so the reported direction can flip within one
                // pull.
                boolean pullDown = y > lastY;
                // Example: offset 40, lastY 300, y 320 gives 40 + round(20 * 0.5) = 50; moving up
                // 200 px from 50 gives -50, clamped to 0.
                int newOffset = Math.max(0, offset + Math.round((y - lastY) * PULL_RESISTANCE));
                // Updated before the interceptor check, so a refused step is dropped and not
                // applied later.
                lastY = y;
                // Going further down needs the interceptor's consent; going back up is always
                // allowed.
                if (newOffset > offset && pullInterceptor != null && !pullInterceptor.canPullDown()) {
                    return true;
                }
                moveTo(newOffset, pullDown);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Must be cleared first, because onRelease returns at once while a pull is marked
                // as running.
                isPulling = false;
                for (SecondFloorUIHandler handler : uiHandlers) {
                    handler.onEndPullDown();
                }
                onRelease();
                return true;
            default:
                return true;
        }
    }

    private boolean canStartPullDown() {
        if (content == null || resetAnimator != null) {
            return false;
        }
        return pullInterceptor == null || pullInterceptor.canStartPullDown();
    }

    private void startPullDown(float y) {
        isPulling = true;
        lastY = y;
        // Keeps ancestors, such as a scrolling parent, from taking the gesture while the content
        // is pulled.
        getParent().requestDisallowInterceptTouchEvent(true);
        for (SecondFloorUIHandler handler : uiHandlers) {
            handler.onStartPullDown();
        }
    }

    private void moveTo(int newOffset, boolean pullDown) {
        offset = newOffset;
        content.setTranslationY(offset);
        for (SecondFloorUIHandler handler : uiHandlers) {
            handler.onPositionChange(pullDown, offset);
        }
    }

    /**
     * Moves the content back to its place; the handlers get onReset once it is there.
     */
    public void onRelease() {
        if (isPulling || content == null || resetAnimator != null) {
            return;
        }
        // Nothing to animate, so the handlers hear onReset at once.
        if (offset == 0) {
            notifyReset();
            return;
        }
        resetAnimator = ValueAnimator.ofInt(offset, 0);
        resetAnimator.setDuration(RESET_DURATION);
        resetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Every animated step is reported with pullDown false.
                moveTo((Integer) animation.getAnimatedValue(), false);
            }
        });
        resetAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the handlers run, so that a new pull or onRelease is accepted
                // again from onReset onwards.
                resetAnimator = null;
                notifyReset();
            }
        });
        resetAnimator.start();
    }

    private void notifyReset() {
        for (SecondFloorUIHandler handler : uiHandlers) {
            handler.onReset();
        }
    }

    /**
     * Stops a running return where it stands and drops all handlers and the interceptor; with no
     * interceptor, pulls are allowed again.
     */
    public void destroy() {
        if (resetAnimator != null) {
            resetAnimator.cancel();
            resetAnimator = null;
        }
        uiHandlers.clear();
        pullInterceptor = null;
    }
}
