/*
 * Rating bar view. It draws starCount empty star drawables, then paints over them from the left
 * with a bitmap-shader paint clipped to the current mark. init reads the attributes and builds the
 * fill bitmap at starSize. setIsIndicator fixes the size that onMeasure reports and the vertical
 * star band. A touch ends in computeStarMark on ACTION_UP, which snaps the x position to the step
 * grid. setStarMark rounds that value to tenths, stores it with its step count in totalMark,
 * notifies the change listener and redraws. setScore does the reverse conversion, from step count
 * to mark.
 */
package com.xiaomi.appuniverse.business_ui.detail;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.xiaomi.appuniverse.R;

public class StarBar extends View {
    private Bitmap changeStarFillBitmap;
    private boolean isIndicator;
    private OnStarClickListener mListener;
    /**
     * Set only by setIsIndicator. onMeasure reports this size whatever the parent's measure specs
     * are.
     */
    private int myHeight;
    private int myWidth;
    private OnStarChangeListener onStarChangeListener;
    /**
     * Half of starDistance. It is used as the left and top inset in interactive mode, and
     * setIsIndicator(true) sets it to 0.
     */
    private int paddingDistance;
    private Paint paint;
    private int starBottom;
    private Drawable starEmptyDrawable;
    private Bitmap starFillBitmap;
    private int starSize;
    private int starTop;
    private int starDistance = 0;
    private int starCount = 5;
    /**
     * Mark in stars, kept to one decimal place; 0 means nothing is filled.
     */
    private float starMark = 0.0f;
    /**
     * Fraction of a star per step. init keeps it in (0, 1] and falls back to 0.5 otherwise.
     */
    private float stepSize;
    /**
     * Number of whole steps in starMark; 2.5 stars at step 0.5 gives 5.
     */
    private int totalMark = 0;

    interface OnStarClickListener {
        void onStarClick();
    }

    public interface OnStarChangeListener {
        void onAfterStarChange(int totalMark);

        void onStarChange(int totalMark);
    }

    public StarBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public StarBar(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, attributeSet);
    }

    // Snaps the touched x position to a mark on the step grid.
    private void computeStarMark(int x) {
        float touchX = ((float) x) * 1.0f;
        // Width of one star's slot. For example, width 500 with 5 stars gives 100 px, so x=230
        // gives rawMark=2.3.
        float starSlotWidth = (((float) getMeasuredWidth()) * 1.0f) / ((float) this.starCount);
        float rawMark = touchX / starSlotWidth;
        int wholeStars = (int) rawMark;
        float fraction = rawMark - ((float) wholeStars);
        float step = this.stepSize;
        float mark;
        // Steps other than 1 and 0.5 round down to the grid but allow at most one step past the
        // whole star. With step 0.2, rawMark 2.3 gives 2.2, 2.1 gives 2.0, and 0.1 gives 0, which
        // is raised to the minimum of 0.2.
        if (step != 1.0f && step != 0.5f) {
            if (fraction >= step) {
                mark = ((float) wholeStars) + step;
            } else {
                mark = rawMark - fraction;
            }
            if (mark < step) {
                mark = step;
            }
        } else {
            // With step 0.5, rawMark 2.3 gives 2.5 and 2.7 gives 3.0, since its fraction passes
            // 0.5. With step 1, any fraction rounds up, so 2.3 gives 3.0. An exact 2.0 stays 2.0
            // with either step.
            mark = fraction > 0.0f ? ((float) wholeStars) + step : rawMark;
            if (fraction > step) {
                mark += step;
            }
        }
        setStarMark(mark);
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // Renders the drawable at starSize by starSize, so starSize must already be set.
        Bitmap bitmap = Bitmap.createBitmap(this.starSize, this.starSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, this.starSize, this.starSize);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The order of reads matters here: starSize is needed before drawableToBitmap, and
     * starDistance, paddingDistance, starSize and starCount are all needed before setIsIndicator
     * works out the size.
     */
    private void init(Context context, AttributeSet attributeSet) {
        setClickable(true);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.RatingBar);
        this.starDistance = (int) typedArray.getDimension(2, 0.0f);
        this.paddingDistance = this.starDistance / 2;
        this.starSize = (int) typedArray.getDimension(5, 20.0f);
        this.starCount = typedArray.getInteger(1, 5);
        this.starEmptyDrawable = typedArray.getDrawable(3);
        this.starFillBitmap = drawableToBitmap(typedArray.getDrawable(4));
        this.stepSize = typedArray.getFloat(6, 0.5f);
        if (this.stepSize > 1.0f || this.stepSize <= 0.0f) {
            this.stepSize = 0.5f;
        }
        setIsIndicator(typedArray.getBoolean(0, false));
        typedArray.recycle();
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        Bitmap bitmap = this.starFillBitmap;
        if (bitmap != null) {
            Shader.TileMode tileMode = Shader.TileMode.CLAMP;
            // CLAMP with shader coordinates in local canvas space means each rect drawn at the
            // translated origin shows exactly one star bitmap.
            this.paint.setShader(new BitmapShader(bitmap, tileMode, tileMode));
        }
    }

    private void setStarMark(float mark) {
        // Rounds to tenths; 2.46 becomes 2.5. totalMark truncates after the division, so 2.5 at
        // step 0.5 gives 5.
        this.starMark = ((float) Math.round(mark * 10.0f)) * 1.0f;
        this.starMark /= 10.0f;
        this.totalMark = (int) (this.starMark / this.stepSize);
        OnStarChangeListener listener = this.onStarChangeListener;
        if (listener != null) {
            listener.onStarChange(this.totalMark);
        }
        invalidate();
    }

    public float getStarMark() {
        return this.starMark;
    }

    public int getTotalMark() {
        return this.totalMark;
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn at all, empty stars included, unless both the fill bitmap and the empty
        // drawable exist.
        if (this.starFillBitmap != null && this.starEmptyDrawable != null) {
            for (int i = 0; i < this.starCount; i++) {
                // Slot i starts at i*(starDistance+starSize)+paddingDistance horizontally and
                // spans starTop to starBottom vertically.
                this.starEmptyDrawable.setBounds((this.starDistance * i) + (this.starSize * i) + this.paddingDistance, this.starTop, (this.starDistance * i) + (this.starSize * i) + this.starSize + this.paddingDistance, this.starBottom);
                this.starEmptyDrawable.draw(canvas);
            }
            // Each fill rect is drawn at (0,0) after translating the canvas one slot to the right,
            // which keeps the shader's bitmap lined up with every star.
            if (this.starMark > 1.0f) {
                if (!this.isIndicator) {
                    canvas.translate((float) this.paddingDistance, (float) this.paddingDistance);
                }
                canvas.drawRect(0.0f, 0.0f, (float) this.starSize, (float) this.starSize, this.paint);
                float mark = this.starMark;
                // For a whole mark such as 3, the loop draws the stars for i = 1 and 2 after the
                // first one, 3 full stars in all.
                if (mark - ((float) ((int) mark)) == 0.0f) {
                    for (int i = 1; ((float) i) < this.starMark; i++) {
                        canvas.translate((float) (this.starDistance + this.starSize), 0.0f);
                        canvas.drawRect(0.0f, 0.0f, (float) this.starSize, (float) this.starSize, this.paint);
                    }
                    return;
                }
                // For 3.5, the loop runs i = 1 and 2, for 3 full stars, and then the next slot
                // gets a rect half starSize wide. For 1.5 the loop does nothing, and one full star
                // is followed by the half one.
                for (int i = 1; ((float) i) < this.starMark - 1.0f; i++) {
                    canvas.translate((float) (this.starDistance + this.starSize), 0.0f);
                    canvas.drawRect(0.0f, 0.0f, (float) this.starSize, (float) this.starSize, this.paint);
                }
                canvas.translate((float) (this.starDistance + this.starSize), 0.0f);
                float tenths = ((float) Math.round((this.starMark - ((float) ((int) this.starMark))) * 10.0f)) * 1.0f;
                canvas.drawRect(0.0f, 0.0f, ((float) this.starSize) * (tenths / 10.0f), (float) this.starSize, this.paint);
                return;
            }
            if (!this.isIndicator) {
                canvas.translate((float) this.paddingDistance, (float) this.paddingDistance);
            }
            // A mark of 1 or less is drawn as a single rect, so 0.5 fills half the first star and
            // 0 draws nothing visible.
            canvas.drawRect(0.0f, 0.0f, ((float) this.starSize) * this.starMark, (float) this.starSize, this.paint);
        }
    }

    @Override // android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(this.myWidth, this.myHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (this.isIndicator) {
            return false;
        }
        // The click listener is notified for every touch event received, and once more on
        // ACTION_UP.
        OnStarClickListener onStarClickListener = this.mListener;
        if (onStarClickListener != null) {
            onStarClickListener.onStarClick();
        }
        // Clamped to [0, measured width] so that computeStarMark never sees a negative or
        // past-the-end position.
        int x = (int) motionEvent.getX();
        if (x < 0) {
            x = 0;
        }
        if (x > getMeasuredWidth()) {
            x = getMeasuredWidth();
        }
        switch (motionEvent.getAction()) {
            // Only the lift sets the mark. onAfterStarChange runs after setStarMark has already
            // called onStarChange.
            case MotionEvent.ACTION_UP:
                computeStarMark(x);
                OnStarChangeListener changeListener = this.onStarChangeListener;
                if (changeListener != null) {
                    changeListener.onAfterStarChange(this.totalMark);
                }
                OnStarClickListener clickListener = this.mListener;
                if (clickListener != null) {
                    clickListener.onStarClick();
                    break;
                }
                break;
        }
        invalidate();
        return true;
    }

    public void setFullChangeStar(Drawable drawable) {
        // A non-null bitmap stored here makes setFullStar do nothing from then on.
        this.changeStarFillBitmap = drawableToBitmap(drawable);
        this.starFillBitmap = drawableToBitmap(drawable);
        if (this.starFillBitmap != null) {
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
            Bitmap bitmap = this.starFillBitmap;
            Shader.TileMode tileMode = Shader.TileMode.CLAMP;
            this.paint.setShader(new BitmapShader(bitmap, tileMode, tileMode));
            invalidate();
        }
    }

    public void setFullStar(Drawable drawable) {
        // Ignored once setFullChangeStar has stored a bitmap.
        if (this.changeStarFillBitmap == null) {
            this.starFillBitmap = drawableToBitmap(drawable);
            if (this.starFillBitmap != null) {
                this.paint = new Paint();
                this.paint.setAntiAlias(true);
                Bitmap bitmap = this.starFillBitmap;
                Shader.TileMode tileMode = Shader.TileMode.CLAMP;
                this.paint.setShader(new BitmapShader(bitmap, tileMode, tileMode));
                invalidate();
            }
        }
    }

    public void setIsIndicator(boolean indicator) {
        this.isIndicator = indicator;
        // The indicator layout has no outer padding: 5 stars of 20 px with distance 4 gives width
        // 5*20+4*4 = 116 and height 20. paddingDistance stays 0 even if setIsIndicator(false) is
        // called later.
        if (this.isIndicator) {
            setClickable(false);
            this.paddingDistance = 0;
            int size = this.starSize;
            this.myWidth = (this.starCount * size) + (this.starDistance * (this.starCount - 1));
            this.myHeight = size;
            this.starTop = 0;
            this.starBottom = size;
            return;
        }
        int size = this.starSize;
        // The interactive layout counts a gap for every star and adds the padding on top and
        // bottom: 5*20+5*4 = 120 wide, with padding 2 giving height 24 and stars from y 2 to 22.
        this.myWidth = (this.starCount * size) + (this.starDistance * this.starCount);
        int padding = this.paddingDistance;
        this.myHeight = size + (padding * 2);
        this.starTop = padding;
        this.starBottom = size + padding;
    }

    public void setOnStarChangeListener(OnStarChangeListener onStarChangeListener) {
        this.onStarChangeListener = onStarChangeListener;
    }

    public void setScore(int score) {
        // Score is a step count, so score 5 at step 0.5 gives mark 2.5.
        setStarMark(this.stepSize * ((float) score));
    }

    public void setStarClickListener(OnStarClickListener onStarClickListener) {
        this.mListener = onStarClickListener;
    }

    public void setStarEmptyDrawable(Drawable drawable) {
        this.starEmptyDrawable = drawable;
        invalidate();
    }
}
