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

/**
 * Row of starCount stars. Empty stars are drawn from a drawable, and filled stars are painted with
 * a bitmap shader, so partial widths show part of a star.
 */
public class StarBar extends View {
    private Bitmap changeStarFillBitmap;
    private boolean isIndicator;
    private OnStarClickListener mListener;
    private int myHeight;
    private int myWidth;
    private OnStarChangeListener onStarChangeListener;
    private int paddingDistance;
    private Paint paint;
    private int starBottom;
    private Drawable starEmptyDrawable;
    private Bitmap starFillBitmap;
    private int starSize;
    private int starTop;
    private int starDistance = 0;
    private int starCount = 5;
    private float starMark = 0.0f;
    private float stepSize;
    private int totalMark = 0;

    interface OnStarClickListener {
        void onStarClick();
    }

    public interface OnStarChangeListener {
        void onAfterStarChange(int i);

        void onStarChange(int i);
    }

    public StarBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public StarBar(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init(context, attributeSet);
    }

    // Snaps the touched x position to a mark on the step grid.
    private void computeStarMark(int i) {
        float measuredWidth = ((float) i) * 1.0f;
        // Width of one star's slot. For example, width 500 with 5 stars gives 100 px, so x=230
        // gives f=2.3.
        float measuredWidth2 = (((float) getMeasuredWidth()) * 1.0f) / ((float) this.starCount);
        float f = measuredWidth / measuredWidth2;
        int i2 = (int) f;
        float f2 = f - ((float) i2);
        float f3 = this.stepSize;
        float mark;
        // For steps other than 1 and 0.5, a fraction of at least stepSize gives whole + stepSize,
        // otherwise just the whole part. The result is never below stepSize.
        if (f3 != 1.0f && f3 != 0.5f) {
            if (f2 >= f3) {
                mark = ((float) i2) + f3;
            } else {
                mark = f - f2;
            }
            if (mark < f3) {
                mark = f3;
            }
        } else {
            // For step 1 or 0.5, any fraction rounds up by one step, and a fraction above the step
            // adds another. With step 0.5, 2.3 becomes 2.5 and 2.8 becomes 3.0. An exact 2.0 stays
            // 2.0.
            mark = f2 > 0.0f ? ((float) i2) + f3 : f;
            if (f2 > f3) {
                mark += f3;
            }
        }
        setStarMark(mark);
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        int i = this.starSize;
        // Always a starSize square, with the drawable scaled into it. A null drawable gives null.
        Bitmap createBitmap = Bitmap.createBitmap(i, i, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        int i2 = this.starSize;
        drawable.setBounds(0, 0, i2, i2);
        drawable.draw(canvas);
        return createBitmap;
    }

    private void init(Context context, AttributeSet attributeSet) {
        setClickable(true);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.RatingBar);
        this.starDistance = (int) obtainStyledAttributes.getDimension(2, 0.0f);
        // Half the gap becomes padding around the row in non-indicator mode.
        this.paddingDistance = this.starDistance / 2;
        this.starSize = (int) obtainStyledAttributes.getDimension(5, 20.0f);
        this.starCount = obtainStyledAttributes.getInteger(1, 5);
        this.starEmptyDrawable = obtainStyledAttributes.getDrawable(3);
        this.starFillBitmap = drawableToBitmap(obtainStyledAttributes.getDrawable(4));
        this.stepSize = obtainStyledAttributes.getFloat(6, 0.5f);
        float f = this.stepSize;
        // A stepSize outside (0, 1] falls back to 0.5.
        if (f > 1.0f || f <= 0.0f) {
            this.stepSize = 0.5f;
        }
        // Must run after starSize, starCount and starDistance are read, because it derives the
        // measured size from them.
        setIsIndicator(obtainStyledAttributes.getBoolean(0, false));
        obtainStyledAttributes.recycle();
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        Paint paint2 = this.paint;
        Bitmap bitmap = this.starFillBitmap;
        if (bitmap != null) {
            Shader.TileMode tileMode = Shader.TileMode.CLAMP;
            // The shader is anchored at the canvas origin, so each fill rect is drawn at (0,0)
            // after translating to its star.
            paint2.setShader(new BitmapShader(bitmap, tileMode, tileMode));
        }
    }

    private void setStarMark(float f) {
        // Rounds to one decimal, so 2.46 becomes 2.5. totalMark counts whole steps: 2.5 / 0.5 = 5.
        this.starMark = ((float) Math.round(f * 10.0f)) * 1.0f;
        this.starMark /= 10.0f;
        this.totalMark = (int) (this.starMark / this.stepSize);
        OnStarChangeListener onStarChangeListener2 = this.onStarChangeListener;
        if (onStarChangeListener2 != null) {
            onStarChangeListener2.onStarChange(this.totalMark);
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
        // Nothing is drawn unless both the fill bitmap and the empty drawable exist. Empty stars
        // go down first and fills are overlaid.
        if (this.starFillBitmap != null && this.starEmptyDrawable != null) {
            for (int i = 0; i < this.starCount; i++) {
                this.starEmptyDrawable.setBounds((this.starDistance * i) + (this.starSize * i) + this.paddingDistance, this.starTop, (this.starDistance * i) + (this.starSize * i) + this.starSize + this.paddingDistance, this.starBottom);
                this.starEmptyDrawable.draw(canvas);
            }
            if (this.starMark > 1.0f) {
                if (!this.isIndicator) {
                    // Shifts by padding on both axes to match starTop in non-indicator layout.
                    int i2 = this.paddingDistance;
                    canvas.translate((float) i2, (float) i2);
                }
                canvas.drawRect(0.0f, 0.0f, (float) this.starSize, (float) this.starSize, this.paint);
                float f = this.starMark;
                // Whole marks fill that many stars. For example, 3.0 draws the first star plus two
                // more.
                if (f - ((float) ((int) f)) == 0.0f) {
                    for (int i3 = 1; ((float) i3) < this.starMark; i3++) {
                        canvas.translate((float) (this.starDistance + this.starSize), 0.0f);
                        canvas.drawRect(0.0f, 0.0f, (float) this.starSize, (float) this.starSize, this.paint);
                    }
                    return;
                }
                // A fractional mark fills the whole stars first and then a clipped one. For 2.5
                // that is two full stars, then a rect of starSize * 5/10.
                for (int i4 = 1; ((float) i4) < this.starMark - 1.0f; i4++) {
                    canvas.translate((float) (this.starDistance + this.starSize), 0.0f);
                    canvas.drawRect(0.0f, 0.0f, (float) this.starSize, (float) this.starSize, this.paint);
                }
                canvas.translate((float) (this.starDistance + this.starSize), 0.0f);
                float round = ((float) Math.round((this.starMark - ((float) ((int) this.starMark))) * 10.0f)) * 1.0f;
                canvas.drawRect(0.0f, 0.0f, ((float) this.starSize) * (round / 10.0f), (float) this.starSize, this.paint);
                return;
            }
            if (!this.isIndicator) {
                int i5 = this.paddingDistance;
                canvas.translate((float) i5, (float) i5);
            }
            // Marks up to 1 fill only the first star, proportionally. For example, 0.5 fills half
            // of it.
            canvas.drawRect(0.0f, 0.0f, ((float) this.starSize) * this.starMark, (float) this.starSize, this.paint);
        }
    }

    @Override // android.view.View
    protected void onMeasure(int i, int i2) {
        super.onMeasure(i, i2);
        // The parent's measure specs are ignored; the size always comes from setIsIndicator.
        setMeasuredDimension(this.myWidth, this.myHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (this.isIndicator) {
            // In indicator mode, touches are not consumed.
            return false;
        }
        OnStarClickListener onStarClickListener = this.mListener;
        if (onStarClickListener != null) {
            // The click listener fires on every touch event and again on ACTION_UP.
            onStarClickListener.onStarClick();
        }
        int x = (int) motionEvent.getX();
        if (x < 0) {
            x = 0;
        }
        if (x > getMeasuredWidth()) {
            x = getMeasuredWidth();
        }
        switch (motionEvent.getAction()) {
            // Only ACTION_UP (1) changes the mark; down and move events just redraw.
            case 1:
                computeStarMark(x);
                OnStarChangeListener onStarChangeListener2 = this.onStarChangeListener;
                if (onStarChangeListener2 != null) {
                    onStarChangeListener2.onAfterStarChange(this.totalMark);
                }
                OnStarClickListener onStarClickListener2 = this.mListener;
                if (onStarClickListener2 != null) {
                    onStarClickListener2.onStarClick();
                    break;
                }
                break;
        }
        invalidate();
        return true;
    }

    public void setFullChangeStar(Drawable drawable) {
        // Once a change bitmap is set, setFullStar is ignored. A null drawable clears both
        // bitmaps, which stops drawing.
        this.changeStarFillBitmap = drawableToBitmap(drawable);
        this.starFillBitmap = drawableToBitmap(drawable);
        if (this.starFillBitmap != null) {
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
            Paint paint2 = this.paint;
            Bitmap bitmap = this.starFillBitmap;
            Shader.TileMode tileMode = Shader.TileMode.CLAMP;
            paint2.setShader(new BitmapShader(bitmap, tileMode, tileMode));
            invalidate();
        }
    }

    public void setFullStar(Drawable drawable) {
        if (this.changeStarFillBitmap == null) {
            this.starFillBitmap = drawableToBitmap(drawable);
            if (this.starFillBitmap != null) {
                this.paint = new Paint();
                this.paint.setAntiAlias(true);
                Paint paint2 = this.paint;
                Bitmap bitmap = this.starFillBitmap;
                Shader.TileMode tileMode = Shader.TileMode.CLAMP;
                paint2.setShader(new BitmapShader(bitmap, tileMode, tileMode));
                invalidate();
            }
        }
    }

    public void setIsIndicator(boolean z) {
        this.isIndicator = z;
        if (this.isIndicator) {
            setClickable(false);
            this.paddingDistance = 0;
            int i = this.starSize;
            // Indicator size is n stars plus n-1 gaps, with no padding. For example, 5x20 + 4x4 =
            // 116 wide and 20 high.
            this.myWidth = (this.starCount * i) + (this.starDistance * (this.starCount - 1));
            this.myHeight = i;
            this.starTop = 0;
            this.starBottom = i;
            return;
        }
        int i2 = this.starSize;
        // Interactive size is n stars plus n gaps, with half a gap on each side. For example, 5x20
        // + 5x4 = 120 wide and 20 + 2x2 = 24 high.
        this.myWidth = (this.starCount * i2) + (this.starDistance * this.starCount);
        int i3 = this.paddingDistance;
        this.myHeight = i2 + (i3 * 2);
        this.starTop = i3;
        this.starBottom = i2 + i3;
    }

    public void setOnStarChangeListener(OnStarChangeListener onStarChangeListener2) {
        this.onStarChangeListener = onStarChangeListener2;
    }

    public void setScore(int i) {
        // The score counts steps: 5 at step 0.5 gives 2.5 stars.
        setStarMark(this.stepSize * ((float) i));
    }

    public void setStarClickListener(OnStarClickListener onStarClickListener) {
        this.mListener = onStarClickListener;
    }

    public void setStarEmptyDrawable(Drawable drawable) {
        this.starEmptyDrawable = drawable;
        invalidate();
    }
}
