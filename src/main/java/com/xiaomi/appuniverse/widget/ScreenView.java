/*
 * Lays out its children side by side at their measured widths and moves between them by changing
 * scrollX. During a drag, onTouchEvent scrolls the view directly, and overScrolledDelta damps the
 * movement past either end. On release, findTargetScreen picks a target and the Scroller animates
 * there, advanced each frame by computeScroll. getScrollXForScreen turns a screen index into a
 * scroll position under the current alignment, and layout, jumps, snaps, the nearest-screen search
 * and the drag limits all use it. mScreenCounter counts the leading children that are screens and
 * has to stay in step with addView and the remove methods; dispatchDraw draws the seek bar over
 * everything.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A horizontal row of screens (its children) that the user pages through by dragging or
 * flinging; a page change settles on one screen. Screens keep their own widths, so several narrow
 * screens can show at once. The alignment says where the current screen sits: at the start (after
 * the screen offset), in the middle or at the end.
 */
public class ScreenView extends ViewGroup {
    /**
     * Values for mScreenAlignment; any other value falls to the customized case in
     * getScrollXForScreen.
     */
    public static final int SCREEN_ALIGN_CUSTOMIZED = 0;
    public static final int SCREEN_ALIGN_LEFT = 1;
    public static final int SCREEN_ALIGN_CENTER = 2;
    public static final int SCREEN_ALIGN_RIGHT = 3;

    /**
     * Length of a snap in ms; a fling can shorten it to half this.
     */
    private static final int SNAP_DURATION = 300;
    /**
     * Converted to pixels per second in the constructor; a release slower than this only settles
     * on the nearest screen.
     */
    private static final int MIN_FLING_VELOCITY_DP = 300;

    /**
     * Index of the current screen, passed through clampScreen wherever it is set by index, and
     * highlighted in the seek bar.
     */
    protected int mCurrentScreen;
    protected int mScreenAlignment = SCREEN_ALIGN_CUSTOMIZED;
    /**
     * How many of the leading children are screens; raised in addView, lowered in removeScreen and
     * reset by removeAllViews.
     */
    protected int mScreenCounter;
    /**
     * Measured width of the first screen, refreshed on each measure; 0 when there are no screens.
     */
    protected int mChildScreenWidth;
    protected int mScreenOffset;
    /**
     * The row of page dots; none is shown unless a subclass makes one.
     */
    protected ViewGroup mScreenSeekBar;
    protected int mScreenTransitionType;

    /**
     * Fraction of the view's width that a drag may go past the first or last screen's position.
     */
    private float mOverScrollRatio = 0.33f;
    /**
     * Passed to the OvershootInterpolator; a higher tension swings further past the target before
     * settling.
     */
    private float mOvershootTension = 1.3f;
    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    /**
     * X of the previous move; it is advanced by whole pixels only, so any fractional remainder
     * carries over to the next move.
     */
    private float mLastMotionX;
    private float mDownX;
    private float mDownY;
    /**
     * Set once a horizontal drag is recognised, or on a down while a snap is still running.
     */
    private boolean mIsBeingDragged;
    private Drawable mSeekBarBackground;
    private FrameLayout.LayoutParams mSeekBarPosition;
    private Drawable mSeekPoint;
    private int mSeekPointMargin;

    public ScreenView(Context context) {
        this(context, null);
    }

    public ScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // For example, at density 2.0 the 300 dp/s minimum becomes 600 px/s.
        mMinFlingVelocity = (int) (MIN_FLING_VELOCITY_DP * getResources().getDisplayMetrics().density);
        mScroller = new Scroller(context, new OvershootInterpolator(mOvershootTension));
        // Lets screens draw into the padding as they scroll through it.
        setClipToPadding(false);
    }

    public void setOverScrollRatio(float ratio) {
        mOverScrollRatio = ratio;
    }

    /**
     * 0 lands on the screen without passing it.
     */
    public void setOvershootTension(float tension) {
        mOvershootTension = tension;
        // The interpolator is fixed when a Scroller is built, so a new tension needs a new
        // Scroller.
        mScroller = new Scroller(getContext(), new OvershootInterpolator(tension));
    }

    public int getScreenAlignment() {
        return mScreenAlignment;
    }

    public void setScreenAlignment(int alignment) {
        mScreenAlignment = alignment;
        // onLayout re-applies the alignment by scrolling to the current screen when no snap is
        // running.
        requestLayout();
    }

    /**
     * The space before the first screen, and where the current screen starts with the customized
     * alignment.
     */
    public void setScreenOffset(int offset) {
        mScreenOffset = offset;
        requestLayout();
    }

    public void setScreenTransitionType(int type) {
        mScreenTransitionType = type;
    }

    /**
     * The seek bar is a row of points, one per screen, drawn over the screens where
     * setSeekBarPosition puts it (gravity and margins, as in a FrameLayout); it stays in place
     * while the screens scroll. It shows once both the position and the point are set.
     */
    public void setSeekBarBackgroundResources(int resId) {
        mSeekBarBackground = getContext().getDrawable(resId);
        invalidate();
    }

    public void setSeekBarPosition(FrameLayout.LayoutParams position) {
        mSeekBarPosition = position;
        invalidate();
    }

    /**
     * The point of the current screen is drawn in the selected state.
     */
    public void setSeekPointResource(int resId) {
        mSeekPoint = getContext().getDrawable(resId);
        invalidate();
    }

    public void setSeekPointMargin(int margin) {
        mSeekPointMargin = margin;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Nothing is drawn without a point drawable, a position or at least one screen.
        if (mSeekPoint == null || mSeekBarPosition == null || mScreenCounter == 0) {
            return;
        }
        // Drawables without an intrinsic size report -1, which counts as 0 here.
        int pointWidth = Math.max(0, mSeekPoint.getIntrinsicWidth());
        int pointHeight = Math.max(0, mSeekPoint.getIntrinsicHeight());
        // One margin goes before each point and one after the last: 3 points of 10 px with margin
        // 4 give 3*10 + 4*4 = 46 px.
        int barWidth = mScreenCounter * pointWidth + (mScreenCounter + 1) * mSeekPointMargin;
        int barHeight = Math.max(pointHeight, mSeekBarBackground != null ? mSeekBarBackground.getIntrinsicHeight() : 0);
        int gravity = mSeekBarPosition.gravity;
        int left;
        // Relative gravity such as START is resolved for the layout direction first; the vertical
        // axis needs no resolving.
        switch (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                // The bar is centred, then shifted by the difference between the left and right
                // margins.
                left = (getWidth() - barWidth) / 2 + mSeekBarPosition.leftMargin - mSeekBarPosition.rightMargin;
                break;
            case Gravity.RIGHT:
                left = getWidth() - barWidth - mSeekBarPosition.rightMargin;
                break;
            default:
                left = mSeekBarPosition.leftMargin;
                break;
        }
        int top;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                top = getHeight() - barHeight - mSeekBarPosition.bottomMargin;
                break;
            case Gravity.CENTER_VERTICAL:
                top = (getHeight() - barHeight) / 2 + mSeekBarPosition.topMargin - mSeekBarPosition.bottomMargin;
                break;
            default:
                top = mSeekBarPosition.topMargin;
                break;
        }
        // The screens scroll; the bar is drawn in the view's own place.
        left += getScrollX();
        top += getScrollY();
        if (mSeekBarBackground != null) {
            mSeekBarBackground.setBounds(left, top, left + barWidth, top + barHeight);
            mSeekBarBackground.draw(canvas);
        }
        int pointLeft = left + mSeekPointMargin;
        // Points are centred vertically within the bar's height.
        int pointTop = top + (barHeight - pointHeight) / 2;
        for (int i = 0; i < mScreenCounter; i++) {
            // The state is set before every draw because one drawable serves all the points.
            mSeekPoint.setState(i == mCurrentScreen ? SELECTED_STATE_SET : EMPTY_STATE_SET);
            mSeekPoint.setBounds(pointLeft, pointTop, pointLeft + pointWidth, pointTop + pointHeight);
            mSeekPoint.draw(canvas);
            pointLeft += pointWidth + mSeekPointMargin;
        }
    }

    public int getScreenCount() {
        return mScreenCounter;
    }

    public View getScreen(int index) {
        // Indexes past the screens return null even if other children sit there.
        if (index < 0 || index >= mScreenCounter) {
            return null;
        }
        return getChildAt(index);
    }

    public int getCurrentScreenIndex() {
        return mCurrentScreen;
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        // Screens come before anything else among the children.
        if (index < 0 || index > mScreenCounter) {
            // For example, with 3 screens an index of -1 or 5 becomes 3, which appends after the
            // last screen.
            index = mScreenCounter;
        }
        mScreenCounter++;
        super.addView(child, index, params);
    }

    @Override
    public void removeAllViews() {
        mScreenCounter = 0;
        super.removeAllViews();
    }

    public void removeAllScreens() {
        removeAllViews();
        // Index and scroll are reset as well, so screens added later start from the first.
        mCurrentScreen = 0;
        scrollTo(0, 0);
    }

    public void removeScreen(int index) {
        if (index < 0 || index >= mScreenCounter) {
            throw new IllegalArgumentException("The view specified by the index must be a screen.");
        }
        // An earlier removal moves the current screen's index down by one; removing the current
        // last screen steps back to the one before it. For example, with current 3, removing 1
        // makes 2 current, which is the same screen. setCurrentScreen runs while the old count
        // still holds.
        if (index < mCurrentScreen || (index == mCurrentScreen && index == mScreenCounter - 1)) {
            setCurrentScreen(Math.max(0, mCurrentScreen - 1));
        }
        if (mScreenSeekBar != null) {
            mScreenSeekBar.removeViewAt(index);
        }
        mScreenCounter--;
        removeViewAt(index);
    }

    /**
     * Jumps to the screen without animation.
     */
    public void setCurrentScreen(int screenIndex) {
        // A running snap is stopped so that computeScroll does not pull the view away again.
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        setCurrentScreenInner(clampScreen(screenIndex));
        scrollTo(getScrollXForScreen(mCurrentScreen), 0);
        invalidate();
    }

    /**
     * Records the screen as the current one; subclasses hook in here to follow page changes.
     */
    public void setCurrentScreenInner(int screenIndex) {
        // Invalidates so the seek bar redraws its selected point.
        mCurrentScreen = screenIndex;
        invalidate();
    }

    public void snapToScreen(int whichScreen) {
        snapToScreen(whichScreen, 0, false);
    }

    /**
     * Scrolls to the screen; settle is true when a drag or fling of the user ends there.
     */
    protected void snapToScreen(int whichScreen, int velocity, boolean settle) {
        if (mScreenCounter == 0) {
            return;
        }
        whichScreen = clampScreen(whichScreen);
        // The index changes at once, so the seek bar shows the target while the animation runs.
        setCurrentScreenInner(whichScreen);
        int startX = getScrollX();
        int delta = getScrollXForScreen(whichScreen) - startX;
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        int duration = SNAP_DURATION;
        // The duration is twice the time the release speed needs to cover the distance, held
        // between 150 and 300 ms. The integer division happens before the doubling. For example,
        // delta 600 px at 4000 px/s gives 600*1000/4000*2 = 300 ms, and at 8000 px/s it gives 150
        // ms.
        if (velocity != 0 && getWidth() > 0) {
            // A fast fling lands sooner.
            duration = Math.max(SNAP_DURATION / 2,
                    Math.min(SNAP_DURATION, Math.abs(delta) * 1000 / Math.abs(velocity) * 2));
        }
        // computeScroll moves the view along this scroll on each frame.
        mScroller.startScroll(startX, 0, delta, 0, duration);
        invalidate();
    }

    private int clampScreen(int screen) {
        // With 4 screens, -2 gives 0 and 9 gives 3; with no screens every index gives 0.
        return Math.max(0, Math.min(screen, mScreenCounter - 1));
    }

    /**
     * Where scrollX stands when the screen is current, within the scrollable range.
     */
    protected int getScrollXForScreen(int screen) {
        View child = getScreen(screen);
        if (child == null) {
            return 0;
        }
        int x;
        switch (mScreenAlignment) {
            case SCREEN_ALIGN_CENTER:
                // Lines up the screen's middle with the view's middle: a screen at left 500 and
                // width 200 in a 400 px view gives 500 + 100 - 200 = 400.
                x = child.getLeft() + child.getWidth() / 2 - getWidth() / 2;
                break;
            case SCREEN_ALIGN_RIGHT:
                x = child.getRight() - getWidth() + getPaddingRight();
                break;
            case SCREEN_ALIGN_LEFT:
                x = child.getLeft() - getPaddingLeft();
                break;
            default:
                // With left padding 20 and offset 30, a screen at left 450 gives 400, so the
                // screen starts 30 px inside the padding.
                x = child.getLeft() - getPaddingLeft() - mScreenOffset;
                break;
        }
        // Only centre alignment may go outside 0..getMaxScrollX, which lets the first and last
        // screens sit in the middle; the other alignments are clamped.
        if (mScreenAlignment == SCREEN_ALIGN_CENTER) {
            return x;
        }
        return Math.max(0, Math.min(x, getMaxScrollX()));
    }

    private int getMaxScrollX() {
        if (mScreenCounter == 0) {
            return 0;
        }
        View last = getChildAt(mScreenCounter - 1);
        // A last screen ending at 1000 with right padding 20 in a 720 px view gives 300; content
        // narrower than the view gives 0.
        return Math.max(0, last.getRight() + getPaddingRight() - getWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Screens without a fixed height get a wrap-content height within the parent's height
        // minus the vertical padding.
        int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                getPaddingTop() + getPaddingBottom(), LayoutParams.WRAP_CONTENT);
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = child.getLayoutParams();
            int childWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                    getPaddingLeft() + getPaddingRight(), lp.width);
            int heightSpec = lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : childHeightSpec;
            child.measure(childWidthSpec, heightSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        mChildScreenWidth = mScreenCounter > 0 ? getChildAt(0).getMeasuredWidth() : 0;
        int height = resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Screens are placed edge to edge, starting after the left padding and the screen offset;
        // gone children take no space.
        int left = getPaddingLeft() + mScreenOffset;
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // While a snap runs, the Scroller owns scrollX; otherwise the current screen is
        // re-aligned, which keeps it in place after a size or alignment change.
        if (mScroller.isFinished()) {
            scrollTo(getScrollXForScreen(mCurrentScreen), 0);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            // Another frame is requested until computeScrollOffset reports that the scroll has
            // finished.
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastMotionX = ev.getX();
                // A down during a running snap is taken at once, so the user can catch the moving
                // screens.
                mIsBeingDragged = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                float dy = Math.abs(ev.getY() - mDownY);
                // A drag starts only after a move past the touch slop that is more horizontal than
                // vertical, so vertical moves stay with the children.
                if (dx > mTouchSlop && dx > dy) {
                    mIsBeingDragged = true;
                    mLastMotionX = ev.getX();
                    if (getParent() != null) {
                        // Stops the parent, such as a vertical scroll container, from taking the
                        // rest of the gesture.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        // Returning true routes the rest of the gesture to onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no screens the touch is not consumed.
        if (mScreenCounter == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down stops a running snap, so the drag starts from where the screens are.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mDownX = ev.getX();
                mLastMotionX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mIsBeingDragged = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mIsBeingDragged) {
                    // Only the whole-pixel part of the move is applied. For example, last 100.0
                    // and x 96.6 give delta 3 and a new last of 97.0, so the 0.4 px remainder
                    // carries into the next move.
                    int delta = (int) (mLastMotionX - ev.getX());
                    mLastMotionX -= delta;
                    scrollBy(overScrolledDelta(delta), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // Velocity is in pixels per second, capped at the system maximum; positive
                    // means the finger moved right.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocityX = (int) mVelocityTracker.getXVelocity();
                    snapToScreen(findTargetScreen(velocityX), velocityX, true);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    // A cancelled drag returns to the current screen.
                    snapToScreen(mCurrentScreen, 0, true);
                }
                endDrag();
                break;
        }
        // Every event is consumed while there are screens, so the view receives the whole gesture.
        return true;
    }

    /**
     * Past either end the drag moves less and stops at the over-scroll ratio of the width.
     */
    private int overScrolledDelta(int delta) {
        // For example, width 400 with ratio 0.33 gives a 132 px limit: a 20 px move past the first
        // screen's position scrolls 10 px, and the view never goes more than 132 px beyond it.
        int target = getScrollX() + delta;
        int limit = (int) (getWidth() * mOverScrollRatio);
        int min = getScrollXForScreen(0);
        int max = Math.max(min, getScrollXForScreen(mScreenCounter - 1));
        if (target < min || target > max) {
            // Halving truncates toward zero, so a 1 px move past an end scrolls nothing.
            delta /= 2;
            target = getScrollX() + delta;
            if (target < min - limit) {
                delta = min - limit - getScrollX();
            } else if (target > max + limit) {
                delta = max + limit - getScrollX();
            }
        }
        return delta;
    }

    /**
     * A fling moves at least one screen its way; a slow release lands on the nearest screen.
     */
    private int findTargetScreen(int velocityX) {
        int nearest = findNearestScreen();
        // A rightward fling goes back one screen unless the drag already reached an earlier one,
        // and a leftward fling goes forward in the same way. For example, with current 2 and
        // nearest 2, a fast rightward fling gives 1; if the drag had already made 1 nearest, 1 is
        // kept. snapToScreen clamps the result.
        if (velocityX > mMinFlingVelocity && nearest >= mCurrentScreen) {
            return mCurrentScreen - 1;
        } else if (velocityX < -mMinFlingVelocity && nearest <= mCurrentScreen) {
            return mCurrentScreen + 1;
        }
        return nearest;
    }

    private int findNearestScreen() {
        int scrollX = getScrollX();
        int nearest = mCurrentScreen;
        // On a tie the lower index wins, since only a strictly smaller distance replaces the best.
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < mScreenCounter; i++) {
            int distance = Math.abs(getScrollXForScreen(i) - scrollX);
            if (distance < bestDistance) {
                bestDistance = distance;
                nearest = i;
            }
        }
        return nearest;
    }

    private void endDrag() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            // The tracker goes back to the pool, and the next touch obtains a fresh one.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
